package jaltenix.css.oracle.ebs.migration;

import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.migration.groovy.functions.MigrationFunctions;
import jaltenix.css.migration.groovy.functions.MigrationFunctionsContext;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * EBS functions of the Groovy {@code COMMON} object, such as
 * {@code COMMON.cmExecuteSQL("SELECT ... WHERE name = ?", RESPONSIBILITY_NAME)}.
 */
public class MigrationOracleEBSFunctions extends MigrationFunctions {

  private static final FlexLogger LOG = FlexLogger.getLogger(MigrationOracleEBSFunctions.class.getName());

  /**
   * @param pContext binding, environment and execution context of the step
   */
  public MigrationOracleEBSFunctions(MigrationFunctionsContext pContext) {
    super(pContext);
  }

  /**
   * Runs a query on the step's EBS database with the values bound to its {@code ?} parameters.
   *
   * @return the rows, each a map of column label (upper case for unquoted names) to value
   */
  public List<LinkedHashMap<String, Object>> cmExecuteSQL(String pSql, Object... pParams) {
    LOG.logFiner("cmExecuteSQL", "Execute {0}", pSql);
    try {
      return getContext().environment().fetchDataForSql(pSql, LinkedHashMap::new, pParams);
    } catch (EnvironmentConnectionException | EnvironmentFetchingException e) {
      throw new FlexRuntimeException("Failed to execute SQL: " + pSql, e);
    }
  }
}
