package jaltenix.css.migration.groovy.functions;

/**
 * The common functions that Groovy expressions reach through {@code COMMON}, for example
 * {@code COMMON.var('CSSREC_NO')}. Plug-ins add functions in subclasses.
 */
public class MigrationFunctions {

    private final MigrationFunctionsContext mContext;

    /**
     * @param pContext the binding, environment and execution context the functions work with
     */
    public MigrationFunctions(MigrationFunctionsContext pContext) {
        mContext = pContext;
    }

    /**
     * @param pName a variable name
     * @return the value of the binding's variable, or null when it is not set
     */
    public Object var(String pName) {
        return mContext.binding().getVariable(pName);
    }

    /**
     * @return the context of the functions
     */
    protected MigrationFunctionsContext getContext() {
        return mContext;
    }
}
