/*
 * Runs OracleEBSMigrationRunner.execute on a JSON run file written into a temporary folder. The
 * file names the step class to load, the environment, the step, its migration object and the
 * records. execute returns an exit code: 0 after the step ran, and 1 when the step type cannot be
 * loaded, with the class name written to standard error.
 */
package jaltenix.css.oracle.ebs.migration;

import jaltenix.css.oracle.ebs.EbsStandInSupport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OracleEBSMigrationRunnerTest {

  /**
   * The placeholders are, in order: the step class name, the application root directory and the
   * JDBC URL. The single level maps field ITEM_NUMBER to the IN parameter P_ITEM_NUMBER.
   */
  private static final String RUN_FILE = """
      {"stepType": "%s", "applicationRootDirectory": "%s",
       "environment": {"name": "EBS", "jdbcUrl": "%s", "appUsername": "OPERATIONS"},
       "step": {"name": "ITEMS", "moduleCode": "INV"},
       "migrationObject": {"coreModuleName": "INV", "stepName": "ITEMS", "levels": [{"stepName": "ITEMS",
         "levelActions": [{"oracleApiName": "cm_item_api.create_item", "actionDetails": [
           {"sequenceNo": 10, "fieldNames": ["ITEM_NUMBER"], "apiInOut": "IN", "apiFieldName": "P_ITEM_NUMBER"}]}]}]},
       "records": [{"values": {"ITEM_NUMBER": "RUNNER-1"}}]}
      """;

  private static Path runFile(Path pDirectory, String pStepType) throws Exception {
    return Files.writeString(pDirectory.resolve("run.json"),
        RUN_FILE.formatted(pStepType, pDirectory.toString().replace("\\", "/"), EbsStandInSupport.URL));
  }

  @Test
  void runsTheStepOfTheRunFile(@TempDir Path pDirectory) throws Exception {
    long lastCall = EbsStandInSupport.lastCallSeq();

    int exitCode = OracleEBSMigrationRunner.execute(
        runFile(pDirectory, "jaltenix.css.oracle.ebs.migration.impl.api.OracleEBSAPIMigration").toString());

    assertEquals(0, exitCode);
    List<String> calls = EbsStandInSupport.callsSince(lastCall);
    // The API call is the last one recorded; calls the run made before it are not checked.
    assertEquals("cm_item_api.create_item(P_ITEM_NUMBER=RUNNER-1)", calls.get(calls.size() - 1));
  }

  @Test
  void unknownStepTypeFailsWithExitCodeOne(@TempDir Path pDirectory) throws Exception {
    Path file = runFile(pDirectory, "jaltenix.NoSuchStepType");
    // System.err is swapped for a buffer and restored in finally, so the runner's error text can
    // be checked without the swap leaking into other tests.
    PrintStream stderr = System.err;
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    System.setErr(new PrintStream(errors, true));
    try {
      assertEquals(1, OracleEBSMigrationRunner.execute(file.toString()));
    } finally {
      System.setErr(stderr);
    }
    assertTrue(errors.toString().contains("jaltenix.NoSuchStepType"), errors.toString());
  }
}
