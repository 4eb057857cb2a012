package jaltenix.css.core.metadata.migration;

import java.util.ArrayList;
import java.util.List;

/**
 * An action of a level: the Oracle API it calls (API migrations), the commands written before the
 * first and after the last record (playback migrations) and its action details.
 */
public class LevelAction {

    private String mOracleApiName;
    private String mPreFirstRecFldCommnd;
    private String mPostLastRecFldCommnd;
    private List<ActionDetail> mActionDetails = new ArrayList<>();

    public String getOracleApiName() {
        return mOracleApiName;
    }

    public void setOracleApiName(String pOracleApiName) {
        mOracleApiName = pOracleApiName;
    }

    public String getPreFirstRecFldCommnd() {
        return mPreFirstRecFldCommnd;
    }

    public void setPreFirstRecFldCommnd(String pPreFirstRecFldCommnd) {
        mPreFirstRecFldCommnd = pPreFirstRecFldCommnd;
    }

    public String getPostLastRecFldCommnd() {
        return mPostLastRecFldCommnd;
    }

    public void setPostLastRecFldCommnd(String pPostLastRecFldCommnd) {
        mPostLastRecFldCommnd = pPostLastRecFldCommnd;
    }

    /**
     * @return the action details, in processing order
     */
    public List<ActionDetail> getActionDetails() {
        return mActionDetails;
    }

    public void setActionDetails(List<ActionDetail> pActionDetails) {
        mActionDetails = pActionDetails;
    }
}
