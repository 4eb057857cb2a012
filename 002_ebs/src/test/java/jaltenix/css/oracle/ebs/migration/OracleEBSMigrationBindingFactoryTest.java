/*
 * Checks the Groovy binding that OracleEBSMigrationBindingFactory builds for a step. Its variables
 * come from the environment, from the step's top migration object and from the replacement tokens,
 * and it holds the COMMON object that scripts call. createBinding builds the chain step, module
 * step, migration object, through which FUNCTION_NAME is read. The tests then read variables
 * directly, or evaluate scripts in a GroovyShell on the same binding.
 */
package jaltenix.css.oracle.ebs.migration;

import groovy.lang.GroovyShell;
import jaltenix.css.core.metadata.cache.MetadataCache;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.ModuleStep;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.oracle.ebs.EbsStandInSupport;
import org.junit.jupiter.api.Test;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OracleEBSMigrationBindingFactoryTest {

  /**
   * The migration object carries internalFunctionName in its additional properties; the factory
   * reads it through the module step's base top-level object.
   */
  private static MigrationGroovyBinding createBinding(Map<String, Serializable> pTokens) {
    MigrationObject migrationObject = new MigrationObject();
    migrationObject.getAdditionalPropertyValuesMap().put("internalFunctionName", "INV_ITEM_FORM");
    ModuleStep moduleStep = new ModuleStep();
    moduleStep.setBaseTopLevelStepObject(migrationObject);
    MigrationStep step = new MigrationStep();
    step.setModuleStep(moduleStep);
    MigrationExecutionContext context = new MigrationExecutionContext();
    context.setReplacementTokens(new HashMap<>(pTokens));
    return new OracleEBSMigrationBindingFactory(new MetadataCache(), context)
        .createBinding(step, migrationObject, EbsStandInSupport.environment());
  }

  @Test
  void createBindingHoldsEbsVariablesTokensAndFunctions() {
    // The EBS_URL token is set to differ from the environment's app URL, so the next assertions
    // show that the token wins.
    MigrationGroovyBinding binding = createBinding(Map.of("Language", "D", "EBS_URL", "http://127.0.0.1:9/other"));

    assertEquals("OPERATIONS", binding.getVariable("EBS_USER"));
    assertEquals("http://127.0.0.1:9/other", binding.getVariable("EBS_URL"));
    assertEquals("INV_ITEM_FORM", binding.getVariable("FUNCTION_NAME"));
    // The token value D maps to the NLS language GERMAN.
    assertEquals("GERMAN", binding.getVariable("NLSLanguage"));
    GroovyShell shell = new GroovyShell(binding);
    assertEquals("D", shell.evaluate("COMMON.var('Language')"));
    assertEquals(new BigDecimal("1001"),
        shell.evaluate("COMMON.cmExecuteSQL('SELECT user_id FROM fnd_user WHERE user_name = ?', EBS_USER)[0].USER_ID"));
  }

  @Test
  void languageDefaultsToUs() {
    MigrationGroovyBinding binding = createBinding(Map.of());

    // With no Language token, Language defaults to US and NLSLanguage to AMERICAN, and EBS_URL
    // falls back to the environment's app URL.
    assertEquals("US", binding.getVariable("Language"));
    assertEquals("AMERICAN", binding.getVariable("NLSLanguage"));
    assertEquals("http://127.0.0.1:8000/OA_HTML/AppsLogin", binding.getVariable("EBS_URL"));
  }
}
