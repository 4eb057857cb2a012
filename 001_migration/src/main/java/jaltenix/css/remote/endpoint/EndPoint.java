package jaltenix.css.remote.endpoint;

/**
 * A server that commands run on. Here it stands for a folder of this machine (local stand-in for
 * the SSH transport): the working directory is where its commands run.
 */
public class EndPoint {

    private Long mEndPointId;
    private String mName;
    private String mWorkingDirectory;

    public Long getEndPointId() {
        return mEndPointId;
    }

    public void setEndPointId(Long pEndPointId) {
        mEndPointId = pEndPointId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public String getWorkingDirectory() {
        return mWorkingDirectory;
    }

    public void setWorkingDirectory(String pWorkingDirectory) {
        mWorkingDirectory = pWorkingDirectory;
    }
}
