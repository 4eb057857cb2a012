/*
 * Extends the generic Groovy binding factory for EBS environments by adding EBS variables to the
 * default binding and adding an EBS function set. Default variables are layered in order: the
 * parent defaults, the EBS user and URL with fixed UI flags, an optional FUNCTION_NAME from the
 * step's top-level additional properties, and the replacement tokens from the execution context.
 * Last come a Language default and the NLSLanguage looked up from the environment. Because the
 * tokens are merged after the fixed entries, a token can override any of them and can also supply
 * Language.
 */
package jaltenix.css.oracle.ebs.migration;

import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.core.metadata.cache.MetadataCache;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.groovy.MigrationGroovyBindingFactory;
import jaltenix.css.migration.groovy.functions.MigrationFunctions;
import jaltenix.css.migration.groovy.functions.MigrationFunctionsContext;
import jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment;
import jaltenix.css.plugin.ExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Migration binding factory for Oracle EBS migrations
 */
public class OracleEBSMigrationBindingFactory extends MigrationGroovyBindingFactory<OracleEBSEnvironment> {

  private static final FlexLogger LOG = FlexLogger.getLogger(OracleEBSMigrationBindingFactory.class.getName());

  /**
   * Creates a new migration binding factory
   *
   * @param pMetadataCache     metadata cache
   * @param pExecutionContext  execution context
   */
  public OracleEBSMigrationBindingFactory(MetadataCache pMetadataCache, ExecutionContext pExecutionContext) {
    super(pMetadataCache, pExecutionContext);
  }

  @Override
  protected Map<String, Object> getDefaultVariables(MigrationStep pStep, MigrationObject pMigration,
                                                    OracleEBSEnvironment pEnvironment) {
    String methodName = "getDefaultVariables";
    // The entries below are added to the parent's map, so that map must be mutable.
    Map<String, Object> defaults = super.getDefaultVariables(pStep, pMigration, pEnvironment);
    defaults.put("EBS_USER", pEnvironment.getAppUsername());
    defaults.put("EBS_URL", pEnvironment.getAppUrl());
    defaults.put("IS_NEW_EBS_UI", true);
    defaults.put("IS_IE", false);

    // If any link in this chain is null, FUNCTION_NAME is simply not set.
    if (pStep != null && pStep.getModuleStep() != null && pStep.getModuleStep().getBaseTopLevelStepObject() != null) {
      Map<String, Serializable> additionalProperties =
          pStep.getModuleStep().getBaseTopLevelStepObject().getAdditionalPropertyValuesMap();

      if (additionalProperties.containsKey("internalFunctionName")) {
        defaults.put("FUNCTION_NAME", additionalProperties.get("internalFunctionName"));
      }
    }
    defaults.put("DT_UPDATE", "Update");
    defaults.put("DT_DELETE", "Delete");
    // The cast assumes the execution context is a MigrationExecutionContext; any other type throws
    // ClassCastException.
    MigrationExecutionContext context = (MigrationExecutionContext) getExecutionContext();
    // Tokens with the same key as an earlier entry, such as EBS_USER or DT_UPDATE, replace that
    // entry here.
    defaults.putAll(context.getReplacementTokens());

    // Defaults
    if (!defaults.containsKey("Language")) {
      // This default applies only when neither the parent defaults nor the tokens supplied a
      // Language.
      defaults.put("Language", "US");
    }

    try {
      // A Language value that is not a String fails the cast; lookup failures are rewrapped as an
      // unchecked FlexRuntimeException that names the language.
      defaults.put("NLSLanguage", pEnvironment.getLanguageDisplayName((String) defaults.get("Language")));
    } catch (EnvironmentConnectionException | EnvironmentFetchingException pE) {
      throw new FlexRuntimeException("Failed to retrieve NLSLanguage for " + defaults.get("Language"), pE);
    }

    // The guard skips building the argument array when FINER logging is off.
    if (LOG.isFiner()) {
      LOG.logFiner(methodName, "Language {0}, NLSLanguage {1}", new Object[]{defaults.get("Language"), defaults.get("NLSLanguage")});
    }
    return defaults;
  }

  /**
   * Returns the function sets to use for groovy migrations
   */
  @Override
  protected List<MigrationFunctions> getFunctionSets(MigrationFunctionsContext pContext) {
    List<MigrationFunctions> functionSets = super.getFunctionSets(pContext);
    // The EBS functions are appended after the parent's sets, which relies on the parent returning
    // a mutable list.
    functionSets.add(new MigrationOracleEBSFunctions(pContext));
    return functionSets;
  }

}
