package jaltenix.css.migration;

import jaltenix.css.core.metadata.migration.MigrationObject;

/**
 * The module's definition of a step, around its top-level migration object.
 */
public class ModuleStep {

    private MigrationObject mBaseTopLevelStepObject;

    public MigrationObject getBaseTopLevelStepObject() {
        return mBaseTopLevelStepObject;
    }

    public void setBaseTopLevelStepObject(MigrationObject pBaseTopLevelStepObject) {
        mBaseTopLevelStepObject = pBaseTopLevelStepObject;
    }
}
