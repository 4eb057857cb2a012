package jaltenix.css.remote;

import java.nio.file.Path;

import jaltenix.css.plugin.ExecutionContext;
import jaltenix.css.remote.endpoint.EndPoint;

/**
 * Where a remote execution stages its files: locally {@code <temp>/remote/input|output} (the same
 * for every endpoint, so a file is staged once and deployed to each), and on the endpoint
 * {@code ./input|output}: paths on the host, relative to its working directory, where the commands
 * run.
 */
public class RemoteExecutionPlan {

    private final EndPoint mEndPoint;
    private final DirectoryContext mLocalContext;
    private final DirectoryContext mRemoteContext;

    /**
     * @param pExecutionContext the execution context (its temp directory holds the local folders)
     * @param pEndPoint         the endpoint
     */
    public RemoteExecutionPlan(ExecutionContext pExecutionContext, EndPoint pEndPoint) {
        mEndPoint = pEndPoint;
        mLocalContext = new DirectoryContext(Path.of(pExecutionContext.getTempDirectory(), "remote").toAbsolutePath().toString());
        mRemoteContext = new DirectoryContext(".");
    }

    /**
     * @return the endpoint
     */
    public EndPoint getEndPoint() {
        return mEndPoint;
    }

    /**
     * @return the local folders
     */
    public DirectoryContext getLocalContext() {
        return mLocalContext;
    }

    /**
     * @return the folders on the endpoint
     */
    public DirectoryContext getRemoteContext() {
        return mRemoteContext;
    }

    /**
     * An input and an output folder under one base folder.
     */
    public static class DirectoryContext {

        private final String mBaseDirectory;

        private DirectoryContext(String pBaseDirectory) {
            mBaseDirectory = pBaseDirectory;
        }

        /**
         * @return the folder whose files go to the other side before the commands run
         */
        public String getInputDirectory() {
            return mBaseDirectory + "/input";
        }

        /**
         * @return the folder whose files come back after the commands ran
         */
        public String getOutputDirectory() {
            return mBaseDirectory + "/output";
        }
    }
}
