package jaltenix.css.migration.playwright;

import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.Download;
import com.microsoft.playwright.ElementHandle;
import com.microsoft.playwright.Frame;
import com.microsoft.playwright.Locator;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.PlaywrightException;
import com.microsoft.playwright.options.SelectOption;
import com.microsoft.playwright.options.WaitForSelectorState;

import jaltenix.core.browser.automation.FlexPlaywrightSession;
import jaltenix.core.browser.automation.PlaywrightBrowserManager;
import jaltenix.css.migration.exception.MigrationBrowserException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.Serializable;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PlaywrightEngine provides browser automation using Microsoft's Playwright
 * automation library.
 */
public class PlaywrightEngine implements AutoCloseable
{
    private static final FlexLogger LOG = FlexLogger.getLogger(PlaywrightEngine.class.getName());
    private FlexPlaywrightSession mSession;
    private Page mPage;
    private Page mPreviousPage;
    private final String mPlaywrightRootDirectory;
    private final boolean mHeadless;
    private final PlaywrightBrowserManager.BrowserEnum mType;
    private String mBrowserLoginScript;
    private Map<String, Serializable> mEnvironmentProperties = Collections.emptyMap();
    private List<String> mSecureValues = Collections.emptyList();

    /**
     * Playwright option timeouts take milliseconds as a double. Polling loops cast LONG_TIMEOUT to
     * long.
     */
    static final double DEFAULT_TIMEOUT = 20000; // 20 seconds
    static final double LONG_TIMEOUT = 60000; // 60 seconds
    private static final long DEFAULT_LOAD_START_LIMIT_MS = 10000; // 10 seconds
    private static final long DEFAULT_LOAD_START_POLL_MS = 100;

    /**
     * Creates a new PlaywrightEngine with the specified browser
     * configuration.
     *
     * @param pApplicationRootDirectory The root directory of the Flex Application
     * @param pType The browser type (CHROME, FIREFOX, etc.)
     * @param pHeadless Whether to run the browser in headless mode
     */
    public PlaywrightEngine(String pApplicationRootDirectory, PlaywrightBrowserManager.BrowserEnum pType, boolean pHeadless)
    {
        mPlaywrightRootDirectory = pApplicationRootDirectory;
        mType = pType;
        mHeadless = pHeadless;
    }

    /**
     * Initializes the Playwright engine by creating a browser context and
     * page. This method must be called before performing any browser
     * interactions.
     */
    public void start()
    {
        // start must run before any other method, because every action dereferences mPage. The
        // same user-agent string is sent whatever browser type is chosen.
        mSession = FlexPlaywrightSession.getInstance(mPlaywrightRootDirectory, mType, mHeadless,
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Safari/537.36 "
            + "Edg/147.0.0.0");
        mPage = mSession.getPage();
    }

    /**
     * Navigates to the specified URL.
     *
     * @param pUrl The URL to navigate to
     */
    public void navigate(String pUrl)
    {
        mPage.navigate(pUrl);
    }

    /**
     * Sets environment-specific browser automation properties.
     *
     * @param pEnvironmentProperties the environment Properties. defaults to empty map if null.
     */
    public void setEnvironmentProperties(Map<String, Serializable> pEnvironmentProperties)
    {
        // A null map becomes an empty immutable map, so lookups never hit null.
        mEnvironmentProperties = pEnvironmentProperties != null ? pEnvironmentProperties : Collections.emptyMap();
        // The script is captured once here. setEnvironmentProperties must run before login, and
        // later changes to the map do not change the captured script.
        Serializable value = mEnvironmentProperties.get("BROWSER_LOGIN_SCRIPT");
        mBrowserLoginScript = value != null ? value.toString() : null;
    }

    /**
     * Sets secure values that are passed to the browser login script evaluator.
     *
     * @param pSecureValues Secure values. Defaults to an empty list.
     */
    public void setSecureValues(List<String> pSecureValues)
    {
        mSecureValues = pSecureValues != null ? pSecureValues : Collections.emptyList();
    }

    /**
     * Performs login at the specified URL.
     *
     * <p>When {@code BROWSER_LOGIN_SCRIPT} is configured on the Environment, the script is evaluated
     * (see {@link jaltenix.css.migration.playwright.BrowserLoginScriptEvaluator}).</p>
     *
     * @param pUrl The target application URL
     * @param pUsername The login username (may be null when using environment script)
     * @param pPassword The login password (may be null when using environment script)
     */
    public void login(String pUrl, String pUsername, String pPassword)
    {
        // When set, the environment script replaces the built-in login entirely, and the helper
        // below is never used.
        if (FlexCommonUtils.isNotEmpty(mBrowserLoginScript))
        {
            LOG.logInfo("login","Using Environment browser login script for {0}", new Object[]{pUrl});
            try
            {
                BrowserLoginScriptEvaluator.evaluate(mBrowserLoginScript, pUrl, pUsername, pPassword, mPage, mEnvironmentProperties, mSecureValues);
            }
            catch (MigrationBrowserException e)
            {
                // Rethrown unchanged so an error the script already described is not wrapped a
                // second time. Every other failure is wrapped with the URL.
                throw e;
            }
            catch (Exception e)
            {
                throw new MigrationBrowserException("Environment browser login script failed for URL [" + pUrl + "]", e);
            }
            return;
        }

        BrowserLoginHelper.login(mPage, pUrl, pUsername, pPassword);
    }

    /**
     * Waits for the current page to reach the load state.
     */
    public void waitForLoad()
    {
        // The first pause gives a just-triggered navigation time to begin, so waitForLoadState
        // does not return at once on the old document. The second pause lets scripts run after
        // load.
        mPage.waitForTimeout(100);
        mPage.waitForLoadState();
        mPage.waitForTimeout(100);
    }

    /**
     * Waits for a page navigation to start. Playwright can throw if the page triggers a navigation while
     * polling readyState; treat that as a successful "load start" signal.
     */
    public void waitUntilPageLoadStarts()
    {
        final String lMethod = "waitUntilPageLoadStarts";
        final long lEnd = System.currentTimeMillis() + DEFAULT_LOAD_START_LIMIT_MS;

        while (System.currentTimeMillis() < lEnd)
        {
            try
            {
                Object lReadyState = mPage.evaluate("() => document.readyState");
                // Any state other than "complete" ("loading" or "interactive") means a new
                // document has begun loading. A null result keeps polling.
                if (lReadyState != null && !"complete".equals(lReadyState.toString()))
                {
                    return;
                }
            }
            catch (PlaywrightException e)
            {
                // A navigation that replaces the document while evaluate is in flight destroys the
                // execution context. That is the load start being waited for, so it counts as
                // success. Any other Playwright failure propagates.
                if (isNavigationContextDestroyed(e))
                {
                    LOG.logFiner(lMethod, "Navigation detected (execution context destroyed); continuing to waitForLoad");
                    return;
                }
                throw e;
            }

            mPage.waitForTimeout(DEFAULT_LOAD_START_POLL_MS);
        }

        // Reaching the limit is not an error. After about 10000 / 100 = 100 polls the method
        // returns quietly, and the caller's waitForLoad still runs.
        LOG.logFiner(lMethod, "Load start not detected within {0}ms; continuing to waitForLoad",
            new Object[]{DEFAULT_LOAD_START_LIMIT_MS});
    }

