package jaltenix.css.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jaltenix.css.plugin.ExecutionContext;
import jaltenix.css.remote.endpoint.EndPoint;
import jaltenix.stubs.ssh.FormsServerSshStandIn;

/**
 * The remote lifecycle over SSH, on the forms server SSH stand-in.
 */
class RemoteExecutionLifecycleTest {

    private static FormsServerSshStandIn sServer;

    @TempDir
    Path mRoot;

    @BeforeAll
    static void startServer() throws IOException {
        sServer = FormsServerSshStandIn.start(0, "applmgr", "forms1");
    }

    @AfterAll
    static void stopServer() throws IOException {
        sServer.close();
    }

    private RemoteExecutionPlan newPlan() {
        // Uses the same password the server was started with, so the login succeeds.
        return newPlan("forms1");
    }

    private RemoteExecutionPlan newPlan(String pPassword) {
        ExecutionContext context = new ExecutionContext();
        context.setTempDirectory(mRoot.resolve("temp").toString());
        EndPoint endPoint = new EndPoint();
        endPoint.setEndPointId(1L);
        endPoint.setName("forms1");
        endPoint.setHost("127.0.0.1");
        endPoint.setPort(sServer.getPort());
        endPoint.setUsername("applmgr");
        endPoint.setPassword(pPassword);
        endPoint.setWorkingDirectory(mRoot.resolve("forms1").toString());
        return new RemoteExecutionPlan(context, endPoint);
    }

    @Test
    void stagedInputReachesTheEndpointAndItsOutputComesBack() throws Exception {
        RemoteExecutionPlan plan = newPlan();
        Path localInput = Files.createDirectories(Path.of(plan.getLocalContext().getInputDirectory()));
        Files.writeString(localInput.resolve("USER_playback.fld"), "KEY NEXT_FIELD\n");

        RemoteExecutionResult result = RemoteExecutionLifecycleFactory.createRemoteExecutionLifecycle(plan)
                .executeLifecycle(List.of("pwd", "tr A-Z a-z < input/USER_playback.fld > output/USER_playback.log",
                        "echo copied"));

        assertEquals(0, result.getExitCode());
        // Only console output is logged: pwd prints the resolved working directory, hence
        // toRealPath, and the tr line writes to a file, so it adds nothing.
        assertEquals(List.of(mRoot.resolve("forms1").toRealPath().toString(), "copied"), result.getLogs());
        // The file written to the local input directory was staged to input/ under the endpoint's
        // working directory.
        assertTrue(Files.exists(mRoot.resolve("forms1/input/USER_playback.fld")));
        // tr lowercased "KEY NEXT_FIELD" on the endpoint, and reading the result locally shows
        // that output/ was copied back.
        assertEquals("key next_field\n",
                Files.readString(Path.of(plan.getLocalContext().getOutputDirectory(), "USER_playback.log")));
    }

    @Test
    void failingCommandGivesItsExitCodeAndLogs() throws Exception {
        RemoteExecutionPlan plan = newPlan();

        RemoteExecutionResult result = RemoteExecutionLifecycleFactory.createRemoteExecutionLifecycle(plan)
                .executeLifecycle(List.of("echo partial > output/partial.txt", "echo 'no such file' >&2", "exit 3"));

        assertEquals(3, result.getExitCode());
        // exit 3 sets the exit code, and only the stderr line is logged because the first echo
        // went to a file.
        assertEquals(List.of("no such file"), result.getLogs());
        assertTrue(Files.exists(Path.of(plan.getLocalContext().getOutputDirectory(), "partial.txt")),
                "the output comes back also after a failure");
    }

    @Test
    void wrongPasswordFailsNamingTheEndpoint() {
        RemoteExecutionPlan plan = newPlan("wrong");

        IOException e = assertThrows(IOException.class,
                () -> RemoteExecutionLifecycleFactory.createRemoteExecutionLifecycle(plan).executeLifecycle(List.of("pwd")));

        // A failed login surfaces as an IOException whose message names the endpoint.
        assertTrue(e.getMessage().startsWith("Cannot log in to endpoint forms1 "), e.getMessage());
    }
}
