package jaltenix.css.remote;

import java.util.List;

/**
 * The outcome of the commands of a remote execution.
 */
public class RemoteExecutionResult {

    private final int mExitCode;
    private final List<String> mLogs;

    /**
     * @param pExitCode the exit code of the commands
     * @param pLogs     their output and error lines
     */
    public RemoteExecutionResult(int pExitCode, List<String> pLogs) {
        mExitCode = pExitCode;
        mLogs = pLogs;
    }

    /**
     * @return the exit code of the commands (of the last one that ran)
     */
    public int getExitCode() {
        return mExitCode;
    }

    /**
     * @return the output and error lines of the commands
     */
    public List<String> getLogs() {
        return mLogs;
    }
}
