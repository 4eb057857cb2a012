/*
 * Wraps a single PlaywrightEngine behind the BrowserDriver interface so the migration code can
 * drive a browser. The constructor builds and starts the engine, and that one engine instance
 * serves every later call until close() releases it. Most element operations follow the same path:
 * reject a blank selector, wait for the element to be visible with either the DEFAULT or the LONG
 * engine timeout, then run the engine action through useEngine or useEngineReturn. Those two
 * helpers turn any Exception into a MigrationBrowserException after trying to save a timestamped
 * screenshot of the page. Single-argument overloads pass a null Frame to their Frame-taking
 * counterparts.
 */
package jaltenix.css.migration.playwright;

import com.microsoft.playwright.Frame;

import jaltenix.core.browser.automation.PlaywrightBrowserManager;
import jaltenix.css.core.util.CoreUtils;
import jaltenix.css.migration.exception.MigrationBrowserException;
import jaltenix.css.plugin.ExecutionContext;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

/**
 * The browser session lives exactly as long as this object: it is opened in the constructor and
 * only released by close(), so a driver that is never closed leaves its engine running.
 */
public class PlaywrightDriver implements BrowserDriver {

    /**
     * Shared by all instances; used for the startup message, close and screenshot failures, and
     * the checkbox retry trace.
     */
    private static final FlexLogger LOG =
            FlexLogger.getLogger(PlaywrightDriver.class.getName());

    /**
     * Created and started once in the constructor and never replaced, so every operation on this
     * driver acts on the same engine and its current page or tab.
     */
    private final PlaywrightEngine mEngine;

    /**
     * Defaults to a headless session by delegating with pHeadless set to true.
     */
    public PlaywrightDriver(ExecutionContext pExecutionContext) {
        this(pExecutionContext, true);
    }

    /**
     * Fixes the browser type to Chromium and leaves only the headless choice to the caller.
     */
    public PlaywrightDriver(
            ExecutionContext pExecutionContext,
            boolean pHeadless) {

        this(
                pExecutionContext,
                PlaywrightBrowserManager.BrowserEnum.CHROMIUM,
                pHeadless);
    }

    /**
     * Logs the requested type and mode, roots the engine at the application root directory from
     * the execution context, and starts it immediately. start() is not wrapped in useEngine, so a
     * startup failure propagates from the constructor as is, with no screenshot attempt and no
     * MigrationBrowserException wrapping.
     */
    public PlaywrightDriver(
            ExecutionContext pExecutionContext,
            PlaywrightBrowserManager.BrowserEnum pType,
            boolean pHeadless) {

        LOG.logInfo(
                "PlaywrightDriver",
                "Starting Playwright {0} browser session. Headless={1}",
                new Object[]{pType, pHeadless});

        mEngine = new PlaywrightEngine(
                pExecutionContext.getApplicationRootDirectory(),
                pType,
                pHeadless);

        // Must run before any other call, because the operations below assume a live engine and
        // never start it themselves.
        mEngine.start();
    }

    // ========================================================
    // PUBLIC ENGINE ACCESS
    // ========================================================

    public PlaywrightEngine getEngine() {

        // Calls made directly on the returned engine bypass useEngine, so their failures are
        // neither wrapped nor accompanied by a failure screenshot.
        return mEngine;
    }

    // ========================================================
    // WAIT / VALIDATION CORE
    // ========================================================

    @Override
    public void waitElementExists(String pBrowserElement) {

        // Uses the LONG timeout, unlike checkElementExists, which waits only for the DEFAULT
        // timeout; both fail with the same kind of exception, differing only in the operation name
        // in the message.
        waitForElement(
                pBrowserElement,
                PlaywrightEngine.LONG_TIMEOUT,
                "WAIT_ELEMENT_EXIST");
    }

    @Override
    public void waitElementNotExists(String pBrowserElement) {

        // Checked here because this path does not go through waitForElement, which is where the
        // other waits validate their selector.
        if (FlexCommonUtils.isEmpty(pBrowserElement)) {

            throw new MigrationBrowserException(
                    "waitElementNotExists called with "
                            + "null/blank selector");
        }

        // Any exception from the engine wait, not only a timeout, is reported with the "still
        // visible" message, with the engine's exception kept as the cause.
        useEngine(
                e -> e.waitForNotVisible(
                        pBrowserElement,
                        PlaywrightEngine.LONG_TIMEOUT),
                "Element still visible after wait: "
                        + pBrowserElement);
    }

    @Override
    public void checkElementExists(String pBrowserElement) {

        // Same visibility wait as waitElementExists but bounded by the shorter DEFAULT timeout.
        waitForElement(
                pBrowserElement,
                PlaywrightEngine.DEFAULT_TIMEOUT,
                "CHECK_ELEMENT_EXIST");
    }

    @Override
    public void checkElementExists(Frame pFrame, String pBrowserElement) {

        waitForElement(
                pFrame,
                pBrowserElement,
                PlaywrightEngine.DEFAULT_TIMEOUT,
                "CHECK_ELEMENT_EXIST");
    }

