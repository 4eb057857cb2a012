/*
 * Runs OracleEBSBrowserMigration on the sample run file's step against a web server that is
 * started once for the class, and checks the lines the server logs for each applied page. startWeb
 * reads the run file once. readEnvironment gives each test a fresh environment from the file,
 * pointed at the server's base URL. migrate rebuilds the step, context, records and binding for
 * the given organization names. The server is shared, so each test compares only the posted lines
 * added after it started.
 */
package jaltenix.css.oracle.ebs.migration.impl.browser;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import jaltenix.css.core.metadata.cache.MetadataCache;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.ModuleStep;
import jaltenix.css.migration.exception.MigrationBrowserException;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.oracle.ebs.EbsStandInSupport;
import jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment;
import jaltenix.css.oracle.ebs.migration.OracleEBSMigrationBindingFactory;
import jaltenix.css.report.process.datafetching.DataRecord;
import jaltenix.stubs.web.EbsWebStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the sample run file {@code stubs/ebs/browser-run.json} (an LOV on an EBS page, then Apply)
 * against the EBS web stand-in, in Chromium.
 */
class OracleEBSBrowserMigrationTest {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static EbsWebStandIn sWeb;
  private static JsonNode sRun;

  @TempDir
  Path mRoot;
  private OracleEBSEnvironment mEnvironment;
  private MigrationGroovyBinding mBinding;

  @BeforeAll
  static void startWeb() throws Exception {
    // Started on port 0; tests reach the server only through getBaseUrl.
    sWeb = EbsWebStandIn.start(0, EbsStandInSupport.URL, "/tmp/forms-env.sh");
    // The path is resolved against the working directory of the test run.
    sRun = MAPPER.readTree(Path.of("../../stubs/ebs/browser-run.json").toFile());
  }

  @AfterAll
  static void stopWeb() {
    sWeb.close();
  }

  @BeforeEach
  void readEnvironment() {
    mEnvironment = MAPPER.convertValue(sRun.get("environment"), OracleEBSEnvironment.class);
    // The run file's app URL is replaced by the server's, so the login goes there.
    mEnvironment.setAppUrl(sWeb.getBaseUrl());
  }

  /** Runs the sample's step on one copy of its record per organization name. */
  private void migrate(String... pOrganizationNames) {
    MigrationObject migrationObject = MAPPER.convertValue(sRun.get("migrationObject"), MigrationObject.class);
    MigrationStep step = MAPPER.convertValue(sRun.get("step"), MigrationStep.class);
    step.setModuleStep(new ModuleStep());
    step.getModuleStep().setBaseTopLevelStepObject(migrationObject);
    MigrationExecutionContext context = new MigrationExecutionContext();
    context.setApplicationRootDirectory(mRoot.toString());
    context.setTempDirectory(mRoot.resolve("temp").toString());
    context.setOutputDirectory(mRoot.resolve("output").toString());
    context.setReplacementTokens(MAPPER.convertValue(sRun.get("replacementTokens"),
        new TypeReference<HashMap<String, Serializable>>() { }));
    List<DataRecord> records = new ArrayList<>();
    for (String organizationName : pOrganizationNames) {
      // Each record is a fresh conversion of the first sample record, so setting ORGANIZATION_NAME
      // on one copy leaves the others untouched.
      records.add(MAPPER.convertValue(sRun.get("records").get(0), DataRecord.class));
      records.get(records.size() - 1).getValues().put("ORGANIZATION_NAME", organizationName);
    }
    // Kept in a field so tests can read variables that the migration set, such as ORG_LOV_ROW.
    mBinding = new OracleEBSMigrationBindingFactory(new MetadataCache(), context)
        .createBinding(step, migrationObject, mEnvironment);
    new OracleEBSBrowserMigration(mEnvironment, mBinding, migrationObject, context, List.of()).migrate(step, records);
  }

  @Test
  void lovPicksTheMatchingRowAndApplyPostsEachRecord() {
    int posted = sWeb.getPostedLines().size();

    migrate("Seattle Manufacturing", "Boston Manufacturing");

    // The LOV lists Boston Manufacturing, Seattle Manufacturing: row 1 is picked, then row 0 (the last one kept).
    assertEquals("0", mBinding.getVariable("ORG_LOV_ROW"));
    // One applied line per record, in record order, each with the organization code that the LOV
    // pick filled in.
    assertEquals(List.of(
        "EBS web stand-in: OPERATIONS applied INV_ORG_PAGE {OrganizationName=Seattle Manufacturing, OrganizationCode=M1}",
        "EBS web stand-in: OPERATIONS applied INV_ORG_PAGE {OrganizationName=Boston Manufacturing, OrganizationCode=M2}"),
        sWeb.getPostedLines().subList(posted, sWeb.getPostedLines().size()));
  }

  @Test
  void valueNoLovRowMatchesFails() {
    int posted = sWeb.getPostedLines().size();

    MigrationBrowserException e = assertThrows(MigrationBrowserException.class, () -> migrate("Vision Europe"));

    assertEquals("No record with value [Vision Europe] found in elements [N1:OrganizationName:<row>]", e.getMessage());
    // The failing record posts nothing, so the count of posted lines is unchanged.
    assertEquals(posted, sWeb.getPostedLines().size());
  }

  @Test
  void wrongPasswordFailsTheLogin() {
    mEnvironment.setAppPassword("wrong");

    MigrationBrowserException e = assertThrows(MigrationBrowserException.class, () -> migrate("Vision Operations"));

    // The login failure is the cause of the MigrationBrowserException, not its message.
    assertTrue(e.getCause().getMessage().startsWith("Login failed"), e.getCause().getMessage());
  }

  @Test
  void loginThroughBrowserLoginScript() {
    // The built-in login would fail with this user; the script logs in as the property's user with the
    // environment's password (the secure value).
    mEnvironment.setAppUsername("NOBODY");
    // The script replaces the built-in login, so the NOBODY username is never typed; the applied
    // line below shows that OPERATIONS is logged in.
    mEnvironment.setProperties(new HashMap<>(Map.of("LOGIN_USER", "OPERATIONS", "BROWSER_LOGIN_SCRIPT",
        "page.navigate(url); page.fill('#usernameField', properties.LOGIN_USER);"
            + " page.fill('#passwordField', secureValues[0]); page.click('button'); page.waitForLoadState()")));
    int posted = sWeb.getPostedLines().size();

    migrate("Vision Operations");

    assertTrue(sWeb.getPostedLines().get(posted).startsWith("EBS web stand-in: OPERATIONS applied INV_ORG_PAGE"));
  }
}
