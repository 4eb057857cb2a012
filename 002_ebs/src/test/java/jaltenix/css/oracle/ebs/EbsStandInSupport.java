package jaltenix.css.oracle.ebs;

import jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment;

import java.util.List;

/**
 * Test support: an EBS environment on the database stand-in, and the API calls it recorded.
 */
public final class EbsStandInSupport {

  /** URL of the EBS database stand-in with the EBS seed. */
  public static final String URL = "jdbc:ebs-standin:classpath:/jaltenix/stubs/db/ebs-seed.sql";

  private EbsStandInSupport() {
  }

  /** An environment on the stand-in, as the seeded user OPERATIONS. */
  public static OracleEBSEnvironment environment() {
    OracleEBSEnvironment environment = new OracleEBSEnvironment();
    environment.setName("EBS");
    environment.setJdbcUrl(URL);
    environment.setAppUrl("http://127.0.0.1:8000/OA_HTML/AppsLogin");
    environment.setAppUsername("OPERATIONS");
    environment.setAppPassword("welcome1");
    return environment;
  }

  /** The sequence number of the last recorded API call. */
  public static long lastCallSeq() throws Exception {
    return environment().fetchDataForSql("SELECT nvl(max(call_seq), 0) last_seq FROM standin_api_calls",
        pRow -> ((Number) pRow.get("LAST_SEQ")).longValue()).get(0);
  }

  /** The API calls recorded after the given sequence number, each as {@code procedure(parameters)}. */
  public static List<String> callsSince(long pCallSeq) throws Exception {
    return environment().fetchDataForSql(
        "SELECT procedure_name, parameter_values FROM standin_api_calls WHERE call_seq > ? ORDER BY call_seq",
        pRow -> pRow.get("PROCEDURE_NAME") + "(" + (pRow.get("PARAMETER_VALUES") == null ? "" : pRow.get("PARAMETER_VALUES")) + ")",
        pCallSeq);
  }
}
