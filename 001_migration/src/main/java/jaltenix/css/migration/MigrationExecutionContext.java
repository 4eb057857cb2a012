package jaltenix.css.migration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import jaltenix.css.plugin.ExecutionContext;

/**
 * The execution context of a migration step: the replacement tokens of the run, the folder that
 * receives the step's output and the entity the step works on.
 */
public class MigrationExecutionContext extends ExecutionContext {

    private Map<String, Serializable> mReplacementTokens = new HashMap<>();
    private String mOutputDirectory;
    private String mEntityType;
    private String mEntityName;

    /**
     * @return the replacement tokens (for example {@code Language}, {@code ORG_ID}), by name
     */
    public Map<String, Serializable> getReplacementTokens() {
        return mReplacementTokens;
    }

    public void setReplacementTokens(Map<String, Serializable> pReplacementTokens) {
        mReplacementTokens = pReplacementTokens;
    }

    public String getOutputDirectory() {
        return mOutputDirectory;
    }

    public void setOutputDirectory(String pOutputDirectory) {
        mOutputDirectory = pOutputDirectory;
    }

    public String getEntityType() {
        return mEntityType;
    }

    public void setEntityType(String pEntityType) {
        mEntityType = pEntityType;
    }

    public String getEntityName() {
        return mEntityName;
    }

    public void setEntityName(String pEntityName) {
        mEntityName = pEntityName;
    }
}
