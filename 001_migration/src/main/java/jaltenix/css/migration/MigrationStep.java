package jaltenix.css.migration;

/**
 * A migration step of a run: its name, its module code and the module step it runs.
 */
public class MigrationStep {

    private String mName;
    private String mModuleCode;
    private ModuleStep mModuleStep;

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public String getModuleCode() {
        return mModuleCode;
    }

    public void setModuleCode(String pModuleCode) {
        mModuleCode = pModuleCode;
    }

    public ModuleStep getModuleStep() {
        return mModuleStep;
    }

    public void setModuleStep(ModuleStep pModuleStep) {
        mModuleStep = pModuleStep;
    }
}