    /**
     * Top-level form of the wait; it hands a null Frame to the Frame-taking overload.
     */
    private void waitForElement(
            String pBrowserElement,
            double pTimeoutMs,
            String pOperationName) {

        waitForElement(
                null,
                pBrowserElement,
                pTimeoutMs,
                pOperationName);
    }

    /**
     * Central visibility gate used before most actions: it rejects a blank selector, then lets the
     * engine wait up to pTimeoutMs. On any failure it saves a screenshot and throws a message
     * naming the operation, selector and timeout. Because the timeout is a double formatted with
     * %s, a value of 5000 appears as "Timeout=[5000.0ms]".
     */
    private void waitForElement(
            Frame pFrame,
            String pBrowserElement,
            double pTimeoutMs,
            String pOperationName) {

        // Many public callers check the selector themselves first, so for them this check is
        // redundant, but it keeps the helper safe for callers that pass straight through, such as
        // checkElementExists.
        if (FlexCommonUtils.isEmpty(pBrowserElement)) {

            throw new MigrationBrowserException(
                    pOperationName
                            + " called with "
                            + "null/blank selector");
        }

        try {

            mEngine.waitForVisible(
                    pFrame,
                    pBrowserElement,
                    pTimeoutMs);

        } catch (Exception ex) {

            // Runs before the throw so the page is captured in its failing state; the screenshot
            // helper swallows its own errors, so the element-not-found exception is still the one
            // thrown.
            captureFailureScreenshot();

            throw new MigrationBrowserException(
                    String.format(
                            "Element not found (%s). "
                                    + "Selector=[%s], "
                                    + "Timeout=[%sms]",
                            pOperationName,
                            pBrowserElement,
                            pTimeoutMs),
                    ex);
        }
    }

    @Override
    public void checkElementValueEquals(
            String pBrowserElement,
            String pExpectedValue) {

        if (FlexCommonUtils.isEmpty(pBrowserElement)) {

            throw new MigrationBrowserException(
                    "checkElementValueEquals called with "
                            + "null/blank selector");
        }

        // The DEFAULT timeout is truncated to a long and then used twice: once for the initial
        // visibility wait and once as the budget of the polling loop below.
        long timeoutMs = (long) PlaywrightEngine.DEFAULT_TIMEOUT;

        // The poll timer starts only after this wait returns, so the whole call can take up to
        // about twice the DEFAULT timeout, plus the last read and sleep.
        waitForElement(
                pBrowserElement,
                timeoutMs,
                "CHECK_ELEMENT_EQUAL_VALUE");

        // A null expected value is compared as the empty string, so it matches an element whose
        // value reads back as "". A null actual value never matches.
        String expected =
                pExpectedValue == null
                        ? ""
                        : pExpectedValue;

        // Polls roughly every 200 ms. For example, if the field takes 450 ms to reach the expected
        // value, the reads near 0, 200 and 400 ms fail and the read near 600 ms returns; the time
        // each read takes stretches those points.
        long intervalMs = 200L;
        long start = System.currentTimeMillis();

        String actual = null;

        while ((System.currentTimeMillis() - start)
                < timeoutMs) {

            // A read failure is not retried: useEngineReturn throws at once, which ends the loop
            // with the "Failed getting element value" message instead of a mismatch.
            actual = useEngineReturn(
                    e -> e.getElementValue(pBrowserElement),
                    "Failed getting element value: "
                            + pBrowserElement);

            if (expected.equals(actual)) {
                return;
            }

            // The pause goes through the engine, so a failed wait also aborts the loop with its
            // own wrapped exception.
            waitForTimeout((int) intervalMs);
        }

        // Reached only when the time budget ran out without a match. actual holds the last value
        // read, and it is null only if the loop body never ran.
        captureFailureScreenshot();

        throw new MigrationBrowserException(
                "Element value mismatch after retry. "
                        + "Selector=["
                        + pBrowserElement
                        + "], Expected=["
                        + expected
                        + "], Actual=["
                        + actual
                        + "]");
    }

    // ========================================================
    // CLEAR / CLICK
    // ========================================================

    @Override
    public void clearElement(String pBrowserElement) {

        // Delegates with a null Frame.
        clearElement(null, pBrowserElement);
    }

    @Override
    public void clearElement(
            Frame pFrame,
            String pBrowserElement) {

        // Rejects a blank selector before any engine work, so no wait, read or screenshot happens
        // for bad input.
        if (FlexCommonUtils.isEmpty(
                pBrowserElement)) {

            throw new MigrationBrowserException(
                    "clearElement called with "
                            + "null/blank selector");
        }

        waitForElement(
                pFrame,
                pBrowserElement,
                PlaywrightEngine.DEFAULT_TIMEOUT,
                "CLEAR_ELEMENT");

        // Reads the current value first. An empty value, as judged by FlexCommonUtils.isEmpty,
        // skips both the focusing click and the clear, so an already-empty field gets no click or
        // clear at all.
        String currentValue = useEngineReturn(
                e -> e.getElementValue(
                        pFrame,
                        pBrowserElement),
                "Failed getting element value: "
                        + pBrowserElement);

        if (FlexCommonUtils.isEmpty(currentValue)) {
            return;
        }

        // The click must come before the clear so that the element has focus when it is cleared; a
        // failure here stops the method before clear runs.
        useEngine(
                e -> e.click(
                        pFrame,
                        pBrowserElement),
                "Failed focusing element before clear: "
                        + pBrowserElement);

        useEngine(
                e -> e.clear(
                        pFrame,
                        pBrowserElement),
                "Failed clearing element: "
                        + pBrowserElement);
    }

