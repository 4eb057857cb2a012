package jaltenix.css.oracle.ebs.migration.impl.browser;

import com.microsoft.playwright.Frame;

import jaltenix.core.browser.automation.PlaywrightBrowserManager;
import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.migration.ActionDetail;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.exception.MigrationBrowserException;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.migration.instrumentation.IMigrationStepInstrumentation;
import jaltenix.css.migration.playwright.PlaywrightDriver;
import jaltenix.css.migration.type.ActionDetailContext;
import jaltenix.css.migration.type.ActionDetailResponse;
import jaltenix.css.migration.type.MigrationStepType;
import jaltenix.css.migration.type.impl.browser.BaseBrowserAction;
import jaltenix.css.migration.type.impl.browser.BrowserActionRunner;
import jaltenix.css.migration.type.impl.browser.action.ClickViaButtonTextCloseLovAction;
import jaltenix.css.migration.type.impl.browser.action.DoLovAction;
import jaltenix.css.migration.type.impl.browser.action.FindMatchingRecordViaElementIdAction;
import jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Migration step for EBS pages (OAF): logs in to the EBS web application, calls the function
 * {@code FUNCTION_NAME} of the responsibility {@code RESPONSIBILITY_NAME}, then runs each action
 * detail as the browser action its field function names, with the field value syntax as the
 * element.
 */
public class OracleEBSBrowserMigration extends MigrationStepType implements BrowserActionRunner {

  private static final FlexLogger LOG = FlexLogger.getLogger(OracleEBSBrowserMigration.class.getName());

  /** The browser actions a field function can name. */
  private static final List<Supplier<BaseBrowserAction>> ACTIONS = List.of(
      DoLovAction::new, ClickViaButtonTextCloseLovAction::new, FindMatchingRecordViaElementIdAction::new);

  private final OracleEBSEnvironment mEnvironment;
  private PlaywrightDriver mDriver;
  private Frame mCurrentFrame;

  /**
   * Constructs a new <code>OracleEBSBrowserMigration</code>.
   *
   * @param pEnvironment      the EBS environment
   * @param pGroovyBinding    the groovy binding
   * @param pMigrationObject  the migration object
   * @param pExecutionContext execution context
   * @param pInstrumentation  the configured instrumentation
   */
  public OracleEBSBrowserMigration(CSSEnvironment pEnvironment, MigrationGroovyBinding pGroovyBinding,
                                   MigrationObject pMigrationObject, MigrationExecutionContext pExecutionContext,
                                   List<IMigrationStepInstrumentation> pInstrumentation) {
    super(pEnvironment, pGroovyBinding, pMigrationObject, pExecutionContext, pInstrumentation);
    mEnvironment = (OracleEBSEnvironment) pEnvironment;
  }

  /**
   * Opens the browser, logs in and calls the function of the responsibility.
   */
  @Override
  protected void beforeMetadataProcessing(MigrationStep pStep) {
    super.beforeMetadataProcessing(pStep);
    String responsibilityName = requireVariable("RESPONSIBILITY_NAME");
    String functionName = requireVariable("FUNCTION_NAME");
    mDriver = new PlaywrightDriver(getExecutionContext(), PlaywrightBrowserManager.BrowserEnum.CHROMIUM, true);
    OracleEBSDriver ebsDriver = new OracleEBSDriver(mDriver);
    ebsDriver.login(mEnvironment);
    ebsDriver.expandResponsibilityAndCallFunction(mEnvironment, responsibilityName, functionName);
  }

  private String requireVariable(String pName) {
    String value = Objects.toString(getGroovyVariable(pName), null);
    if (FlexCommonUtils.isEmpty(value)) {
      throw new MigrationBrowserException("The variable " + pName + " is not set");
    }
    return value;
  }

  /**
   * Runs the browser action named by the resolved field function on the element named by the
   * resolved field value syntax. When the detail names a copy-to-parent field, the action's
   * variable value (e.g. the LOV row chosen) is stored in the Groovy variable of that name.
   */
  @Override
  protected ActionDetailResponse processActionDetail(ActionDetailContext pCtx, @Nullable String pActionDetailValue) {
    String methodName = "processActionDetail";
    ActionDetail actionDetail = pCtx.actionDetail();
    String actionKey = Objects.toString(runGroovyOrLiteral(actionDetail.getFldFunction()), null);
    String element = Objects.toString(runGroovyOrLiteral(actionDetail.getFldValueSyntax()), null);
    BaseBrowserAction action = ACTIONS.stream().map(Supplier::get)
        .filter(candidate -> candidate.getActionKey().equals(actionKey)).findFirst()
        .orElseThrow(() -> new MigrationBrowserException(String.format("Unknown browser action [%s] at sequence [%s]",
            actionKey, actionDetail.getSequenceNo())));
    LOG.logFine(methodName, "Running {0} on [{1}] with value [{2}]", actionKey, element, pActionDetailValue);
    action.run(mDriver, pCtx, element, pActionDetailValue, this);

    String copyToParentField = actionDetail.getCopyToParentfield();
    if (FlexCommonUtils.isNotEmpty(copyToParentField) && action.getVariableValue() != null) {
      setGroovyVariable(copyToParentField, action.getVariableValue());
    }
    return new ActionDetailResponse();
  }

  /**
   * Lets the page of the last action finish loading, then closes the browser.
   */
  @Override
  protected void afterMetadataProcessing(MigrationStep pStep) {
    super.afterMetadataProcessing(pStep);
    mDriver.waitForLoad();
    closeDriver();
  }

  @Override
  protected void cleanup() {
    closeDriver();
  }

  private void closeDriver() {
    if (mDriver != null) {
      mDriver.close();
      mDriver = null;
    }
    mCurrentFrame = null;
  }

  @Override
  public Frame getCurrentFrame() {
    return mCurrentFrame;
  }

  @Override
  public void setCurrentFrame(Frame pFrame) {
    mCurrentFrame = pFrame;
  }
}
