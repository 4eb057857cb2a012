package jaltenix.css.oracle.ebs.migration.impl.browser;

import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.core.util.CoreUtils;
import jaltenix.css.migration.exception.MigrationBrowserException;
import jaltenix.css.migration.playwright.BrowserSelectorUtils;
import jaltenix.css.migration.playwright.PlaywrightDriver;
import jaltenix.css.migration.playwright.PlaywrightEngine;
import jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.util.List;

/**
 * Drives the Oracle EBS web application through a {@link PlaywrightDriver}: logs in and calls a
 * function of a responsibility from the navigator of the home page.
 */
public class OracleEBSDriver {

  private static final FlexLogger LOG = FlexLogger.getLogger(OracleEBSDriver.class.getName());

  private static final String FUNCTION_ID_SQL =
      "select function_id from fnd_form_functions where function_name = ?";

  private final PlaywrightDriver mDriver;

  /**
   * Creates the EBS driver.
   *
   * @param pDriver the browser driver to use; it stays open, the caller closes it
   */
  public OracleEBSDriver(PlaywrightDriver pDriver) {
    mDriver = pDriver;
  }

  /**
   * Logs in to the application URL of the environment with its user and password. The
   * environment's properties and the password go to the engine first, so a
   * {@code BROWSER_LOGIN_SCRIPT} property replaces the built-in login.
   *
   * @param pEnvironment the EBS environment
   */
  public void login(OracleEBSEnvironment pEnvironment) {
    String methodName = "login";
    LOG.logInfo(methodName, "Logging in to {0} as {1}", pEnvironment.getAppUrl(), pEnvironment.getAppUsername());
    PlaywrightEngine engine = mDriver.getEngine();
    engine.setEnvironmentProperties(pEnvironment.getProperties());
    engine.setSecureValues(pEnvironment.getAppPassword() == null ? List.of() : List.of(pEnvironment.getAppPassword()));
    mDriver.login(pEnvironment.getAppUrl(), pEnvironment.getAppUsername(), pEnvironment.getAppPassword());
  }

  /**
   * On the home page, expands the responsibility by clicking the link that bears its name, then
   * clicks the link of the function (the link whose URL holds its {@code function_id}).
   *
   * @param pEnvironment        the EBS environment, to look up the function id
   * @param pResponsibilityName the responsibility name as the navigator shows it
   * @param pFunctionName       the internal function name ({@code fnd_form_functions.function_name})
   */
  public void expandResponsibilityAndCallFunction(OracleEBSEnvironment pEnvironment, String pResponsibilityName,
                                                  String pFunctionName) {
    String methodName = "expandResponsibilityAndCallFunction";
    LOG.logInfo(methodName, "Calling function {0} of responsibility {1}", pFunctionName, pResponsibilityName);
    mDriver.clickElement("xpath=//a[normalize-space(.)=" + BrowserSelectorUtils.xpathLiteral(pResponsibilityName) + "]");
    mDriver.waitForLoad();

    Long functionId = getFunctionId(pEnvironment, pFunctionName);
    // The '&' appended to the href keeps function_id=12 from matching a link to function_id=123.
    mDriver.clickElement("xpath=//a[contains(concat(@href,'&'),'function_id=" + functionId + "&')]");
    mDriver.waitForLoad();
  }

  private static Long getFunctionId(OracleEBSEnvironment pEnvironment, String pFunctionName) {
    List<Long> ids;
    try {
      ids = pEnvironment.fetchDataForSql(FUNCTION_ID_SQL, row -> CoreUtils.toLong(row.get("FUNCTION_ID")), pFunctionName);
    } catch (EnvironmentConnectionException | EnvironmentFetchingException e) {
      throw new RuntimeException("Failed to look up the function id of [" + pFunctionName + "]", e);
    }
    if (ids.isEmpty()) {
      throw new MigrationBrowserException("Function [" + pFunctionName + "] not found in fnd_form_functions");
    }
    return ids.get(0);
  }
}
