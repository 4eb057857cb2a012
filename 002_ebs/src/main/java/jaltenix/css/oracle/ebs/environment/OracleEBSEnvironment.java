package jaltenix.css.oracle.ebs.environment;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.core.util.CoreUtils;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An Oracle E-Business Suite environment: its database (from {@link CSSEnvironment}), the web
 * application with its user, the forms servers and what a playback needs on this machine.
 */
public class OracleEBSEnvironment extends CSSEnvironment {

  private static final FlexLogger LOG = FlexLogger.getLogger(OracleEBSEnvironment.class.getName());

  private String mAppUrl;
  private String mAppUsername;
  private String mAppPassword;
  private List<Long> mFormsServers = new ArrayList<>();
  private String mJava8HomeDirectory;
  private String mEnvironmentScript;

  /**
   * Returns the NLS language (such as AMERICAN) of a language code (such as US), or null when the
   * code is unknown.
   */
  public String getLanguageDisplayName(String pLanguageCode)
      throws EnvironmentConnectionException, EnvironmentFetchingException {
    List<String> names = fetchDataForSql("SELECT nls_language FROM fnd_languages WHERE language_code = ?",
        pRow -> (String) pRow.get("NLS_LANGUAGE"), pLanguageCode);
    return names.isEmpty() ? null : names.get(0);
  }

  /**
   * Runs an API procedure on one connection: first initialises the session as the user (and the
   * responsibility, when given) of the session context, the multi-org context of its module and,
   * when the tokens hold ORG_ID, the single-org policy context; then calls the API.
   *
   * @param pApiName        procedure name, such as {@code inv_item_grp.create_item}
   * @param pParameters     named arguments in call order
   * @param pSessionContext user, responsibility and module of the session
   * @param pTokens         replacement tokens of the execution
   * @return the OUT values by parameter name
   * @throws EnvironmentConnectionException when no connection can be opened
   * @throws EnvironmentFetchingException   when a lookup or a call fails
   */
  public Map<String, String> executeCallableStatement(String pApiName, Map<String, ProcedureParameterValue> pParameters,
                                                      OracleApiSessionContext pSessionContext,
                                                      Map<String, Serializable> pTokens)
      throws EnvironmentConnectionException, EnvironmentFetchingException {
    String methodName = "executeCallableStatement";
    try (Connection connection = openConnection()) {
      OracleApiProcedureExecutor executor = new OracleApiProcedureExecutor(connection);
      initializeSession(connection, executor, pSessionContext, pTokens);
      Map<String, String> outputValues = executor.execute(pApiName, pParameters);
      LOG.logFine(methodName, "API {0} returned {1}", pApiName, outputValues);
      return outputValues;
    } catch (SQLException e) {
      throw new EnvironmentFetchingException("Failed to execute API " + pApiName + " on environment " + getName(), e);
    }
  }

  /**
   * Runs a PL/SQL block on one connection, its session initialised as for
   * {@link #executeCallableStatement}; the block's {@code ?} are bound to the values in order.
   *
   * @param pBlock          the PL/SQL block
   * @param pSessionContext user, responsibility and module of the session
   * @param pTokens         replacement tokens of the execution
   * @param pValues         the values bound to the block's placeholders
   * @throws EnvironmentConnectionException when no connection can be opened
   * @throws EnvironmentFetchingException   when a lookup or the block fails
   */
  public void executePlsqlBlock(String pBlock, OracleApiSessionContext pSessionContext,
                                Map<String, Serializable> pTokens, String... pValues)
      throws EnvironmentConnectionException, EnvironmentFetchingException {
    try (Connection connection = openConnection()) {
      initializeSession(connection, new OracleApiProcedureExecutor(connection), pSessionContext, pTokens);
      try (CallableStatement statement = connection.prepareCall(pBlock)) {
        for (int index = 0; index < pValues.length; index++) {
          statement.setString(index + 1, pValues[index]);
        }
        statement.execute();
      }
    } catch (SQLException e) {
      throw new EnvironmentFetchingException("Failed to execute a PL/SQL block on environment " + getName(), e);
    }
  }