    private static boolean isNavigationContextDestroyed(Throwable pThrowable)
    {
        Throwable lCurrent = pThrowable;
        while (lCurrent != null)
        {
            String lMessage = lCurrent.getMessage();
            // Detection depends on this exact message text somewhere in the cause chain. If the
            // wording differs, the exception is rethrown rather than treated as a navigation.
            if (lMessage != null && lMessage.contains("Execution context was destroyed"))
            {
                return true;
            }
            lCurrent = lCurrent.getCause();
        }
        return false;
    }

    /**
     * Closes the browser.
     */
    @Override
    public void close()
    {
        // Safe to call when start was never run.
        if (mSession != null)
        {
            mSession.close();
        }
    }

    /**
     * Waits for the specified amount of time.
     *
     * @param pMillis The time to wait in milliseconds
     */
    public void waitForTimeout(int pMillis)
    {
        mPage.waitForTimeout(pMillis);
    }

    /**
     * Switches focus to the most recently opened browser tab.
     */
    public void switchToLatestTab()
    {
        List<Page> pages = mPage.context().pages();
        if (pages.size() > 1 && pages.get(pages.size() - 1) != mPage)
        {
            // The last entry in the context's page list is taken as the latest tab. With a single
            // page, or when it is the latest tab already, mPage stays as it is. The page left is
            // recorded, so switchBackToPreviousPage returns to it.
            mPreviousPage = mPage;
            mPage = pages.get(pages.size() - 1);
        }
    }

    /**
     * Clears the value of an input field.
     *
     * @param pSelector The CSS selector for the input field
     */
    public void clear(String pSelector)
    {
        clear(null, pSelector);
    }

    /**
     * Clears the value of an input field within the specified frame.
     *
     * @param pFrame The frame to use, or null for the main page
     * @param pSelector The CSS selector for the input field
     */
    public void clear(Frame pFrame, String pSelector)
    {
        Locator element = pFrame != null
            ? pFrame.locator(normalizeSelector(pSelector))
            : mPage.locator(normalizeSelector(pSelector));
        // Filling with "" replaces the whole current value of the first match.
        element.first().fill("");
    }

    /**
     * Clicks on the specified element.
     *
     * @param pSelector The CSS selector for the element to click
     */
    public void click(String pSelector)
    {
        click(null, pSelector);
    }

    /**
     * Clicks on the specified element within the specified frame.
     *
     * @param pFrame The frame to use, or null for the main page
     * @param pSelector The CSS selector for the element to click
     */
    public void click(Frame pFrame, String pSelector)
    {
        Locator element = pFrame != null
            ? pFrame.locator(normalizeSelector(pSelector))
            : mPage.locator(normalizeSelector(pSelector));
        // A 20000 ms timeout covers Playwright's actionability wait before the click.
        element.first().click(new Locator.ClickOptions().setTimeout(DEFAULT_TIMEOUT));
    }

    /**
     * Selects the radio button within a radio group by matching the element "value" attribute to PSJ "selectFromRadioButton".
     *
     * <p>Supports ADF POJO radio buttons where the DOM "value" attribute includes a suffix.</p>
     *
     * @param pSelector Radio options selector
     * @param pRequiredValue Required option value from test step
     */
    public void clickRadioButtonByValue(String pSelector, String pRequiredValue)
    {
        Locator buttons = mPage.locator(normalizeSelector(pSelector));
        int lCount = buttons.count();
        // A null required value is compared as "". Buttons are tried in DOM order, and only the
        // first match is clicked.
        String lRequired = pRequiredValue == null ? "" : pRequiredValue;
        for (int i = 0; i < lCount; i++)
        {
            Locator button = buttons.nth(i);
            String lDomValue = button.getAttribute("value");
            if (matchesRadioButtonValue(lDomValue, lRequired))
            {
                button.click(new Locator.ClickOptions().setTimeout(DEFAULT_TIMEOUT));
                return;
            }
        }
        throw new MigrationBrowserException("Radio button not found. "
            + "Selector=[" + pSelector + "], RequiredValue=[" + lRequired + "]");
    }

    private boolean matchesRadioButtonValue(String pButtonValue, String pRequiredValue)
    {
        if (pRequiredValue.equals(pButtonValue))
        {
            return true;
        }
        // ADF POJO radio buttons append an 8-character suffix to the value.
        return pButtonValue != null && pButtonValue.length() > 8 && pRequiredValue.equals(pButtonValue.substring(0, pButtonValue.length() - 8));
    }

    /**
     * Clicks the element using a JavaScript click.
     *
     * @param pSelector The CSS selector for the element to click
     */
    public void clickUsingJs(String pSelector)
    {
        Locator element = mPage.locator(normalizeSelector(pSelector)).first();
        // A DOM click() skips Playwright's visibility and overlay checks, and it always targets
        // the main page.
        element.evaluate("element => element.click()");
    }

    /**
     * Sets checkbox state and triggers the legacy PSJ onclick behavior (often includes an auto-submit).
     *
     * <p>The element's onclick runs exactly once, avoiding double-click toggle behavior.</p>
     *
     * @param pSelector Checkbox selector
     * @param pChecked True to check, false to uncheck.
     */
    public void setCheckboxWithOafAutoSubmit(String pSelector, boolean pChecked)
    {
        setCheckboxWithOafAutoSubmit(null, pSelector, pChecked);
    }

    /**
     * Sets checkbox state and triggers the legacy PSJ onclick behavior (often includes an auto-submit).
     *
     * <p>The element's onclick runs exactly once, avoiding double-click toggle behavior.</p>
     *
     * @param pFrame Frame, or null for the main page.
     * @param pSelector Checkbox selector.
     * @param pChecked True to check, false to uncheck.
     */
    public void setCheckboxWithOafAutoSubmit(Frame pFrame, String pSelector, boolean pChecked)
    {
        Locator element = pFrame != null
            ? pFrame.locator(normalizeSelector(pSelector))
            : mPage.locator(normalizeSelector(pSelector));

        // Sets the checked property directly, then runs the inline onclick source with the element
        // as "this". No native click is sent, so the browser does not toggle the box a second
        // time. With no onclick attribute, a bubbling change event is dispatched instead.
        element.first().evaluate(
            """
                (el, checked) => {
                  el.checked = !!checked;
                  const onclick = el.getAttribute('onclick');
                  if (onclick) {
                    new Function(onclick).call(el);
                    return;
                  }
                  el.dispatchEvent(new Event('change', { bubbles: true }));
                }
                """, pChecked);

        // The onclick commonly triggers an auto-submit; allow a brief settle window for the resulting AJAX/navigation.
        mPage.waitForTimeout(500);
    }

