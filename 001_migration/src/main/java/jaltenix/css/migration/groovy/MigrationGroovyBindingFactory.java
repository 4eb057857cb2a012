package jaltenix.css.migration.groovy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import groovy.lang.GroovyObjectSupport;
import groovy.lang.MissingMethodException;
import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.cache.MetadataCache;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.groovy.functions.MigrationFunctions;
import jaltenix.css.migration.groovy.functions.MigrationFunctionsContext;
import jaltenix.css.plugin.ExecutionContext;
import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Creates the Groovy binding of a migration step: the default variables, and {@code COMMON}, which
 * sends each method call to the first function set that has a method of that name. Plug-ins add
 * variables and function sets by overriding {@link #getDefaultVariables} and
 * {@link #getFunctionSets}.
 *
 * @param <E> the environment type of the plug-in
 */
public class MigrationGroovyBindingFactory<E extends CSSEnvironment> {

    private final ExecutionContext mExecutionContext;

    /**
     * @param pMetadataCache    the metadata cache of the run (not read yet)
     * @param pExecutionContext the execution context of the run
     */
    public MigrationGroovyBindingFactory(MetadataCache pMetadataCache, ExecutionContext pExecutionContext) {
        mExecutionContext = pExecutionContext;
    }

    /**
     * Creates a binding holding the default variables and {@code COMMON}.
     *
     * @param pStep        the step
     * @param pMigration   the step's migration object
     * @param pEnvironment the step's environment
     * @return the binding
     */
    public MigrationGroovyBinding createBinding(MigrationStep pStep, MigrationObject pMigration, E pEnvironment) {
        MigrationGroovyBinding binding = new MigrationGroovyBinding();
        getDefaultVariables(pStep, pMigration, pEnvironment).forEach(binding::setVariable);
        MigrationFunctionsContext context = new MigrationFunctionsContext(binding, pEnvironment, mExecutionContext);
        binding.setVariable("COMMON", new FunctionSetDispatcher(getFunctionSets(context)));
        return binding;
    }

    /**
     * @return a mutable map of the variables every binding starts with; empty in the base
     */
    protected Map<String, Object> getDefaultVariables(MigrationStep pStep, MigrationObject pMigration, E pEnvironment) {
        return new HashMap<>();
    }

    /**
     * @return a mutable list of the function sets behind {@code COMMON}, searched in order; the base
     *         holds {@link MigrationFunctions}
     */
    protected List<MigrationFunctions> getFunctionSets(MigrationFunctionsContext pContext) {
        List<MigrationFunctions> functionSets = new ArrayList<>();
        functionSets.add(new MigrationFunctions(pContext));
        return functionSets;
    }

    /**
     * @return the execution context of the run
     */
    protected ExecutionContext getExecutionContext() {
        return mExecutionContext;
    }

    /**
     * The object bound to {@code COMMON}: Groovy calls every method it lacks through
     * {@link #invokeMethod}, which forwards it to the first function set with a method of that name.
     */
    private static final class FunctionSetDispatcher extends GroovyObjectSupport {

        private final List<MigrationFunctions> mFunctionSets;

        private FunctionSetDispatcher(List<MigrationFunctions> pFunctionSets) {
            mFunctionSets = pFunctionSets;
        }

        @Override
        public Object invokeMethod(String pName, Object pArgs) {
            Object[] args = InvokerHelper.asArray(pArgs);
            for (MigrationFunctions functionSet : mFunctionSets) {
                if (!InvokerHelper.getMetaClass(functionSet).respondsTo(functionSet, pName).isEmpty()) {
                    return InvokerHelper.invokeMethod(functionSet, pName, args);
                }
            }
            throw new MissingMethodException(pName, MigrationFunctions.class, args);
        }
    }
}
