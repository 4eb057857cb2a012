package jaltenix.css.migration.playwright;

import com.microsoft.playwright.Locator;
import com.microsoft.playwright.Page;

import jaltenix.css.migration.exception.MigrationBrowserException;
import jaltenix.ff.common.core.logging.FlexLogger;

/**
 * The built-in login of a form holding a user name and a password field.
 */
public final class BrowserLoginHelper {

    private static final FlexLogger LOG = FlexLogger.getLogger(BrowserLoginHelper.class.getName());

    private static final String PASSWORD_INPUT = "input[type='password']";
    private static final String TEXT_INPUT = "input[type='text']:visible, input:not([type]):visible";
    private static final String SUBMIT_CONTROL = "input[type='submit']:visible, button:visible";

    private BrowserLoginHelper() {
    }

    /**
     * Opens the URL, fills the first visible text input of the form holding the password input
     * with the user name and the password input with the password, submits and waits for the load.
     *
     * @param pPage the page
     * @param pUrl the login URL
     * @param pUser the user name
     * @param pPassword the password
     * @throws MigrationBrowserException when the password input is still visible afterwards
     */
    public static void login(Page pPage, String pUrl, String pUser, String pPassword) {
        final String methodName = "login";
        LOG.logInfo(methodName, "Logging in to {0} as {1}", pUrl, pUser);
        pPage.navigate(pUrl);

        Locator password = pPage.locator(PASSWORD_INPUT).first();
        password.waitFor(new Locator.WaitForOptions().setTimeout(PlaywrightEngine.DEFAULT_TIMEOUT));
        // The user field is looked for in the password's form; a page without a form is searched whole.
        Locator form = password.locator("xpath=ancestor::form[1]");
        Locator scope = form.count() > 0 ? form : pPage.locator("html");

        scope.locator(TEXT_INPUT).first().fill(pUser == null ? "" : pUser);
        password.fill(pPassword == null ? "" : pPassword);

        Locator submit = scope.locator(SUBMIT_CONTROL).first();
        if (submit.count() > 0) {
            submit.click();
        } else {
            password.press("Enter");
        }
        pPage.waitForLoadState();

        if (pPage.locator(PASSWORD_INPUT).first().isVisible()) {
            throw new MigrationBrowserException("Login failed: the password field is still shown. URL=["
                    + pUrl + "], User=[" + pUser + "]");
        }
        LOG.logFine(methodName, "Logged in. Page=[{0}]", pPage.url());
    }
}
