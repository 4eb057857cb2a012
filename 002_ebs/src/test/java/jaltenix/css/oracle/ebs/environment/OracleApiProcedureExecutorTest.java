/*
 * Checks that OracleApiProcedureExecutor calls a stored procedure over a plain JDBC connection to
 * the database at EbsStandInSupport.URL, binds parameters by name, and returns only the OUT and IN
 * OUT values. The call log is read back through EbsStandInSupport, from the sequence number taken
 * before the call.
 */
package jaltenix.css.oracle.ebs.environment;

import jaltenix.css.oracle.ebs.EbsStandInSupport;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class OracleApiProcedureExecutorTest {

  @Test
  void executeBindsInOutAndInOutParametersByName() throws Exception {
    // Taken before the call, so callsSince returns only the call this test makes and none from
    // earlier tests.
    long lastCall = EbsStandInSupport.lastCallSeq();
    Map<String, ProcedureParameterValue> parameters = new LinkedHashMap<>();
    parameters.put("P_ITEM_NUMBER", new ProcedureParameterValue("WIDGET-1", "VARCHAR2", "IN", null));
    parameters.put("P_QUANTITY", new ProcedureParameterValue("12.50", "NUMBER", "IN", null));
    // The empty IN value is recorded as null in the call log below, so an empty string reaches the
    // procedure as SQL NULL.
    parameters.put("P_DESCRIPTION", new ProcedureParameterValue("", "VARCHAR2", "IN", null));
    parameters.put("P_ITEM_ID", new ProcedureParameterValue(null, "NUMBER", "OUT", null));
    parameters.put("P_REVISION", new ProcedureParameterValue("B", "VARCHAR2", "IN OUT", null));
    parameters.put("P_MESSAGE", new ProcedureParameterValue(null, "VARCHAR2", "OUT", null));

    Map<String, String> output;
    try (Connection connection = DriverManager.getConnection(EbsStandInSupport.URL)) {
      OracleApiProcedureExecutor executor = new OracleApiProcedureExecutor(connection);
      output = executor.execute("cm_item_api.create_item", parameters);
      // An empty procedure name calls nothing.
      assertEquals(Map.of(), executor.execute(" ", null));
    }

    String itemId = output.get("P_ITEM_ID");
    // The IN parameters are left out of the output, and the OUT and IN OUT keys keep the order in
    // which they were put into the LinkedHashMap.
    assertEquals(List.of("P_ITEM_ID", "P_REVISION", "P_MESSAGE"), List.copyOf(output.keySet()));
    // The IN OUT value comes back as it went in.
    assertEquals("B", output.get("P_REVISION"));
    assertNull(output.get("P_MESSAGE"));
    assertEquals(List.of("cm_item_api.create_item(P_ITEM_NUMBER=WIDGET-1, P_QUANTITY=12.50, P_DESCRIPTION=null, "
            + "P_ITEM_ID(OUT)=" + itemId + ", P_REVISION(IN OUT)=B, P_MESSAGE(OUT)=null)"),
        EbsStandInSupport.callsSince(lastCall));
  }
}