  private void initializeSession(Connection pConnection, OracleApiProcedureExecutor pExecutor,
                                 OracleApiSessionContext pSessionContext, Map<String, Serializable> pTokens)
      throws EnvironmentFetchingException, SQLException {
    Map<String, ProcedureParameterValue> initParameters = new LinkedHashMap<>();
    initParameters.put("user_id", numberParameter(lookupSingleRow(pConnection,
        "SELECT user_id FROM fnd_user WHERE user_name = ?", "EBS user", pSessionContext.userName().toUpperCase())
        .get("USER_ID")));
    if (FlexCommonUtils.isNotEmpty(pSessionContext.responsibilityName())) {
      Map<String, Object> responsibility = lookupSingleRow(pConnection,
          "SELECT responsibility_id, application_id FROM fnd_responsibility_vl WHERE responsibility_name = ?",
          "EBS responsibility", pSessionContext.responsibilityName());
      initParameters.put("resp_id", numberParameter(responsibility.get("RESPONSIBILITY_ID")));
      initParameters.put("resp_appl_id", numberParameter(responsibility.get("APPLICATION_ID")));
    }
    pExecutor.execute("fnd_global.apps_initialize", initParameters);

    if (FlexCommonUtils.isNotEmpty(pSessionContext.moduleName())) {
      pExecutor.execute("mo_global.init", Map.of("p_appl_short_name",
          new ProcedureParameterValue(pSessionContext.moduleName(), "VARCHAR2", "IN", null)));
    }
    if (pTokens != null && pTokens.get("ORG_ID") != null) {
      Map<String, ProcedureParameterValue> policyParameters = new LinkedHashMap<>();
      policyParameters.put("p_access_mode", new ProcedureParameterValue("S", "VARCHAR2", "IN", null));
      policyParameters.put("p_org_id", numberParameter(pTokens.get("ORG_ID")));
      pExecutor.execute("mo_global.set_policy_context", policyParameters);
    }
  }

  private Map<String, Object> lookupSingleRow(Connection pConnection, String pSql, String pWhat, String pName)
      throws EnvironmentFetchingException {
    List<Map<String, Object>> rows = fetchDataForSql(pConnection, pSql, pRow -> pRow, pName);
    if (rows.isEmpty()) {
      throw new EnvironmentFetchingException("No " + pWhat + " found for [" + pName + "] on environment " + getName(),
          null);
    }
    return rows.get(0);
  }

  private static ProcedureParameterValue numberParameter(Object pValue) {
    return new ProcedureParameterValue(String.valueOf(CoreUtils.toLong(pValue)), "NUMBER", "IN", null);
  }

  public String getAppUrl() {
    return mAppUrl;
  }

  public void setAppUrl(String pAppUrl) {
    mAppUrl = pAppUrl;
  }

  public String getAppUsername() {
    return mAppUsername;
  }

  public void setAppUsername(String pAppUsername) {
    mAppUsername = pAppUsername;
  }

  public String getAppPassword() {
    return mAppPassword;
  }

  public void setAppPassword(String pAppPassword) {
    mAppPassword = pAppPassword;
  }

  /**
   * @return ids of the endpoints of the forms servers
   */
  public List<Long> getFormsServers() {
    return mFormsServers;
  }

  public void setFormsServers(List<Long> pFormsServers) {
    mFormsServers = pFormsServers;
  }

  /**
   * @return the Java 8 home whose {@code javaws} runs the forms client of a playback
   */
  public String getJava8HomeDirectory() {
    return mJava8HomeDirectory;
  }

  public void setJava8HomeDirectory(String pJava8HomeDirectory) {
    mJava8HomeDirectory = pJava8HomeDirectory;
  }

  /**
   * @return the script on the forms servers that sets up the EBS environment (such as APPLTMP)
   */
  public String getEnvironmentScript() {
    return mEnvironmentScript;
  }

  public void setEnvironmentScript(String pEnvironmentScript) {
    mEnvironmentScript = pEnvironmentScript;
  }
}
