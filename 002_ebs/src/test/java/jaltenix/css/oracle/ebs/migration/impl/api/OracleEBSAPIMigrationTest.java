/*
 * Drives OracleEBSAPIMigration over hierarchical records against the seeded database and checks
 * the stored procedure calls it makes, read back from the call log. The helper detail builds one
 * action detail, level builds a level with a single API action, and record builds a DataRecord
 * with optional children under a child level name. migrate joins these into a step and a migration
 * object, builds the Groovy binding, runs the migration and returns the calls made since it
 * started as one space-separated string. Every API call in the expected strings is preceded by the
 * session calls in SESSION_INIT.
 */
package jaltenix.css.oracle.ebs.migration.impl.api;

import jaltenix.css.core.metadata.cache.MetadataCache;
import jaltenix.css.core.metadata.migration.ActionDetail;
import jaltenix.css.core.metadata.migration.LevelAction;
import jaltenix.css.core.metadata.migration.MigrationLevel;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.ModuleStep;
import jaltenix.css.oracle.ebs.EbsStandInSupport;
import jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment;
import jaltenix.css.oracle.ebs.migration.OracleEBSMigrationBindingFactory;
import jaltenix.css.oracle.ebs.migration.impl.api.flexfield.EbsFlexfieldValueSetResolver;
import jaltenix.css.report.process.datafetching.DataRecord;
import org.junit.jupiter.api.Test;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OracleEBSAPIMigrationTest {

  /**
   * Expected once before each API call, that is for every record of every level, each ending in a
   * space as migrate joins them.
   */
  private static final String SESSION_INIT = "fnd_global.apps_initialize(user_id=1001, resp_id=20634, resp_appl_id=401)"
      + " mo_global.init(p_appl_short_name=INV) mo_global.set_policy_context(p_access_mode=S, p_org_id=207) ";

  /**
   * A null pField leaves the detail without field names, for details that take their value from
   * setValue or only receive an OUT value. Every detail gets sequence number 10.
   */
  private static ActionDetail detail(String pField, String pApiInOut, String pApiFieldName, String pApiFieldType) {
    ActionDetail detail = new ActionDetail();
    detail.setSequenceNo(10);
    if (pField != null) {
      detail.setFieldNames(List.of(pField));
    }
    detail.setApiInOut(pApiInOut);
    detail.setApiFieldName(pApiFieldName);
    detail.setApiFieldType(pApiFieldType);
    return detail;
  }

  private static MigrationLevel level(String pStepName, String pApiName, ActionDetail... pDetails) {
    LevelAction action = new LevelAction();
    action.setOracleApiName(pApiName);
    action.setActionDetails(List.of(pDetails));
    MigrationLevel level = new MigrationLevel();
    level.setStepName(pStepName);
    level.setLevelActions(List.of(action));
    return level;
  }

  /**
   * Children are stored under the key pChildLevel, which the tests set to the child level's step
   * name.
   */
  private static DataRecord record(Map<String, Object> pValues, String pChildLevel, DataRecord... pChildren) {
    DataRecord record = new DataRecord();
    record.setValues(new LinkedHashMap<>(pValues));
    if (pChildLevel != null) {
      record.getChildren().put(pChildLevel, List.of(pChildren));
    }
    return record;
  }

  /** Runs the migration as the runner joins it, and returns the API calls it made. */
  private static String migrate(OracleEBSEnvironment pEnvironment, MigrationLevel pTopLevel, DataRecord... pRecords)
      throws Exception {
    MigrationObject migrationObject = new MigrationObject();
    migrationObject.setCoreModuleName("INV");
    migrationObject.setStepName("ITEMS");
    migrationObject.setLevels(List.of(pTopLevel));
    ModuleStep moduleStep = new ModuleStep();
    moduleStep.setBaseTopLevelStepObject(migrationObject);
    MigrationStep step = new MigrationStep();
    step.setName("ITEMS");
    step.setModuleCode("INV");
    step.setModuleStep(moduleStep);
    MigrationExecutionContext context = new MigrationExecutionContext();
    // ORG_ID 207 shows up as p_org_id in SESSION_INIT.
    context.setReplacementTokens(new HashMap<>(Map.<String, Serializable>of(
        "RESPONSIBILITY_NAME", "Inventory", "ORG_ID", 207L, "PER_BUSINESS_GROUP_ID", 202L)));

    // Taken before migrating, so only this run's calls are returned.
    long lastCall = EbsStandInSupport.lastCallSeq();
    new OracleEBSAPIMigration(pEnvironment,
        new OracleEBSMigrationBindingFactory(new MetadataCache(), context).createBinding(step, migrationObject, pEnvironment),
        migrationObject, context, List.of()).migrate(step, List.of(pRecords));
    StringBuilder calls = new StringBuilder();
    EbsStandInSupport.callsSince(lastCall).forEach(pCall -> calls.append(pCall).append(' '));
    return calls.toString();
  }

  @Test
  void migrateCallsHeaderThenChildApiWithOutIdAndFlexfield() throws Exception {
    ActionDetail itemId = detail(null, "OUT", "P_ITEM_ID", "NUMBER");
    // The returned P_ITEM_ID is copied to the parent field ITEM_ID, which the child level's
    // COMMON.var('ITEM_ID') reads, so the revision call gets the id that the header call returned.
    itemId.setCopyToParentfield("ITEM_ID");
    ActionDetail dff = detail("ITEM_DFF", null, "P_ATTRIBUTE_CATEGORY", null);
    // The flexfield detail reads the "prompt: value" lines of ITEM_DFF and turns them into
    // P_ATTRIBUTE_CATEGORY and P_ATTRIBUTEn parameters. As the assertion shows, the context
    // becomes CM_PACKAGING, the site becomes its stored value 209, the package type becomes
    // PALLET, and the date is reformatted.
    dff.setFlexfieldName("MTL_SYSTEM_ITEMS");
    ActionDetail childItemId = detail(null, "IN", "P_ITEM_ID", "NUMBER");
    childItemId.setValue("COMMON.var('ITEM_ID')");
    MigrationLevel items = level("ITEMS", "cm_item_api.create_item",
        detail("ITEM_NUMBER", "IN", "P_ITEM_NUMBER", "VARCHAR2"), itemId, dff,
        detail("DESCRIPTION", "IN", "P_DESCRIPTION", "VARCHAR2"));
    items.setChildLevels(List.of(level("REVISIONS", "cm_item_api.create_revision", childItemId,
        detail("REVISION", "IN", "P_REVISION", "VARCHAR2"))));
    String dffValue = """
        Legacy Reference: OLD:7
        Context Value: Packaging Details
        Packing Site: Boston Manufacturing
        Package Type: Wooden Pallet
        Packed Date: 15-Jan-2024
        """;

    String calls = migrate(EbsStandInSupport.environment(), items, record(
        Map.of("ITEM_NUMBER", "WIDGET-1", "ITEM_DFF", dffValue), "REVISIONS", record(Map.of("REVISION", "A"), null)));

    // The generated id is cut out of the call string with a regex, so the expected text can
    // include it.
    String id = calls.replaceAll("(?s).*P_ITEM_ID\\(OUT\\)=(\\d+).*", "$1");
    // The record has no DESCRIPTION, and no P_DESCRIPTION parameter appears in the call.
    assertEquals(SESSION_INIT + "cm_item_api.create_item(P_ITEM_NUMBER=WIDGET-1, P_ITEM_ID(OUT)=" + id
        + ", P_ATTRIBUTE_CATEGORY=CM_PACKAGING, P_ATTRIBUTE1=OLD:7, P_ATTRIBUTE2=209, P_ATTRIBUTE3=PALLET,"
        + " P_ATTRIBUTE4=2024/01/15 00:00:00) "
        + SESSION_INIT + "cm_item_api.create_revision(P_ITEM_ID=" + id + ", P_REVISION=A) ", calls);
  }

  @Test
  void handlingValuesEndTheActionOrTheRecord() throws Exception {
    ActionDetail after = detail(null, "IN", "P_AFTER", "VARCHAR2");
    after.setValue("after");
    MigrationLevel items = level("ITEMS", "cm_item_api.create_item",
        detail("ITEM_NUMBER", "IN", "P_ITEM_NUMBER", "VARCHAR2"), detail("HANDLING", null, null, null), after);
    items.setChildLevels(List.of(level("REVISIONS", "cm_item_api.create_revision",
        detail("REVISION", "IN", "P_REVISION", "VARCHAR2"))));
    DataRecord revision = record(Map.of("REVISION", "A"), null);

    // In both records P_AFTER, which comes after the handling detail, never reaches the call.
    String calls = migrate(EbsStandInSupport.environment(), items,
        record(Map.of("ITEM_NUMBER", "NEXT", "HANDLING", "GO_TO_NEXT_RECORD"), "REVISIONS", revision),
        record(Map.of("ITEM_NUMBER", "STOP", "HANDLING", "NO_MORE_ACTION_DETAILS"), "REVISIONS", revision));

    // The API runs with what was collected; GO_TO_NEXT_RECORD also skips the record's children.
    assertEquals(SESSION_INIT + "cm_item_api.create_item(P_ITEM_NUMBER=NEXT) "
        + SESSION_INIT + "cm_item_api.create_item(P_ITEM_NUMBER=STOP) "
        + SESSION_INIT + "cm_item_api.create_revision(P_REVISION=A) ", calls);
  }

  @Test
  void valueSetClauseWithoutConditionTakesNoWhere() throws Exception {
    // Value set 1005 orders its table by name and has no condition.
    assertEquals("209", new EbsFlexfieldValueSetResolver(EbsStandInSupport.environment(), Map.of())
        .resolveStoredValue("Boston Manufacturing", "1005"));
  }

  @Test
  void failures() {
    // An unknown handling value fails with a RuntimeException whose message names the value.
    MigrationLevel check = level("ITEMS", "cm_item_api.create_item", detail("HANDLING", null, null, null));
    RuntimeException unknownCheck = assertThrows(RuntimeException.class, () -> migrate(EbsStandInSupport.environment(),
        check, record(Map.of("HANDLING", "CHECK_SOMETHING"), null)));
    assertTrue(unknownCheck.getMessage().contains("CHECK_SOMETHING"), unknownCheck.getMessage());

    OracleEBSEnvironment noUser = EbsStandInSupport.environment();
    // With no app username the binding has no EBS_USER, and the migration fails with that message.
    noUser.setAppUsername(null);
    MigrationLevel items = level("ITEMS", "cm_item_api.create_item", detail("ITEM_NUMBER", "IN", "P_ITEM_NUMBER", "VARCHAR2"));
    RuntimeException missingUser = assertThrows(RuntimeException.class,
        () -> migrate(noUser, items, record(Map.of("ITEM_NUMBER", "WIDGET-1"), null)));
    assertTrue(missingUser.getMessage().contains("EBS_USER missing"), missingUser.getMessage());
  }
}
