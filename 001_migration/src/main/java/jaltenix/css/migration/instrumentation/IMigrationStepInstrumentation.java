package jaltenix.css.migration.instrumentation;

/**
 * Instrumentation of a migration step. Step types receive a list of them and pass it on; no
 * callbacks are defined yet.
 */
public interface IMigrationStepInstrumentation {
}
