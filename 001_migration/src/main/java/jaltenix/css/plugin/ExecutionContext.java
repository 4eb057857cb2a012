package jaltenix.css.plugin;

import java.util.HashMap;
import java.util.Map;

import jaltenix.css.remote.endpoint.EndPoint;

/**
 * Where a run takes place: the application root, its temporary folder and the endpoints it can
 * reach. The values are set by the runner.
 */
public class ExecutionContext {

    private String mApplicationRootDirectory;
    private String mTempDirectory;
    private Map<Long, EndPoint> mResolvedEndpoints = new HashMap<>();

    public String getApplicationRootDirectory() {
        return mApplicationRootDirectory;
    }

    public void setApplicationRootDirectory(String pApplicationRootDirectory) {
        mApplicationRootDirectory = pApplicationRootDirectory;
    }

    public String getTempDirectory() {
        return mTempDirectory;
    }

    public void setTempDirectory(String pTempDirectory) {
        mTempDirectory = pTempDirectory;
    }

    /**
     * Endpoints by their id.
     */
    public Map<Long, EndPoint> getResolvedEndpoints() {
        return mResolvedEndpoints;
    }

    public void setResolvedEndpoints(Map<Long, EndPoint> pResolvedEndpoints) {
        mResolvedEndpoints = pResolvedEndpoints;
    }
}