    @Override
    public void clickElement(String pBrowserElement) {

        // Delegates with a null Frame.
        clickElement(null, pBrowserElement);
    }

    @Override
    public void clickElement(
            Frame pFrame,
            String pBrowserElement) {

        if (FlexCommonUtils.isEmpty(pBrowserElement)) {

            throw new MigrationBrowserException(
                    "clickElement called with null/blank selector");
        }

        // Clicks get the LONG timeout to appear; the click itself is then a separate engine call
        // with its own failure message.
        waitForElement(
                pFrame,
                pBrowserElement,
                PlaywrightEngine.LONG_TIMEOUT,
                "CLICK");

        useEngine(
                e -> e.click(
                        pFrame,
                        pBrowserElement),
                "Failed to click element: "
                        + pBrowserElement);
    }

    /**
     * Only the selector is validated; pRequiredValue goes to the engine unchecked, including null,
     * and choosing the matching radio button is left to the engine.
     */
    @Override
    public void clickRadioButtonByValue(
            String pBrowserElement,
            String pRequiredValue) {

        if (FlexCommonUtils.isEmpty(pBrowserElement)) {

            throw new MigrationBrowserException(
                    "clickRadioButtonByValue called with null/blank selector");
        }

        waitForElement(
                pBrowserElement,
                PlaywrightEngine.LONG_TIMEOUT,
                "CLICK_RADIO_BUTTON");

        useEngine(
                e -> e.clickRadioButtonByValue(
                        pBrowserElement,
                        pRequiredValue),
                "Failed to click radio button. Selector=["
                        + pBrowserElement
                        + "], RequiredValue=["
                        + pRequiredValue
                        + "]");
    }

    /**
     * This operation has no Frame overload; the selector is always passed to the engine without a
     * frame.
     */
    @Override
    public void doubleClickElement(
            String pBrowserElement) {

        if (FlexCommonUtils.isEmpty(
                pBrowserElement)) {

            throw new MigrationBrowserException(
                    "doubleClickElement called with "
                            + "null/blank selector");
        }

        waitForElement(
                pBrowserElement,
                PlaywrightEngine.LONG_TIMEOUT,
                "DOUBLE_CLICK");

        useEngine(
                e -> e.doubleClick(pBrowserElement),
                "Failed to double click element: "
                        + pBrowserElement);
    }

    // ========================================================
    // VALUE RETRIEVAL
    // ========================================================

    @Override
    public String getElementValue(String pBrowserElement) {

        // Delegates with a null Frame.
        return getElementValue(null, pBrowserElement);
    }

    /**
     * Waits only the DEFAULT timeout for visibility, then returns whatever the engine reads, which
     * may be null.
     */
    @Override
    public String getElementValue(
            Frame pFrame,
            String pBrowserElement) {

        if (FlexCommonUtils.isEmpty(
                pBrowserElement)) {

            throw new MigrationBrowserException(
                    "getElementValue called with null/blank selector");
        }

        waitForElement(
                pFrame,
                pBrowserElement,
                PlaywrightEngine.DEFAULT_TIMEOUT,
                "GET_ELEMENT_VALUE");

        return useEngineReturn(
                e -> e.getElementValue(
                        pFrame,
                        pBrowserElement),
                "Failed getting element value: "
                        + pBrowserElement);
    }

    // ========================================================
    // HOVER
    // ========================================================

    @Override
    public void hoverElement(
            String pBrowserElement) {

        // Waits with the LONG timeout before hovering; any engine failure becomes a
        // MigrationBrowserException with a screenshot.
        if (FlexCommonUtils.isEmpty(
                pBrowserElement)) {

            throw new MigrationBrowserException(
                    "hoverElement called with "
                            + "null/blank selector");
        }

        waitForElement(
                pBrowserElement,
                PlaywrightEngine.LONG_TIMEOUT,
                "HOVER");

        useEngine(
                e -> e.hover(pBrowserElement),
                "Failed hovering element: "
                        + pBrowserElement);
    }

    // ========================================================
    // DROPDOWNS
    // ========================================================

    @Override
    public void selectDropdownByText(
            String pSelector,
            String pText) {

        // Only the selector is validated; pText is passed through as is, and how the option text
        // is matched is up to the engine.
        if (FlexCommonUtils.isEmpty(
                pSelector)) {

            throw new MigrationBrowserException(
                    "selectDropdownByText called with "
                            + "null/blank selector");
        }

        waitForElement(
                pSelector,
                PlaywrightEngine.LONG_TIMEOUT,
                "DROP_DOWN_TEXT");

        useEngine(
                e -> e.selectOptionByText(
                        pSelector,
                        pText),
                "Failed selecting dropdown text. "
                        + "Selector=["
                        + pSelector
                        + "], Text=["
                        + pText
                        + "]");
    }

