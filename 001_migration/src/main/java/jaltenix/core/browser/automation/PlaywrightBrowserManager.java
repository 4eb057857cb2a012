package jaltenix.core.browser.automation;

/**
 * The browsers that a Playwright session can drive.
 */
public final class PlaywrightBrowserManager {

    private PlaywrightBrowserManager() {
    }

    /**
     * Browser types. Only Chromium is supported.
     */
    public enum BrowserEnum {
        CHROMIUM
    }
}
