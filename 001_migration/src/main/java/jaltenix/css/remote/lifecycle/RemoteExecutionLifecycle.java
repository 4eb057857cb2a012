/*
 * Local stand-in for the SSH transport to the forms servers: an endpoint is a folder of this
 * machine (its working directory), and commands run there with bash.
 */
package jaltenix.css.remote.lifecycle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import jaltenix.css.remote.RemoteExecutionPlan;
import jaltenix.css.remote.RemoteExecutionResult;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

/**
 * One remote execution: the local input folder is copied to the endpoint's (emptied) input folder,
 * the commands run in one {@code bash -c} in the endpoint's working directory, and the endpoint's
 * output folder is copied back to the local output folder.
 */
public class RemoteExecutionLifecycle {

    private static final FlexLogger LOG = FlexLogger.getLogger(RemoteExecutionLifecycle.class.getName());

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
     * @throws IOException          when a transfer or the start of bash fails
     * @throws FlexCheckedException when interrupted while the commands run
     */
    public RemoteExecutionResult executeLifecycle(List<String> pCommands) throws FlexCheckedException, IOException {
        String methodName = "executeLifecycle";
        Path workingDirectory = Path.of(mPlan.getEndPoint().getWorkingDirectory());
        Path remoteInput = Path.of(mPlan.getRemoteContext().getInputDirectory());
        Path remoteOutput = Path.of(mPlan.getRemoteContext().getOutputDirectory());
        emptyDirectory(remoteInput);
        emptyDirectory(remoteOutput);
        copyDirectory(Path.of(mPlan.getLocalContext().getInputDirectory()), remoteInput);

        LOG.logInfo(methodName, "Running on endpoint {0} in {1}:\n{2}", mPlan.getEndPoint().getName(),
                workingDirectory, String.join("\n", pCommands));
        Process process = new ProcessBuilder("bash", "-c", String.join("\n", pCommands))
                .directory(workingDirectory.toFile()).redirectErrorStream(true).start();
        List<String> logs = new ArrayList<>();
        int exitCode;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                logs.add(line);
            }
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new FlexCheckedException("Interrupted while running commands on endpoint "
                    + mPlan.getEndPoint().getName(), e);
        } finally {
            copyDirectory(remoteOutput, Path.of(mPlan.getLocalContext().getOutputDirectory()));
        }
        LOG.logInfo(methodName, "Commands on endpoint {0} ended with exit code {1}", mPlan.getEndPoint().getName(),
                exitCode);
        return new RemoteExecutionResult(exitCode, logs);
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