    /**
     * Follows the same steps as selectDropdownByText but calls the engine's onchange variant; any
     * difference in event handling lives in the engine.
     */
    @Override
    public void selectDropdownByTextWithOnchange(
            String pSelector,
            String pText) {

        if (FlexCommonUtils.isEmpty(
                pSelector)) {

            throw new MigrationBrowserException(
                    "selectDropdownByTextWithOnchange called with "
                            + "null/blank selector");
        }

        waitForElement(
                pSelector,
                PlaywrightEngine.LONG_TIMEOUT,
                "DROP_DOWN_TEXT_WITH_ONCHANGE");

        useEngine(
                e -> e.selectOptionByTextWithOnchange(
                        pSelector,
                        pText),
                "Failed selecting dropdown text with onchange. "
                        + "Selector=["
                        + pSelector
                        + "], Text=["
                        + pText
                        + "]");
    }

    /**
     * Partial matching of pPartialText is done entirely by the engine's
     * selectDropdownByPartialText.
     */
    @Override
    public void selectDropdownByPartialText(
            String pSelector,
            String pPartialText) {

        if (FlexCommonUtils.isEmpty(
                pSelector)) {

            throw new MigrationBrowserException(
                    "selectDropdownByPartialText called with "
                            + "null/blank selector");
        }

        waitForElement(
                pSelector,
                PlaywrightEngine.LONG_TIMEOUT,
                "DROP_DOWN_PARTIAL_TEXT");

        useEngine(
                e -> e.selectDropdownByPartialText(
                        pSelector,
                        pPartialText),
                "Failed selecting dropdown partial text. "
                        + "Selector=["
                        + pSelector
                        + "], Text=["
                        + pPartialText
                        + "]");
    }

    /**
     * Selects by option value; value is not checked for null or blank before it reaches the
     * engine.
     */
    @Override
    public void selectDropdownByValue(
            String selector,
            String value) {

        if (FlexCommonUtils.isEmpty(selector)) {

            throw new MigrationBrowserException(
                    "selectDropdownByValue called with "
                            + "null/blank selector");
        }

        waitForElement(
                selector,
                PlaywrightEngine.LONG_TIMEOUT,
                "DROP_DOWN_VALUE");

        useEngine(
                e -> e.selectOptionByValue(
                        selector,
                        value),
                "Failed selecting dropdown value. "
                        + "Selector=["
                        + selector
                        + "], Value=["
                        + value
                        + "]");
    }

    /**
     * Follows the same steps as selectDropdownByValue but calls the engine's onchange variant.
     */
    @Override
    public void selectDropdownByValueWithOnchange(
            String selector,
            String value) {

        if (FlexCommonUtils.isEmpty(selector)) {

            throw new MigrationBrowserException(
                    "selectDropdownByValueWithOnchange called with "
                            + "null/blank selector");
        }

        waitForElement(
                selector,
                PlaywrightEngine.LONG_TIMEOUT,
                "DROP_DOWN_VALUE_WITH_ONCHANGE");

        useEngine(
                e -> e.selectOptionByValueWithOnchange(
                        selector,
                        value),
                "Failed selecting dropdown value with onchange. "
                        + "Selector=["
                        + selector
                        + "], Value=["
                        + value
                        + "]");
    }

    // ========================================================
    // TEXTINPUT
    // ========================================================

    @Override
    public void setElementValue(
            String pBrowserElement,
            String pValue,
            boolean pKeystrokes) {

        // Delegates with a null Frame.
        setElementValue(
                null,
                pBrowserElement,
                pValue,
                pKeystrokes);
    }

    /**
     * With pKeystrokes set, the field is cleared and the value typed key by key; otherwise the
     * engine fills it in one step. Both branches run inside one useEngine call, so a failure in
     * clear, typing or fill yields the same message. Unlike clearElement, the keystroke branch
     * clears without first checking whether the field is empty.
     */
    @Override
    public void setElementValue(
            Frame pFrame,
            String pBrowserElement,
            String pValue,
            boolean pKeystrokes) {

        if (FlexCommonUtils.isEmpty(
                pBrowserElement)) {

            throw new MigrationBrowserException(
                    "setElementValue called with null/blank selector");
        }

        waitForElement(
                pFrame,
                pBrowserElement,
                PlaywrightEngine.LONG_TIMEOUT,
                "SET_VALUE");

        useEngine(
                e -> {

                    // Clearing first makes the final value only the typed text rather than text
                    // added to whatever the field already held.
                    if (pKeystrokes) {

                        e.clear(
                                pFrame,
                                pBrowserElement);

                        e.typeKeys(
                                pFrame,
                                pBrowserElement,
                                pValue);

                    } else {

                        e.fill(
                                pFrame,
                                pBrowserElement,
                                pValue);
                    }
                },
                "Failed setting element value: "
                        + pBrowserElement);
    }

    // ========================================================
    // TABS / LIFECYCLE
    // ========================================================

    @Override
    public void switchToLatestTab() {

        // Which tab counts as latest, and how the switch happens, is decided by the engine; this
        // method only adds the failure wrapping.
        useEngine(
                PlaywrightEngine::switchToLatestTab,
                "Failed switching to latest tab");
    }