    /**
     * Performs a double-click on the specified element.
     *
     * @param pSelector The CSS selector for the element to double-click
     */
    public void doubleClick(String pSelector)
    {
        // Like the other actions, it acts on the first match when the selector matches more than one.
        mPage.locator(normalizeSelector(pSelector)).first().dblclick(new Locator.DblclickOptions().setTimeout(DEFAULT_TIMEOUT));
    }

    /**
     * Fills the specified input field with the given value.
     *
     * @param pSelector The CSS selector for the input field
     * @param pValue The value to fill
     */
    public void fill(String pSelector, String pValue)
    {
        fill(null, pSelector, pValue);
    }

    /**
     * Fills the specified input field within the specified frame with the given value.
     *
     * @param pFrame The frame to use, or null for the main page
     * @param pSelector The CSS selector for the input field
     * @param pValue The value to fill
     */
    public void fill(Frame pFrame, String pSelector, String pValue)
    {
        Locator element = pFrame != null
            ? pFrame.locator(normalizeSelector(pSelector))
            : mPage.locator(normalizeSelector(pSelector));
        element.first().fill(pValue);
    }

    /**
     * Hovers the mouse over the specified element.
     *
     * @param pSelector The CSS selector for the element to hover over
     */
    public void hover(String pSelector)
    {
        mPage.locator(normalizeSelector(pSelector)).first().hover();
    }

    /**
     * Types the specified keys into an input field.
     *
     * @param pSelector The CSS selector for the input field (must be an input element)
     * @param pValue The keys to type
     */
    public void typeKeys(String pSelector, String pValue)
    {
        typeKeys(null, pSelector, pValue);
    }

    /**
     * Types the specified keys into an input field within the specified frame.
     *
     * @param pFrame The frame to use, or null for the main page
     * @param pSelector The CSS selector for the input field (must be an input element)
     * @param pValue The keys to type
     */
    public void typeKeys(Frame pFrame, String pSelector, String pValue)
    {
        Locator element = pFrame != null
            ? pFrame.locator(normalizeSelector(pSelector))
            : mPage.locator(normalizeSelector(pSelector));
        // Keys are sent one at a time and added to existing content, unlike fill, which replaces
        // it.
        element.first().type(pValue);
    }

    /**
     * Checks if an element exists on the page.
     *
     * @param pSelector The CSS selector for the element
     * @return true if the element exists, false otherwise
     */
    public boolean elementExists(String pSelector)
    {
        return elementExists(null, pSelector);
    }

