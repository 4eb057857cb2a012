package jaltenix.css.migration.groovy.functions;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.plugin.ExecutionContext;

/**
 * What a function set works with: the binding it belongs to, the step's environment and the
 * execution context.
 *
 * @param binding          the binding that exposes the functions as {@code COMMON}
 * @param environment      the environment of the step
 * @param executionContext the execution context of the run
 */
public record MigrationFunctionsContext(MigrationGroovyBinding binding, CSSEnvironment environment,
                                        ExecutionContext executionContext) {
}