    /**
     * Errors during shutdown are logged at severe level and not rethrown, so close() never throws
     * from the engine's close.
     */
    @Override
    public void close() {

        try {

            mEngine.close();

        } catch (Exception e) {

            LOG.logSevere("close", e,
                    "Error closing browser session", new Object[0]);
        }
    }

    // ========================================================
    // LOGIN
    // ========================================================

    @Override
    public void navigate(String pUrl) {

        // The URL is not validated; a null or blank URL reaches the engine, and its failure is
        // wrapped with the URL in the message.
        useEngine(
                e -> e.navigate(pUrl),
                "Failed navigating to: " + pUrl);
    }

    @Override
    public void login(
            String pUrl,
            String pUsername,
            String pPassword) {

        // The whole login sequence is delegated to the engine in one call. The failure message
        // names only the URL, so the username and password are not copied into the exception text.
        useEngine(
                e -> e.login(
                        pUrl,
                        pUsername,
                        pPassword),
                "Failed logging in to: " + pUrl);
    }

    // ========================================================
    // WAIT FOR PAGE
    // ========================================================

    @Override
    public void waitForLoad() {

        // Any failure while waiting is reported with the fixed "Page failed to finish loading"
        // message and a screenshot.
        useEngine(
                PlaywrightEngine::waitForLoad,
                "Page failed to finish loading");
    }

    // ========================================================
    // ELEMENT CHECKS
    // ========================================================

    @Override
    public boolean elementExists(
            String pBrowserElement) {

        // Delegates with a null Frame.
        return elementExists(
                null,
                pBrowserElement);
    }

    /**
     * Unlike the check methods, this neither validates the selector nor waits for visibility: it
     * returns the engine's immediate answer. An engine error still throws instead of returning
     * false.
     */
    @Override
    public boolean elementExists(
            Frame pFrame,
            String pBrowserElement) {

        return useEngineReturn(
                e -> e.elementExists(
                        pFrame,
                        pBrowserElement),
                "Failed checking element existence: "
                        + pBrowserElement);
    }

    /**
     * Has no selector check and no visibility wait, unlike getElementValue, so the attribute is
     * read from the page as it is at the moment of the call.
     */
    @Override
    public String getElementAttribute(
            String pBrowserElement,
            String pAttribute) {

        return useEngineReturn(
                e -> e.getElementAttribute(
                        pBrowserElement,
                        pAttribute),
                "Failed getting attribute ["
                        + pAttribute
                        + "] from element: "
                        + pBrowserElement);
    }

    // ========================================================
    // SCROLL
    // ========================================================
    @Override
    public void scrollToTop(String pBrowserElement) {

        // Waits with the LONG timeout for the element, then lets the engine scroll it to the top.
        if (FlexCommonUtils.isEmpty(pBrowserElement)) {

            throw new MigrationBrowserException(
                    "scrollToTop called with blank selector");
        }

        waitForElement(
                pBrowserElement,
                PlaywrightEngine.LONG_TIMEOUT,
                "SCROLL_TO_TOP");

        useEngine(
                e -> e.scrollToTop(pBrowserElement),
                "Failed to scroll to top. Selector=[" + pBrowserElement + "]");
    }

    // A selector of the form "container|target" scrolls the container until the target is reached.
    @Override
    public void scrollToElement(
            String pBrowserElement) {

        // Checked up front because the split below would otherwise run on a null or blank string.
        if (FlexCommonUtils.isEmpty(pBrowserElement)) {
            throw new MigrationBrowserException("scrollToElement called with blank selector");
        }

        // Without a pipe, the whole string is the scroll selector and the target stays null. For
        // example, "#list | #row5" becomes "#list" and "#row5", and "a|b|c" becomes "a" and "b|c"
        // because the split limit is 2.
        String scrollSelector = pBrowserElement;
        String targetSelector = null;

        if (pBrowserElement.contains("|")) {
            String[] parts = pBrowserElement.split("\\|", 2);
            scrollSelector = parts[0].trim();
            targetSelector = parts[1].trim();
        }

        // Called on the engine directly rather than through useEngine, and with no visibility
        // wait, so failures propagate unwrapped and no screenshot is taken.
        mEngine.scrollToElement(scrollSelector, targetSelector);
    }

    // ========================================================
    // KEYBOARD
    // ========================================================

    @Override
    public void sendKeysToElement(
            String browserElement,
            String key) {

        // Passes straight to the engine with no selector check, no wait and no failure wrapping.
        mEngine.sendKeysToElement(
                browserElement,
                key);
    }

    @Override
    public void keyDown(String key) {

        // Presses a key without releasing it; a matching keyUp is needed to release it, and
        // neither call is wrapped.
        mEngine.keyDown(key);
    }

    @Override
    public void keyUp(String key) {

        mEngine.keyUp(key);
    }

    // ========================================================
    // SCREENSHOT
    // ========================================================

    public void takeScreenshot(String filePath) {

        // Unlike captureFailureScreenshot, errors here propagate to the caller.
        mEngine.takeScreenshot(filePath);
    }

    // ========================================================
    // INTERNAL HELPERS
    // ========================================================

