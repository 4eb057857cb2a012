package jaltenix.css.core.metadata.migration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The top-level object of a migration step: its module, its name, its top levels and its
 * additional properties (for example {@code internalFunctionName}, {@code playbackIgnoreOrg}).
 */
public class MigrationObject {

    private String mCoreModuleName;
    private String mStepName;
    private List<MigrationLevel> mLevels = new ArrayList<>();
    private Map<String, Serializable> mAdditionalPropertyValuesMap = new HashMap<>();

    public String getCoreModuleName() {
        return mCoreModuleName;
    }

    public void setCoreModuleName(String pCoreModuleName) {
        mCoreModuleName = pCoreModuleName;
    }

    public String getStepName() {
        return mStepName;
    }

    public void setStepName(String pStepName) {
        mStepName = pStepName;
    }

    /**
     * @return the top levels, in processing order
     */
    public List<MigrationLevel> getLevels() {
        return mLevels;
    }

    public void setLevels(List<MigrationLevel> pLevels) {
        mLevels = pLevels;
    }

    public Map<String, Serializable> getAdditionalPropertyValuesMap() {
        return mAdditionalPropertyValuesMap;
    }

    public void setAdditionalPropertyValuesMap(Map<String, Serializable> pAdditionalPropertyValuesMap) {
        mAdditionalPropertyValuesMap = pAdditionalPropertyValuesMap;
    }
}
