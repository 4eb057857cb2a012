package jaltenix.css.migration.groovy;

import groovy.lang.Binding;

/**
 * The Groovy binding of a migration step. Reading a variable that was never set gives null
 * instead of a {@code MissingPropertyException}.
 */
public class MigrationGroovyBinding extends Binding {

    /**
     * @param pName the variable name
     * @return the variable's value, or null when it is not set
     */
    @Override
    public Object getVariable(String pName) {
        return hasVariable(pName) ? super.getVariable(pName) : null;
    }
}
