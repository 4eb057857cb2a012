package jaltenix.css.remote.endpoint;

/**
 * A server that commands run on, reached over SSH with a user and a password: the working
 * directory is the folder on the host where its commands run (relative: to the user's login folder).
 */
public class EndPoint {

    private static final int DEFAULT_SSH_PORT = 22;

    private Long mEndPointId;
    private String mName;
    private String mHost;
    private Integer mPort;
    private String mUsername;
    private String mPassword;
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

    public String getHost() {
        return mHost;
    }

    public void setHost(String pHost) {
        mHost = pHost;
    }

    /**
     * @return the SSH port, 22 when unset
     */
    public int getPort() {
        return mPort == null ? DEFAULT_SSH_PORT : mPort;
    }

    public void setPort(Integer pPort) {
        mPort = pPort;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String pUsername) {
        mUsername = pUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String pPassword) {
        mPassword = pPassword;
    }

    public String getWorkingDirectory() {
        return mWorkingDirectory;
    }

    public void setWorkingDirectory(String pWorkingDirectory) {
        mWorkingDirectory = pWorkingDirectory;
    }
}