    /**
     * Checks if an element exists within the specified frame.
     *
     * @param pFrame The frame to use, or null for the main page
     * @param pSelector The CSS selector for the element
     * @return true if the element exists, false otherwise
     */
    public boolean elementExists(Frame pFrame, String pSelector)
    {
        // Any failure, including a malformed selector, is reported as "not present". count() does
        // not wait, so an element that appears later is missed.
        try
        {
            String lSelector = normalizeSelector(pSelector);

            Locator element = pFrame != null
                ? pFrame.locator(lSelector)
                : mPage.locator(lSelector);
            return element.count() > 0;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Gets the value of a custom attribute from an element.
     *
     * @param pSelector The CSS selector for the element
     * @param pAttribute The attribute name
     * @return The attribute value, or null if not found
     * @throws RuntimeException if the element is not found
     */
    public String getElementAttribute(String pSelector, String pAttribute)
    {
        String lSelector = normalizeSelector(pSelector);
        Locator element = mPage.locator(lSelector);
        if (element.count() == 0)
        {
            throw MigrationBrowserException.elementNotFound(pSelector, mPage);
        }

        Locator lFirst = element.first();
        // tagName is upper-case for HTML elements, so it is lower-cased before comparing.
        String tagName = lFirst.evaluate("el => el.tagName.toLowerCase()").toString();

        if ("value".equalsIgnoreCase(pAttribute))
        {
            // For form controls the live value comes from inputValue, because the value attribute
            // keeps the initial markup value after user edits.
            if ("input".equals(tagName) || "textarea".equals(tagName) || "select".equals(tagName))
            {
                return lFirst.inputValue();
            }
            return lFirst.getAttribute("value");
        }

        // "text" is a pseudo-attribute that returns textContent. Attribute names "value" and
        // "text" are matched case-insensitively, and any other missing attribute gives null.
        if ("text".equalsIgnoreCase(pAttribute))
        {
            return lFirst.textContent();
        }

        return lFirst.getAttribute(pAttribute);
    }

    /**
     * Gets the value of an element.
     *
     * @param pSelector The CSS selector for the element
     * @return The element's value
     * @throws RuntimeException if the element is not found
     */
    public String getElementValue(String pSelector)
    {
        return getElementValue(null, pSelector);
    }

    /**
     * Gets the value of an element within the specified frame.
     *
     * @param pFrame The frame to use, or null for the main page
     * @param pSelector The CSS selector for the element
     * @return The element's value
     * @throws RuntimeException if the element is not found
     */
    public String getElementValue(Frame pFrame, String pSelector)
    {
        Locator element = pFrame != null
            ? pFrame.locator(normalizeSelector(pSelector))
            : mPage.locator(normalizeSelector(pSelector));
        if (element.count() == 0)
        {
            throw MigrationBrowserException.elementNotFound(pSelector, mPage);
        }

        Locator lFirst = element.first();
        String tag = lFirst.evaluate("e => e.tagName").toString().toLowerCase();
        String value;
        switch (tag)
        {
            case "input", "textarea":
                value = lFirst.inputValue();
                break;
            // A select yields the checked option's visible text, not its value attribute. With no
            // checked option it yields "".
            case "select":
                Locator lSelected = lFirst.locator("option:checked");
                value = lSelected.count() > 0 ? lSelected.first().textContent() : "";
                break;
            default:
                value = lFirst.textContent();
        }
        return value;
    }

    /**
     * Normalizes a selector by stripping legacy prefixes.
     *
     * @param pSelector Raw selector string from test specs
     * @return Trimmed selector compatible with Playwright
     */
    private String normalizeSelector(String pSelector)
    {
        return BrowserSelectorUtils.normalizeSelector(pSelector);
    }

    /**
     * Selects a dropdown option by its text content.
     *
     * @param selector The CSS selector for the select dropdown
     * @param text The text of the option to select
     * @throws RuntimeException if the element is not updatable or the option is not found
     */
    public void selectOptionByText(String selector, String text)
    {
        if (skipDropdownSelectIfNotUpdatable(selector, text, false))
        {
            return;
        }
        Locator dropdown = mPage.locator(normalizeSelector(selector)).first();
        dropdown.focus();
        waitForSelectOption(dropdown, text, false);
        dropdown.selectOption(new SelectOption().setLabel(text));

        // Allow onchange/AJAX behavior to settle after selection.
        mPage.waitForTimeout(500);
    }

    /**
     * Selects a dropdown option by its text content, skipping the selection when it is already selected.
     *
     * @param selector The CSS selector for the select dropdown
     * @param text The text of the option to select
     * @throws RuntimeException if the element is not updatable or the option is not found
     */
    public void selectOptionByTextWithOnchange(String selector, String text)
    {
        if (skipDropdownSelectIfNotUpdatable(selector, text, false))
        {
            return;
        }
        // This check runs after the non-select check because it reads option children, which only
        // a select has. Skipping avoids a redundant selection and its 500 ms wait when the option
        // is already chosen.
        if (skipSelectIfUnchanged(selector, text, false, false))
        {
            return;
        }
        Locator dropdown = mPage.locator(normalizeSelector(selector)).first();
        dropdown.focus();
        waitForSelectOption(dropdown, text, false);
        dropdown.selectOption(new SelectOption().setLabel(text));

        // Wait for onchange triggered network activity and re-render.
        mPage.waitForTimeout(500);
    }

    /**
     * Selects a dropdown option by partial text match.
     *
     * @param pSelector The CSS selector for the dropdown
     * @param pPartialText The partial text to match
     * @throws RuntimeException if no matching option is found
     */
    public void selectDropdownByPartialText(String pSelector, String pPartialText)
    {
        if (skipDropdownSelectIfNotUpdatable(pSelector, pPartialText, true))
        {
            return;
        }
        Locator dropdown = mPage.locator(normalizeSelector(pSelector)).first();
        waitForSelectOption(dropdown, pPartialText, false, true);
        // The selected option is the first one whose text contains the fragment, and it is chosen
        // by its value rather than its label (an option without a value attribute has its text as
        // value).
        Locator option = dropdown.locator("option").filter(
            new Locator.FilterOptions().setHasText(pPartialText)
        ).first();
        String value = (String) option.evaluate("o => o.value");
        dropdown.selectOption(value);

        // Allow onchange/AJAX behavior to settle after selection.
        mPage.waitForTimeout(500);
    }

    /**
     * Selects a dropdown option by its value attribute.
     *
     * @param selector The CSS selector for the select dropdown
     * @param value The value attribute of the option to select
     * @throws RuntimeException if the element is not updatable or the option is not found
     */
    public void selectOptionByValue(String selector, String value)
    {
        if (skipDropdownSelectIfNotUpdatable(selector, value, false))
        {
            return;
        }
        Locator dropdown = mPage.locator(normalizeSelector(selector)).first();
        dropdown.focus();
        waitForSelectOption(dropdown, value, true);
        dropdown.selectOption(value);

        // Allow onchange/AJAX behavior to settle after selection.
        mPage.waitForTimeout(500);
    }

    /**
     * Selects a dropdown option by its value attribute, skipping the selection when it is already selected.
     *
     * @param selector The CSS selector for the select dropdown
     * @param value The value attribute of the option to select
     * @throws RuntimeException if the element is not updatable or the option is not found
     */
    public void selectOptionByValueWithOnchange(String selector, String value)
    {
        if (skipDropdownSelectIfNotUpdatable(selector, value, false))
        {
            return;
        }
        if (skipSelectIfUnchanged(selector, value, false, true))
        {
            return;
        }
        Locator dropdown = mPage.locator(normalizeSelector(selector)).first();
        dropdown.focus();
        waitForSelectOption(dropdown, value, true);
        dropdown.selectOption(value);

        // Wait for onchange triggered network activity and re-render.
        mPage.waitForTimeout(500);
    }

    /**
     * Waits until a select option exists in the dropdown before selecting it.
     *
     * <p>Uses a bounded DOM polling loop (no network idle) with a 60s timeout.</p>
     *
     * @param pDropdown Dropdown locator
     * @param pExpected Expected label or value
     * @param pMatchValue Whether matching uses value attribute or label text
     */
    private void waitForSelectOption(Locator pDropdown, String pExpected, boolean pMatchValue)
    {
        waitForSelectOption(pDropdown, pExpected, pMatchValue, false);
    }

    private void waitForSelectOption(Locator pDropdown, String pExpected, boolean pMatchValue, boolean pPartialMatch)
    {
        String lExpected = pExpected == null ? "" : pExpected.trim();
        long lStart = System.currentTimeMillis();
        final long lTimeoutMs = (long) LONG_TIMEOUT;
        final long lIntervalMs = 250;

        // Polls every 250 ms for up to 60000 ms, which is about 240 passes. Both sides are trimmed
        // before comparing, and a null value or text counts as "".
        while ((System.currentTimeMillis() - lStart) < lTimeoutMs)
        {
            Locator options = pDropdown.locator("option");
            int lCount = options.count();
            for (int i = 0; i < lCount; i++)
            {
                Locator option = options.nth(i);
                String lActual = pMatchValue ? option.getAttribute("value") : option.textContent();
                lActual = lActual == null ? "" : lActual.trim();
                // Partial matching compares against the option's text even when value matching is
                // requested by the caller's flag. An empty expected value matches the first option
                // present but still waits while the list is empty.
                boolean lMatch = pPartialMatch ? lActual.contains(lExpected) : lExpected.equals(lActual);
                if (lMatch)
                {
                    return;
                }
            }

            mPage.waitForTimeout((int) lIntervalMs);
        }

        throw new MigrationBrowserException("Dropdown option not found. "
            + (pMatchValue ? "Value=[" : "Label=[") + lExpected + "], Timeout=[" + LONG_TIMEOUT + "ms]");
    }

    /**
     * Skips select operations when the element is not a select but the current value already satisfies the step.
     *
     * @param pSelector Dropdown selector.
     * @param pExpectedValue Expected option label or value from the test step.
     * @param pPartialMatch Whether expected value uses partial text match.
     * @return True when dropdown selection should be skipped, false when the element is a select.
     * @throws RuntimeException if the element is not a select and does not show the expected value
     */
    private boolean skipDropdownSelectIfNotUpdatable(String pSelector, String pExpectedValue, boolean pPartialMatch)
    {
        // Throws elementNotFound when the selector matches nothing, so a missing element fails
        // here rather than being skipped.
        String lTagName = getElementTagName(pSelector);
        if ("select".equals(lTagName))
        {
            return false;
        }

        String lExpected = pExpectedValue == null ? "" : pExpectedValue.trim();
        String lActualValue = getElementValue(pSelector);
        lActualValue = lActualValue == null ? "" : lActualValue.trim();
        // With partial matching, an empty expected value always matches, because every string
        // contains "".
        boolean lMatches = pPartialMatch ? lActualValue.contains(lExpected) : lExpected.equals(lActualValue);

        if (lMatches)
        {
            LOG.logFiner("skipDropdownSelectIfNotUpdatable",
                "Skipping dropdown select; read-only element already shows expected value. "
                    + "selector=[{0}] expected=[{1}] actual=[{2}] action=[SKIP unchanged]",
                new Object[]{pSelector, lExpected, lActualValue});
            return true;
        }

        // A non-select that shows a different value cannot be changed by a select step, so the
        // step fails instead of passing silently.
        throw new MigrationBrowserException("Element is not updatable (not a select). "
            + "Selector=[" + pSelector + "], Expected=[" + lExpected + "], Actual=[" + lActualValue + "]");
    }

    /**
     * Skips select commands when the expected option is already selected (no state change).
     *
     * @param pSelector Dropdown selector.
     * @param pExpected Expected option label or value from the test step.
     * @param pPartialMatch Whether expected value uses partial text match.
     * @param pMatchByValueAttribute True when selection uses the option value attribute.
     * @return True when the select should be skipped.
     */
    private boolean skipSelectIfUnchanged(String pSelector, String pExpected, boolean pPartialMatch,
        boolean pMatchByValueAttribute)
    {
        final String lMethod = "skipSelectIfUnchanged";
        final Locator lDropdown = mPage.locator(normalizeSelector(pSelector)).first();
        // The option count is only logged and does not affect the decision.
        int lOptionCount = lDropdown.locator("option").count();
        Locator lSelectedOption = lDropdown.locator("option:checked");
        String lCurrentText = "";
        String lCurrentValue = "";
        // When no option is checked, both current text and value stay "", so an empty or blank
        // expected value counts as already selected.
        if (lSelectedOption.count() > 0)
        {
            Locator lSelected = lSelectedOption.first();
            lCurrentText = trimToEmpty(lSelected.textContent());
            lCurrentValue = trimToEmpty(lSelected.getAttribute("value"));
        }
        boolean lMatches = pMatchByValueAttribute
            ? matchesDropdownExpected(pExpected, lCurrentValue, pPartialMatch)
            : matchesDropdownExpected(pExpected, lCurrentText, pPartialMatch);
        if (lMatches)
        {
            LOG.logFiner(lMethod,
                "Skipping dropdown select; select already shows expected value. "
                    + "selector=[{0}] expected=[{1}] currentText=[{2}] currentValue=[{3}] "
                    + "optionCount=[{4}] matchByValue=[{5}] action=[SKIP unchanged]",
                new Object[]{pSelector, pExpected, lCurrentText, lCurrentValue, lOptionCount, pMatchByValueAttribute});
            return true;
        }
        return false;
    }

    /**
     * Evaluates whether a dropdown's current text matches an expected label.
     *
     * @param pExpected Expected option label from the test step.
     * @param pActualText Current selected option label.
     * @param pPartialMatch Whether expected value uses partial text match.
     * @return True when the current value satisfies the expected value.
     */
    private static boolean matchesDropdownExpected(String pExpected, String pActualText, boolean pPartialMatch)
    {
        String lExpected = pExpected == null ? "" : pExpected.trim();
        String lActual = pActualText == null ? "" : pActualText.trim();
        return pPartialMatch ? lActual.contains(lExpected) : lExpected.equals(lActual);
    }

    private static String trimToEmpty(String pValue)
    {
        return pValue == null ? "" : pValue.trim();
    }

    /**
     * Waits for an element to be visible within the specified timeout.
     *
     * @param pSelector The CSS selector for the element
     * @param pTimeoutMs The maximum time to wait in milliseconds
     * @throws RuntimeException if the element is not visible within the timeout period
     */
    public void waitForVisible(String pSelector, double pTimeoutMs)
    {
        waitForVisible(null, pSelector, pTimeoutMs);
    }

    /**
     * Waits for an element within the specified frame to be visible within the specified timeout.
     *
     * @param pFrame The frame to use, or null for the main page
     * @param pSelector The CSS selector for the element
     * @param pTimeoutMs The maximum time to wait in milliseconds
     * @throws RuntimeException if the element is not visible within the timeout period
     */
    public void waitForVisible(Frame pFrame, String pSelector, double pTimeoutMs)
    {
        Locator element = pFrame != null
            ? pFrame.locator(normalizeSelector(pSelector))
            : mPage.locator(normalizeSelector(pSelector));
        // The VISIBLE state needs the first match in the DOM with a non-empty box and not
        // visibility:hidden. The timeout error comes from Playwright.
        element.first().waitFor(new Locator.WaitForOptions()
            .setState(WaitForSelectorState.VISIBLE)
            .setTimeout(pTimeoutMs));
    }

    /**
     * Waits for an element to not be visible.
     *
     * @param pSelector The CSS selector for the element
     * @param pTimeoutMs The maximum time to wait in milliseconds
     * @throws RuntimeException if the element remains visible after the timeout
     */
    public void waitForNotVisible(String pSelector, double pTimeoutMs)
    {
        Locator element = mPage.locator(normalizeSelector(pSelector)).first();
        // The HIDDEN state is also satisfied when no element matches at all, so a missing element
        // passes immediately.
        element.waitFor(new Locator.WaitForOptions()
            .setState(WaitForSelectorState.HIDDEN)
            .setTimeout(pTimeoutMs));
    }

    /**
     * Scrolls a container element until the target element is in view.
     * This is needed for ADF/Oracle Fusion tables with inner scroll containers
     * where virtual scrolling keeps only some rows in the DOM.
     *
     * @param pScrollSelector The CSS selector for the scroll container (e.g.,
     *            a div with overflow:auto)
     * @param pTargetSelector The CSS selector for the target element to scroll
     *            into view
     * @throws RuntimeException if the scroll container or the target element is not found.
     */
    public void scrollToElement(String pScrollSelector, String pTargetSelector)
    {
        String lScrollSelector = normalizeSelector(pScrollSelector);
        String lTargetSelector = normalizeSelector(pTargetSelector);
        Locator scrollContainer = mPage.locator(lScrollSelector).first();

        if (scrollContainer.count() == 0)
        {
            throw new MigrationBrowserException("Scroll container not found: " + lScrollSelector);
        }

        long timeout = (long) LONG_TIMEOUT;
        long interval = 300;
        long start = System.currentTimeMillis();

        while (System.currentTimeMillis() - start < timeout)
        {
            // The target is searched on the whole page rather than inside the container, so a
            // match elsewhere ends the loop.
            Locator target = mPage.locator(lTargetSelector);
            int count = target.count();
            LOG.logFiner("scrollToElement","[SCROLL] Target count: " + count);

            if (count > 0)
            {
                Locator targetElement = target.first();
                targetElement.scrollIntoViewIfNeeded();
                // Hovering after scrolling leaves the pointer on the target row.
                targetElement.hover();

                LOG.logFiner("scrollToElement", "[SCROLL] Target found and scrolled");
                return;
            }

            // Each pass scrolls 300 px and waits 300 ms, for up to 60000 ms, which is about 200
            // passes. Once the container reaches its bottom, scrollTop stops changing, and the
            // loop only waits out the timeout.
            scrollContainer.evaluate("container => container.scrollTop += 300");
            mPage.waitForTimeout((int) interval);
        }

        throw new MigrationBrowserException("Target element not found after scrolling: " + lTargetSelector);
    }

    /**
     * Scrolls a container to the top.
     *
     * @param pSelector The CSS selector for the container
     * @throws RuntimeException if the container is not found.
     */
    public void scrollToTop(String pSelector)
    {
        String lSelector = normalizeSelector(pSelector);
        Locator container = mPage.locator(lSelector).first();
        int count = container.count();
        LOG.logFiner("scrollToTop","[SCROLL_TOP] Selector: " + lSelector + " | Count: " + count);
        if (count == 0)
        {
            throw new MigrationBrowserException("Scroll container not found: " + lSelector);
        }
        container.evaluate("el => el.scrollTop = 0");
        mPage.waitForTimeout(300);
    }

    /**
     * Takes a screenshot of the current page.
     *
     * @param filePath The path where to save the screenshot
     * @throws RuntimeException if the screenshot cannot be taken
     */
    public void takeScreenshot(String filePath)
    {
        try
        {
            // Full-page mode captures the whole scrollable page. An invalid path from Paths.get is
            // also wrapped below.
            mPage.screenshot(new Page.ScreenshotOptions()
                .setPath(Paths.get(filePath))
                .setFullPage(true));
        }
        catch (Exception ex)
        {
            throw new MigrationBrowserException("Failed taking screenshot: " + filePath, ex);
        }
    }

    /**
     * Send normal Keyboard keys on an element
     *
     * @param pSelector The CSS selector for the element
     * @param pKey The key name (e.g., "Tab", "Enter", "Shift").
     */
    public void sendKeysToElement(String pSelector, String pKey)
    {
        // A selector matching several elements presses the key on the first match.
        mPage.locator(normalizeSelector(pSelector)).first().press(pKey);
    }

    /**
     * Triggers a keydown event for the specified key.
     *
     * @param pKey The key name (e.g., "Shift").
     */
    public void keyDown(String pKey)
    {
        // The key stays held until keyUp is called with the same name, so modifier presses must be
        // paired.
        mPage.keyboard().down(pKey);
    }

    /**
     * Triggers a keyup event for the specified key.
     *
     * @param pKey The key name (e.g., "Shift").
     */
    public void keyUp(String pKey)
    {
        mPage.keyboard().up(pKey);
    }

    /**
     * Clicks an element and switches to other window/tab.
     *
     * <p>Playwright uses {@code BrowserContext#waitForPage(...)} to capture the newly opened page. The action that
     * triggers the new page must be performed inside the {@code waitForPage(action)} callback, otherwise the event
     * listener will not be registered before the page is created.</p>
     *
     * @param pSelector Selector of LOV.
     */
    public void openLovAndSwitch(String pSelector)
    {
        String selector = normalizeSelector(pSelector);
        Page previousPage = mPage;
        BrowserContext context = mPage.context();
        // The click must run inside the callback so the page listener exists before the popup
        // opens. If no page opens, waitForPage throws and mPage and mPreviousPage are left
        // unchanged.
        Page newPage = context.waitForPage(() -> mPage.locator(selector).first().click());
        // The previous page is recorded only after the new page arrives, so a failed switch never
        // overwrites an earlier saved page.
        mPreviousPage = previousPage;
        mPage = newPage;
    }

    /**
     * Selects a dropdown option by text and switches to the newly opened window or tab.
     *
     * <p>The selection must be executed inside the {@code waitForPage(action)} callback because
     * Playwright only registers the page-open listener for the action being performed.</p>
     *
     * @param pSelector The CSS selector for the select dropdown.
     * @param pText The visible text of the option to select.
     */
    public void selectOptionByTextAndSwitch(String pSelector, String pText)
    {
        String selector = normalizeSelector(pSelector);
        Page previousPage = mPage;
        BrowserContext context = mPage.context();
        // selectOptionByText reads mPage, which is still the old page while the callback runs, so
        // its 500 ms settle wait happens on the opener.
        Page newPage = context.waitForPage(() -> selectOptionByText(selector, pText));
        mPreviousPage = previousPage;
        mPage = newPage;
    }

    /**
     * Registers a download consumer for the current page.
     * @param pOnDownloadConsumer - the consumer to register that processes the download when it occurs
     */
    public void onDownload(Consumer<Download> pOnDownloadConsumer)
    {
        // The consumer is bound to the page current at this moment. After a tab switch, downloads
        // on the new page do not reach it.
        mPage.onDownload(pOnDownloadConsumer);
    }

    /**
     * Switches back to the previously active page.
     */
    public void switchBackToPreviousPage()
    {
        if (mPreviousPage == null)
        {
            LOG.logFiner("switchBackToPreviousPage", "No previous page is available");
            return;
        }
        if (mPreviousPage.isClosed())
        {
            // On this error both mPage and mPreviousPage keep their values.
            throw new MigrationBrowserException("Cannot switch back: previous page is closed");
        }
        mPage = mPreviousPage;
        // Only one level of history is kept. Clearing it makes a second call log and return
        // without changing pages.
        mPreviousPage = null;
        mPage.waitForLoadState();
        LOG.logFiner("switchBackToPreviousPage", "Switched back to page [{0}]", new Object[]{mPage.url()});
    }

    /**
     * Waits for a frame that contains a selector and optionally matches a URL substring.
     *
     * @param pSelector Selector to find inside the frame
     * @param pUrlContains Optional URL substring to match
     * @param pTimeoutMs Max wait time in milliseconds
     * @return Matching frame
     */
    public Frame waitForFrameContaining(String pSelector, String pUrlContains, double pTimeoutMs)
    {
        String selector = normalizeSelector(pSelector);
        String urlContains = pUrlContains == null ? null : pUrlContains.trim();
        long start = System.currentTimeMillis();
        // The fractional part of the timeout is dropped. A timeout below 1 ms makes no pass and
        // throws at once.
        long timeout = (long) pTimeoutMs;
        long interval = 250;
        LOG.logFiner("waitForFrameContaining", "Waiting for frame containing selector [{0}], URL contains [{1}], "
            + "timeout [{2}ms]", new Object[]{selector, urlContains, pTimeoutMs});
        while (System.currentTimeMillis() - start < timeout)
        {
            List<Frame> frames = mPage.frames();
            LOG.logFiner("waitForFrameContaining", "Checking [{0}] frames", new Object[]{frames.size()});
            for (Frame frame : frames)
            {
                try
                {
                    // A blank URL filter is ignored. Otherwise only frames whose URL contains the
                    // trimmed substring are checked.
                    if (urlContains != null && !urlContains.isEmpty() && !frame.url().contains(urlContains))
                    {
                        continue;
                    }
                    Locator locator = frame.locator(selector);
                    // Only a visible first match selects the frame. Attached but hidden matches
                    // keep the loop going.
                    if (locator.count() > 0 && locator.first().isVisible())
                    {
                        LOG.logFine("waitForFrameContaining", "Matched frame [{0}]", new Object[]{frame.url()});
                        return frame;
                    }
                }
                catch (Exception ex)
                {
                    // Ignore and continue
                    LOG.logFiner("waitForFrameContaining", "Failed checking frame [{0}]", new Object[]{frame.url()});
                }
            }
            mPage.waitForTimeout(interval);
        }
        throw new MigrationBrowserException("Frame containing visible selector not found. "
            + "Selector=[" + selector + "], URLContains=[" + urlContains + "], Timeout=[" + pTimeoutMs + "ms]");
    }

    /**
     * Checks if a checkbox is currently checked.
     *
     * @param pSelector The CSS selector for the checkbox element
     * @return true if the checkbox is checked, false otherwise
     * @throws RuntimeException if the element is not found
     */
    public boolean isChecked(String pSelector)
    {
        return isChecked(null, pSelector);
    }

    /**
     * Checks if a checkbox is currently checked within the specified frame.
     *
     * @param pFrame The frame to use, or null for the main page
     * @param pSelector The CSS selector for the checkbox element
     * @return true if the checkbox is checked, false otherwise
     * @throws RuntimeException if the element is not found
     */
    public boolean isChecked(Frame pFrame, String pSelector)
    {
        String lSelector = normalizeSelector(pSelector);
        Locator element = pFrame != null
            ? pFrame.locator(lSelector)
            : mPage.locator(lSelector);
        if (element.count() == 0)
        {
            throw MigrationBrowserException.elementNotFound(pSelector, mPage);
        }
        // Only the first match is checked. Playwright throws if that element is not a checkbox or
        // radio.
        return element.first().isChecked();
    }

    /**
     * Checks whether a checkbox represents the Fusion style read-only img checkbox state.
     *
     * <p>Fusion enable and disable logic uses {@code img[role='checkbox']} elements which do not support the
     * {@code disabled} HTML attribute, so disabled-state detection must be based on whether the img checkbox exists.</p>
     *
     * @param pSelector The CSS selector for the checkbox element
     * @return True when the checkbox is detected as read-only, false otherwise.
     */
    public boolean isCheckboxReadOnly(String pSelector)
    {
        return isCheckboxReadOnly(null, pSelector);
    }

    /**
     * Checks whether a checkbox represents the Fusion style read-only img checkbox state.
     *
     * @param pFrame The frame to use, or null for the main page.
     * @param pSelector The CSS selector for the checkbox element.
     * @return True when the checkbox is detected as read-only, false otherwise.
     */
    public boolean isCheckboxReadOnly(Frame pFrame, String pSelector)
    {
        final String lMethod = "isCheckboxReadOnly";
        String lSelector = normalizeSelector(pSelector);
        Locator element = pFrame != null
            ? pFrame.locator(lSelector)
            : mPage.locator(lSelector);

        // The first check looks at the element the selector points at. The fallback looks for a
        // read-only img that labels itself with the field's id or name.
        if (element.count() > 0 && isReadOnlyCheckboxImg(element.first()))
        {
            LOG.logFiner(lMethod, "Read-only checkbox detected at selector. selector=[{0}] action=[SKIP]", new Object[]{pSelector});
            return true;
        }

        String lFieldReference = extractFieldReference(pSelector);
        if (lFieldReference == null)
        {
            return false;
        }

        // xpathLiteral quotes the reference so that quote characters inside it cannot end the
        // XPath string early.
        String lReadOnlyImgSelector = "xpath=//img[@role='checkbox' and @aria-labelledby=" + BrowserSelectorUtils.xpathLiteral(lFieldReference) + "]";
        Locator lReadOnlyImg = pFrame != null
            ? pFrame.locator(lReadOnlyImgSelector)
            : mPage.locator(lReadOnlyImgSelector);
        if (lReadOnlyImg.count() > 0)
        {
            LOG.logFiner(lMethod, "Read-only checkbox detected via aria-labelledby. selector=[{0}] "
                + "fieldReference=[{1}] action=[SKIP]", new Object[]{pSelector, lFieldReference});
            return true;
        }

        return false;
    }

    /**
     * Checks whether the element is the Fusion img[role='checkbox'] element representing a read-only checkbox.
     *
     * @param pElement Element handle located from selector.
     * @return True for img[role='checkbox'], otherwise false.
     */
    private static boolean isReadOnlyCheckboxImg(Locator pElement)
    {
        String lTagName = pElement.evaluate("e => e.tagName.toLowerCase()").toString();
        if (!"img".equals(lTagName))
        {
            return false;
        }
        // Only an img whose role attribute is exactly "checkbox" counts. Other tags return false
        // before the role is read.
        return "checkbox".equals(pElement.getAttribute("role"));
    }

    /**
     * Extracts an element reference from a selector for read-only checkbox detection.
     *
     * <p>Supports selectors such as {@code id=name} and legacy PSJ xpath selectors that reference
     * {@code @name}.</p>
     *
     * @param pSelector Selector provided by test step.
     * @return Element reference or null when no supported reference is found.
     */
    private static String extractFieldReference(String pSelector)
    {
        if (FlexCommonUtils.isEmpty(pSelector))
        {
            return null;
        }
        // The selector is normalized before the prefix checks, so the "id=" and "xpath=" tests see
        // the normalized form.
        String lSelector = BrowserSelectorUtils.normalizeSelector(pSelector.trim());
        if (lSelector.startsWith("id="))
        {
            // Worked example: "id=chkApprove" gives "chkApprove".
            return lSelector.substring("id=".length());
        }
        if (lSelector.startsWith("xpath="))
        {
            lSelector = lSelector.substring("xpath=".length());
        }

        // The same quote character must open and close the value, and the value itself may contain
        // no quotes. Worked example: //input[@name='chk1'] gives "chk1". CSS selectors and
        // anything else return null.
        Matcher nameMatcher = Pattern.compile("@name\\s*=\\s*(['\"])([^'\"]+)\\1").matcher(lSelector);
        if (nameMatcher.find())
        {
            return nameMatcher.group(2);
        }

        return null;
    }

    /**
     * Checks if a dropdown contains the specified option text.
     *
     * @param pSelector The CSS selector for the select dropdown
     * @param pText The text of the option to check for
     * @return {@code true} if the option exists, {@code false} otherwise
     */
    public boolean dropdownContainsText(String pSelector, String pText)
    {
        final String lMethod = "dropdownContainsText";
        String lExpectedText = pText == null ? "" : pText.trim();
        Locator element = mPage.locator(normalizeSelector(pSelector)).first();
        // first().count() is 0 or 1, and no waiting happens, so an absent dropdown reports false.
        if (element.count() == 0)
        {
            LOG.logFiner(lMethod, "Dropdown element not found. selector=[{0}]", new Object[]{pSelector});
            return false;
        }

        Locator options = element.locator("option");
        int count = options.count();
        LOG.logFiner(lMethod, "selector=[{0}] expectedText=[{1}] optionCount={2}",
            new Object[]{pSelector, lExpectedText, count});
        // Zero options also covers an element that is not a select. The tag is logged to show
        // which case it was.
        if (count == 0)
        {
            String tagName = element.first().evaluate("e => e.tagName.toLowerCase()").toString();
            LOG.logFiner(lMethod, "No options found. selector=[{0}] tagName=[{1}]", new Object[]{pSelector, tagName});
            LOG.logFiner(lMethod, "No matching option text. selector=[{0}] expectedText=[{1}] optionCount={2}",
                new Object[]{pSelector, lExpectedText, count});
            return false;
        }

        for (int i = 0; i < count; i++)
        {
            Locator option = options.nth(i);
            String textContent = option.textContent();
            String innerText = option.innerText();
            String valueAttr = option.getAttribute("value");
            LOG.logFiner(lMethod, "option[{0}] textContent=[{1}] innerText=[{2}] value=[{3}]",
                new Object[]{i, textContent, innerText, valueAttr});

            // Only the trimmed textContent must equal the expected text. innerText and value are
            // read for logging only.
            if (lExpectedText.equals(textContent == null ? "" : textContent.trim()))
            {
                LOG.logFiner(lMethod, "Match found on option[{0}] via textContent. selector=[{1}] expectedText=[{2}]",
                    new Object[]{i, pSelector, lExpectedText});
                return true;
            }
        }

        LOG.logFiner(lMethod, "No matching option text. selector=[{0}] expectedText=[{1}] optionCount={2}",
            new Object[]{pSelector, lExpectedText, count});
        return false;
    }

    /**
     * Retrieves the tag name of the specified element.
     *
     * @param pSelector The CSS selector for the element
     * @return The tag name in lowercase (e.g., "input", "select", "button")
     * @throws RuntimeException if the element is not found
     */
    public String getElementTagName(String pSelector)
    {
        Locator element = mPage.locator(normalizeSelector(pSelector));
        if (element.count() == 0)
        {
            throw MigrationBrowserException.elementNotFound(pSelector, mPage);
        }
        // The result is lower-cased, so callers can compare it against "select" directly.
        return element.first().evaluate("e => e.tagName.toLowerCase()").toString();
    }

    /**
     * Checks if the specified element is disabled.
     *
     * @param pSelector The CSS selector for the element
     * @return true if the element is disabled, false otherwise
     * @throws RuntimeException if the element is not found
     */
    public boolean isElementDisabled(String pSelector)
    {
        Locator element = mPage.locator(normalizeSelector(pSelector));
        if (element.count() == 0)
        {
            throw MigrationBrowserException.elementNotFound(pSelector, mPage);
        }
        // Only the first match is checked.
        return element.first().isDisabled();
    }

    /**
     * Waits for an iframe matching a CSS selector in any frame of the page and returns its content frame.
     *
     * @param pSelector The CSS selector for the iframe
     * @param pTimeoutMs The maximum time to wait in milliseconds
     * @return A Frame for the iframe's content
     * @throws RuntimeException if the iframe is not found within the timeout period
     */
    public Frame waitForFrameBySelector(String pSelector, double pTimeoutMs)
    {
        String lSelector = normalizeSelector(pSelector);
        long start = System.currentTimeMillis();
        LOG.logFiner("waitForFrameBySelector", "Waiting for frame by selector [{0}], timeout [{1}ms]",
            new Object[]{lSelector, pTimeoutMs});
        // A timeout below 1 ms skips the loop and throws without checking even once.
        while (System.currentTimeMillis() - start < (long) pTimeoutMs)
        {
            // page.frames() includes the main frame and nested frames, so an iframe element at any
            // depth can be found.
            for (Frame frame : mPage.frames())
            {
                try
                {
                    Locator frameElement = frame.locator(lSelector);
                    if (frameElement.count() > 0)
                    {
                        ElementHandle frameHandle = frameElement.first().elementHandle();
                        // contentFrame() is non-null only for frame and iframe elements that have
                        // loaded a document, so other matches keep the loop waiting.
                        if (frameHandle != null && frameHandle.contentFrame() != null)
                        {
                            return frameHandle.contentFrame();
                        }
                        else if (frameHandle != null)
                        {
                            // Released before the next poll, so polling does not pile up handles in the page.
                            frameHandle.dispose();
                        }
                    }
                }
                catch (Exception e)
                {
                    // Continue with the next frame
                }
            }
            mPage.waitForTimeout(250);
        }
        throw new MigrationBrowserException("Frame not found. Selector=[" + lSelector + "]");
    }

    /**
     * Waits for an iframe by a CSS selector within an optional parent frame and returns its content frame.
     *
     * @param pParentFrame Optional parent frame to search within
     * @param pSelector The CSS selector for the iframe
     * @param pTimeoutMs The maximum time to wait in milliseconds
     * @return A Frame for the iframe's content
     * @throws RuntimeException if the iframe is not found within the timeout period
     */
    public Frame waitForFrameBySelector(Frame pParentFrame, String pSelector, double pTimeoutMs)
    {
        if (pParentFrame == null)
        {
            return waitForFrameBySelector(pSelector, pTimeoutMs);
        }

        String lSelector = normalizeSelector(pSelector);
        long start = System.currentTimeMillis();
        LOG.logFiner("waitForFrameBySelector", "Waiting for frame by selector [{0}] within parent [{1}], timeout [{2}ms]",
            new Object[]{lSelector, pParentFrame.url(), pTimeoutMs});
        while (System.currentTimeMillis() - start < (long) pTimeoutMs)
        {
            try
            {
                // Only the parent frame's own document is searched. Iframes nested deeper must be
                // reached through their own parent.
                Locator frameElement = pParentFrame.locator(lSelector);
                if (frameElement.count() > 0)
                {
                    ElementHandle frameHandle = frameElement.first().elementHandle();
                    if (frameHandle != null && frameHandle.contentFrame() != null)
                    {
                        return frameHandle.contentFrame();
                    }
                    else if (frameHandle != null)
                    {
                        // Released before the next poll, so polling does not pile up handles in the page.
                        frameHandle.dispose();
                    }
                }
            }
            catch (Exception e)
            {
                // Continue waiting
            }
            mPage.waitForTimeout(250);
        }
        throw new MigrationBrowserException("Frame not found within parent. "
            + "Selector=[" + lSelector + "], Parent=[" + pParentFrame.url() + "]");
    }

}
