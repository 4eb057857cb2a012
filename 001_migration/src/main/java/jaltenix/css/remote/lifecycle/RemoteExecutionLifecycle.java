package jaltenix.css.remote.lifecycle;

import static jaltenix.css.core.util.CoreUtils.shellQuote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Stream;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClientFactory;

import jaltenix.css.remote.endpoint.EndPoint;
import jaltenix.css.remote.RemoteExecutionPlan;
import jaltenix.css.remote.RemoteExecutionResult;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

/**
 * One remote execution over SSH, in one session to the endpoint with its user and password: over
 * SFTP the endpoint's input and output folders (in its working directory) are emptied (or created)
 * and the local input folder's files uploaded, the commands run in one exec channel in the
 * endpoint's working directory, and the endpoint's output folder is downloaded into the local
 * output folder.
 */
public class RemoteExecutionLifecycle {

    private static final FlexLogger LOG = FlexLogger.getLogger(RemoteExecutionLifecycle.class.getName());
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(30);

    private final RemoteExecutionPlan mPlan;

    /**
     * @param pPlan the plan to carry out
     */
    public RemoteExecutionLifecycle(RemoteExecutionPlan pPlan) {
        mPlan = pPlan;
    }

    /**
     * Transfers the input, runs the commands and transfers the output back, also when a command
     * fails.
     *
     * @param pCommands the shell command lines
     * @return the exit code and output lines of the commands
     * @throws IOException          when the connection, the login, a transfer or the channel fails, or
     *                              when the commands end without an exit status
     * @throws FlexCheckedException not thrown by the SSH transport; declared for the callers
     */
    public RemoteExecutionResult executeLifecycle(List<String> pCommands) throws FlexCheckedException, IOException {
        String methodName = "executeLifecycle";
        EndPoint endPoint = mPlan.getEndPoint();
        try (SshClient client = SshClient.setUpDefaultClient()) {
            client.start();
            try (ClientSession session = connect(client, endPoint);
                    FileSystem remote = SftpClientFactory.instance().createSftpFileSystem(session)) {
                Path remoteWorkingDirectory = remote.getPath(endPoint.getWorkingDirectory());
                Path remoteInput = remoteWorkingDirectory.resolve(mPlan.getRemoteContext().getInputDirectory()).normalize();
                Path remoteOutput = remoteWorkingDirectory.resolve(mPlan.getRemoteContext().getOutputDirectory()).normalize();
                emptyDirectory(remoteInput);
                emptyDirectory(remoteOutput);
                copyDirectory(Path.of(mPlan.getLocalContext().getInputDirectory()), remoteInput);

                String script = "cd " + shellQuote(endPoint.getWorkingDirectory()) + " || exit 1\n"
                        + String.join("\n", pCommands);
                LOG.logInfo(methodName, "Running on endpoint {0} ({1}:{2}) in {3}:\n{4}", endPoint.getName(),
                        endPoint.getHost(), String.valueOf(endPoint.getPort()), endPoint.getWorkingDirectory(),
                        String.join("\n", pCommands));
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                Integer exitCode;
                try (ChannelExec channel = session.createExecChannel(script)) {
                    channel.setOut(output);
                    channel.setRedirectErrorStream(true);
                    channel.open().verify(CONNECT_TIMEOUT);
                    channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 0L);
                    exitCode = channel.getExitStatus();
                } finally {
                    copyDirectory(remoteOutput, Path.of(mPlan.getLocalContext().getOutputDirectory()));
                }
                if (exitCode == null) {
                    throw new IOException("The commands on endpoint " + endPoint.getName()
                            + " ended without an exit status");
                }
                LOG.logInfo(methodName, "Commands on endpoint {0} ended with exit code {1}", endPoint.getName(),
                        exitCode);
                return new RemoteExecutionResult(exitCode,
                        output.toString(StandardCharsets.UTF_8).lines().toList());
            }
        }
    }

    private static ClientSession connect(SshClient pClient, EndPoint pEndPoint) throws IOException {
        ClientSession session = null;
        try {
            session = pClient.connect(pEndPoint.getUsername(), pEndPoint.getHost(), pEndPoint.getPort())
                    .verify(CONNECT_TIMEOUT).getSession();
            session.addPasswordIdentity(pEndPoint.getPassword());
            session.auth().verify(CONNECT_TIMEOUT);
            return session;
        } catch (IOException e) {
            if (session != null) {
                session.close();
            }
            throw new IOException(String.format("Cannot log in to endpoint %s (%s@%s:%s): %s", pEndPoint.getName(),
                    pEndPoint.getUsername(), pEndPoint.getHost(), pEndPoint.getPort(), e.getMessage()), e);
        }
    }

    private static void emptyDirectory(Path pDirectory) throws IOException {
        if (Files.exists(pDirectory)) {
            try (Stream<Path> paths = Files.walk(pDirectory)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
        Files.createDirectories(pDirectory);
    }

    private static void copyDirectory(Path pSource, Path pTarget) throws IOException {
        Files.createDirectories(pTarget);
        if (!Files.isDirectory(pSource)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(pSource)) {
            for (Path path : paths.toList()) {
                Path target = pTarget.resolve(pSource.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
