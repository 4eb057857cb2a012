package jaltenix.css.core.metadata.migration;

import java.util.ArrayList;
import java.util.List;

/**
 * A level of a migration object: its actions run on each record of the level, its child levels on
 * the child records named by the child's step name.
 */
public class MigrationLevel {

    private String mStepName;
    private List<LevelAction> mLevelActions = new ArrayList<>();
    private List<MigrationLevel> mChildLevels = new ArrayList<>();

    public String getStepName() {
        return mStepName;
    }

    public void setStepName(String pStepName) {
        mStepName = pStepName;
    }

    public List<LevelAction> getLevelActions() {
        return mLevelActions;
    }

    public void setLevelActions(List<LevelAction> pLevelActions) {
        mLevelActions = pLevelActions;
    }

    public List<MigrationLevel> getChildLevels() {
        return mChildLevels;
    }

    public void setChildLevels(List<MigrationLevel> pChildLevels) {
        mChildLevels = pChildLevels;
    }
}