    private void captureFailureScreenshot() {

        // The file name comes from the current time in milliseconds and is a relative path, so two
        // failures in the same millisecond write to the same name. All exceptions are caught and
        // logged so that a failed capture never replaces the error that triggered it.
        try {

            String file =
                    "error_"
                            + System.currentTimeMillis()
                            + ".png";

            mEngine.takeScreenshot(file);

        } catch (Exception e) {

            LOG.logSevere("captureFailureScreenshot", e,
                    "Failed capturing error screenshot", new Object[0]);
        }
    }

    /**
     * Runs an engine action and converts any Exception, including a MigrationBrowserException
     * already thrown inside the action, into a new MigrationBrowserException with pError as the
     * message and the original as cause. A screenshot is attempted first. Throwables that are not
     * Exceptions pass through untouched.
     */
    private void useEngine(
            CoreUtils.CheckedConsumer<PlaywrightEngine> pConsumer,
            String pError) {

        try {

            pConsumer.accept(mEngine);

        } catch (Exception e) {

            captureFailureScreenshot();

            throw new MigrationBrowserException(
                    pError,
                    e);
        }
    }

    /**
     * Value-returning twin of useEngine, with the same screenshot and wrapping rules. The engine's
     * return value, including null, is passed back unchanged.
     */
    private <T> T useEngineReturn(
            CoreUtils.CheckedFunction<PlaywrightEngine, T> pFunction,
            String pError) {

        try {

            return pFunction.apply(mEngine);

        } catch (Exception e) {

            captureFailureScreenshot();

            throw new MigrationBrowserException(
                    pError,
                    e);
        }
    }

    // ========================================================
    // TIMED WAIT
    // ========================================================
    @Override
    public void waitForTimeout(
            int pMillis) {

        // Routed through the engine, so the pause itself can fail and raise "Timed wait failed"
        // with a screenshot; the polling loops in this class rely on this method for their pauses.
        useEngine(
                e -> e.waitForTimeout(pMillis),
                "Timed wait failed");
    }

    // ========================================================
    // LOV WINDOW
    // ========================================================
    @Override
    public void openLovWindow(
            String pBrowserElement) {

        // Waits with the LONG timeout; the engine then opens the window and switches to it in a
        // single call, so a failure in either step gives the same message.
        if (FlexCommonUtils.isEmpty(
                pBrowserElement)) {

            throw new MigrationBrowserException(
                    "openLovWindow called with "
                            + "null/blank selector");
        }

        waitForElement(
                pBrowserElement,
                PlaywrightEngine.LONG_TIMEOUT,
                "OPEN_LOV");

        useEngine(
                e -> e.openLovAndSwitch(
                        pBrowserElement),
                "Failed opening LOV window: "
                        + pBrowserElement);
    }

    // ========================================================
    // LOV WINDOW FROM SELECT
    // ========================================================
    @Override
    public void openLovWindowFromSelect(
            String pBrowserElement,
            String pText) {

        // Both choosing the option by pText and switching to the resulting window happen in one
        // engine call after the LONG visibility wait.
        if (FlexCommonUtils.isEmpty(
                pBrowserElement)) {

            throw new MigrationBrowserException(
                    "openLovWindowFromSelect called with "
                            + "null/blank selector");
        }

        waitForElement(
                pBrowserElement,
                PlaywrightEngine.LONG_TIMEOUT,
                "OPEN_LOV_SELECT");

        useEngine(
                e -> e.selectOptionByTextAndSwitch(
                        pBrowserElement,
                        pText),
                "Failed opening LOV from select. "
                        + "Selector=["
                        + pBrowserElement
                        + "], Text=["
                        + pText
                        + "]");
    }

    // ========================================================
    // PREVIOUS PAGE
    // ========================================================
    @Override
    public void switchBackToPreviousPage() {

        // Delegates entirely to the engine's switchBackToPreviousPage, with the usual screenshot
        // and wrapping on failure.
        useEngine(
                PlaywrightEngine::switchBackToPreviousPage,
                "Failed switching back to previous page");
    }

    @Override
    public void clickElementAndWaitForLoad(String pBrowserElement) {
        // Delegates with a null Frame.
        clickElementAndWaitForLoad(null, pBrowserElement);
    }

    /**
     * Clicks through clickElement, so the selector check and LONG visibility wait apply. It then
     * waits first for a load to begin and only then for it to end; without the first wait,
     * waitForLoad could return right away on the page that was already loaded before the click
     * took effect.
     */
    @Override
    public void clickElementAndWaitForLoad(Frame pFrame, String pBrowserElement) {

        clickElement(pFrame, pBrowserElement);

        // Wait until the click has started a new page load.
        useEngine(
                PlaywrightEngine::waitUntilPageLoadStarts,
                "Failed waiting for page load to start after click");

        // Now wait for the resulting page load to finish.
        waitForLoad();
    }

    @Override
    public void clickElementUsingJs(
            String pBrowserElement) {

        // The JavaScript click gets the same blank-selector check and LONG visibility wait as a
        // normal click.
        if (FlexCommonUtils.isEmpty(
                pBrowserElement)) {

            throw new MigrationBrowserException(
                    "clickElementUsingJs called with null/blank selector");
        }

        waitForElement(
                pBrowserElement,
                PlaywrightEngine.LONG_TIMEOUT,
                "CLICK_USING_JS");

        useEngine(
                e -> e.clickUsingJs(
                        pBrowserElement),
                "Failed to click element using Js: "
                        + pBrowserElement);
    }

