package jaltenix.stubs.ssh;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Stands in for an EBS forms server host reached over SSH (this machine has none). An SSH server
 * on 127.0.0.1, on Apache MINA SSHD: it lets in one user with one password, runs exec commands
 * with this machine's shell in its own working folder (each command is printed on stderr), and
 * serves SFTP over this machine's files. Its host key is generated under {@code target/}.
 * Usage: {@code FormsServerSshStandIn <port> <user> <password>} (port 0 = any free port); start it
 * from the repository root, so that an endpoint's relative working directory lands in the checkout.
 */
public final class FormsServerSshStandIn implements AutoCloseable {

  private final SshServer mServer;

  private FormsServerSshStandIn(int pPort, String pUser, String pPassword) throws IOException {
    mServer = SshServer.setUpDefaultServer();
    mServer.setHost("127.0.0.1");
    mServer.setPort(pPort);
    mServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Path.of("target", "forms-server-ssh-host.key")));
    mServer.setPasswordAuthenticator((pUserName, pUserPassword, pSession) ->
        pUser.equals(pUserName) && pPassword.equals(pUserPassword));
    mServer.setCommandFactory((pChannel, pCommand) -> {
      System.err.println("[forms-ssh-standin] exec " + pCommand.replace("\n", "; "));
      return ProcessShellCommandFactory.INSTANCE.createCommand(pChannel, pCommand);
    });
    mServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    mServer.start();
  }

  /**
   * Starts the stand-in.
   *
   * @param pPort     the port, 0 for any free port
   * @param pUser     the user let in
   * @param pPassword that user's password
   * @return the running server; close it to stop
   */
  public static FormsServerSshStandIn start(int pPort, String pUser, String pPassword) throws IOException {
    return new FormsServerSshStandIn(pPort, pUser, pPassword);
  }

  /** Starts the stand-in with {@code <port> <user> <password>} and serves until stopped. */
  public static void main(String[] pArgs) throws IOException, InterruptedException {
    if (pArgs.length != 3) {
      System.err.println("Usage: FormsServerSshStandIn <port> <user> <password>");
      System.exit(2);
    }
    FormsServerSshStandIn server = start(Integer.parseInt(pArgs[0]), pArgs[1], pArgs[2]);
    System.out.println("Forms server SSH stand-in listening on 127.0.0.1:" + server.getPort());
    // The server's threads are daemons: keep this one alive.
    Thread.currentThread().join();
  }

  /** The port the server listens on. */
  public int getPort() {
    return mServer.getPort();
  }

  @Override
  public void close() throws IOException {
    mServer.stop(true);
  }
}