    /**
     * Applies the checkbox state and polls to confirm it. The first poll stops at the earlier of
     * the overall deadline and 5000 ms after applying. On a mismatch it pauses 1000 ms, waits for
     * visibility again, reapplies once and polls until the overall deadline. For example, if the
     * apply finishes 3 s into the call, the first poll runs until min(deadline, 8 s).
     */
    @Override
    public void setCheckboxWithOafAutoSubmit(
            String pBrowserElement,
            boolean pChecked) {

        String methodName =
                "setCheckboxWithOafAutoSubmit";

        if (FlexCommonUtils.isEmpty(
                pBrowserElement)) {

            throw new MigrationBrowserException(
                    methodName
                            + " called with "
                            + "null/blank selector");
        }

        // The budget is fixed before the LONG visibility wait, so time spent waiting for the
        // element comes out of the DEFAULT budget. If the wait outlasts it, both polls return null
        // without reading.
        long overallDeadline =
                System.currentTimeMillis()
                        + (long) PlaywrightEngine.DEFAULT_TIMEOUT;

        waitForElement(
                pBrowserElement,
                PlaywrightEngine.LONG_TIMEOUT,
                "SET_CHECKBOX_OAF");

        applyOafCheckbox(
                pBrowserElement,
                pChecked);

        Boolean lastActual = pollCheckboxState(
                pBrowserElement,
                pChecked,
                Math.min(
                        overallDeadline,
                        System.currentTimeMillis()
                                + 5000L));

        // null means no successful read happened before the deadline, which is treated as a
        // failure just like a reading of the wrong state.
        if (lastActual != null &&
                lastActual == pChecked) {

            return;
        }

        // Logged at finer level only, since the retry below may still succeed.
        LOG.logFiner(
                methodName,
                "PPR reverted checkbox; retrying. "
                        + "selector=[{0}] expected=[{1}] actual=[{2}]",
                new Object[]{
                        pBrowserElement,
                        pChecked,
                        lastActual});

        // The pause and the second visibility wait both go through the engine and can throw on
        // their own. There is only one retry, so at most two applies are ever made.
        waitForTimeout(1000);

        waitForElement(
                pBrowserElement,
                PlaywrightEngine.LONG_TIMEOUT,
                "SET_CHECKBOX_OAF_RETRY");

        // Second and last attempt; the poll after it uses whatever remains of the overall
        // deadline.
        applyOafCheckbox(
                pBrowserElement,
                pChecked);

        lastActual = pollCheckboxState(
                pBrowserElement,
                pChecked,
                overallDeadline);

        if (lastActual != null &&
                lastActual == pChecked) {

            return;
        }

        // Thrown directly rather than through useEngine, so no failure screenshot is taken. The
        // timeout shown is the DEFAULT budget, not the time actually spent.
        throw new MigrationBrowserException(
                String.format(
                        "Checkbox state did not match "
                                + "after OAF AutoSubmit. "
                                + "Selector=[%s], "
                                + "Expected=[%s], "
                                + "Actual=[%s], "
                                + "Timeout=[%sms]",
                        pBrowserElement,
                        pChecked,
                        lastActual,
                        (long) PlaywrightEngine.DEFAULT_TIMEOUT));
    }

    /**
     * The engine call sets the state on the top-level selector; any failure is wrapped with both
     * selector and requested state and stops the caller before polling.
     */
    private void applyOafCheckbox(
            String pBrowserElement,
            boolean pChecked) {

        useEngine(
                e -> e.setCheckboxWithOafAutoSubmit(
                        pBrowserElement,
                        pChecked),
                "Failed setting OAF AutoSubmit checkbox. "
                        + "Selector=["
                        + pBrowserElement
                        + "], Checked=["
                        + pChecked
                        + "]");
    }

    /**
     * Reads the checked state about every 200 ms until pDeadlineMs. It returns true-or-false at
     * once when the state matches, otherwise the last successful reading, or null if every read
     * failed or the deadline had already passed. Read errors are swallowed so a transient failure
     * does not end the poll, but the 200 ms pause goes through useEngine and can throw.
     */
    private Boolean pollCheckboxState(
            String pBrowserElement,
            boolean pExpected,
            long pDeadlineMs) {

        Boolean lastActual = null;

        while (System.currentTimeMillis()
                < pDeadlineMs) {

            try {

                // Called on the engine directly rather than through useEngineReturn, so a failed
                // read is caught below without producing a screenshot for each attempt.
                boolean actual =
                        mEngine.isChecked(
                                pBrowserElement);

                lastActual = actual;

                if (actual == pExpected) {
                    return actual;
                }

            } catch (Exception e) {
                // ignore; retry until deadline
            }

            waitForTimeout(200);
        }

        return lastActual;
    }

    @Override
    public Frame waitForFrameContaining(
            String pBrowserElement,
            String pUrlContains,
            int pTimeoutMs) {

        // Only the selector is validated; pUrlContains may be null, and the frame returned by the
        // engine is passed back unchanged.
        if (FlexCommonUtils.isEmpty(pBrowserElement)) {

            throw new MigrationBrowserException(
                    "waitForFrameContaining called with "
                            + "null/blank selector");
        }

        return useEngineReturn(
                e -> e.waitForFrameContaining(
                        pBrowserElement,
                        pUrlContains,
                        pTimeoutMs),
                "Failed waiting for frame containing selector: "
                        + pBrowserElement);
    }

    @Override
    public boolean isElementChecked(String pBrowserElement) {
        // Delegates with a null Frame.
        return isElementChecked(null, pBrowserElement);
    }

    @Override
    public boolean isElementChecked(Frame pFrame, String pBrowserElement) {
        // Validates the selector and waits up to the DEFAULT timeout before asking the engine for
        // the checked state.
        if (FlexCommonUtils.isEmpty(pBrowserElement)) {
            throw new MigrationBrowserException(
                    "isElementChecked called with null/blank selector");
        }
        waitForElement(
                pFrame,
                pBrowserElement,
                PlaywrightEngine.DEFAULT_TIMEOUT,
                "IS_ELEMENT_CHECKED");
        return useEngineReturn(
                e -> e.isChecked(pFrame, pBrowserElement),
                "Failed checking checkbox state: " + pBrowserElement);
    }

    @Override
    public boolean isCheckboxReadOnly(String pBrowserElement) {

        // Delegates with a null Frame.
        return isCheckboxReadOnly(
                null,
                pBrowserElement);
    }

    @Override
    public boolean isCheckboxReadOnly(
            Frame pFrame,
            String pBrowserElement) {

        // Unlike isElementChecked, there is no visibility wait here, so the engine is asked about
        // the element at once.
        if (FlexCommonUtils.isEmpty(
                pBrowserElement)) {

            throw new MigrationBrowserException(
                    "isCheckboxReadOnly called with "
                            + "null/blank selector");
        }

        return useEngineReturn(
                e -> e.isCheckboxReadOnly(
                        pFrame,
                        pBrowserElement),
                "Failed checking read-only checkbox state: "
                        + pBrowserElement);
    }

    @Override
    public boolean dropdownContainsText(
            String pBrowserElement,
            String pText) {

        // Waits only the DEFAULT timeout for the dropdown, then lets the engine decide whether
        // pText is among its options; pText itself is not validated.
        if (FlexCommonUtils.isEmpty(
                pBrowserElement)) {

            throw new MigrationBrowserException(
                    "dropdownContainsText called with "
                            + "null/blank selector");
        }

        waitForElement(
                pBrowserElement,
                PlaywrightEngine.DEFAULT_TIMEOUT,
                "DROPDOWN_CONTAINS_TEXT");

        return useEngineReturn(
                e -> e.dropdownContainsText(
                        pBrowserElement,
                        pText),
                "Failed checking dropdown option text: "
                        + pBrowserElement);
    }

    @Override
    public String getElementTagName(String pBrowserElement) {

        // Waits up to the DEFAULT timeout so the element is present before its tag name is read.
        if (FlexCommonUtils.isEmpty(pBrowserElement)) {

            throw new MigrationBrowserException(
                    "getElementTagName called with "
                            + "null/blank selector");
        }

        waitForElement(
                pBrowserElement,
                PlaywrightEngine.DEFAULT_TIMEOUT,
                "GET_ELEMENT_TAG_NAME");

        return useEngineReturn(
                e -> e.getElementTagName(pBrowserElement),
                "Failed getting element tag name: "
                        + pBrowserElement);
    }

    @Override
    public boolean isElementDisabled(String pBrowserElement) {
        // Validates the selector, waits up to the DEFAULT timeout for visibility, then returns the
        // engine's disabled check.
        if (FlexCommonUtils.isEmpty(pBrowserElement)) {
            throw new MigrationBrowserException(
                    "isElementDisabled called with null/blank selector");
        }
        waitForElement(
                pBrowserElement,
                PlaywrightEngine.DEFAULT_TIMEOUT,
                "IS_ELEMENT_DISABLED");
        return useEngineReturn(
                engine -> engine.isElementDisabled(pBrowserElement),
                "Failed checking disabled state: " + pBrowserElement);
    }

    @Override
    public Frame waitForFrameBySelector(String pSelector) {
        // No selector check here; a blank selector reaches the engine, which searches for up to
        // the LONG timeout.
        return useEngineReturn(
                e -> e.waitForFrameBySelector(
                        pSelector,
                        PlaywrightEngine.LONG_TIMEOUT),
                "Failed finding frame by selector: " + pSelector);
    }

    @Override
    public Frame waitForFrameBySelector(Frame pParentFrame, String pSelector) {
        // Looks for the frame inside pParentFrame instead of the page, with the same LONG timeout
        // and no selector check.
        return useEngineReturn(
                e -> e.waitForFrameBySelector(pParentFrame, pSelector, PlaywrightEngine.LONG_TIMEOUT),
                "Failed finding frame by selector within parent: " + pSelector);
    }

}
