package jaltenix.core.browser.automation;

import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;
import com.microsoft.playwright.BrowserType;

import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * One Playwright instance with one launched browser, one context and one page. Each call of
 * {@link #getInstance} starts a new session, so every engine owns its own browser.
 */
public final class FlexPlaywrightSession {

    private static final FlexLogger LOG = FlexLogger.getLogger(FlexPlaywrightSession.class.getName());

    /**
     * When set, names the Chromium executable to launch instead of a browser that Playwright
     * downloads.
     */
    public static final String EXECUTABLE_PATH_ENV = "PLAYWRIGHT_CHROMIUM_EXECUTABLE_PATH";

    /**
     * Arguments for a machine without a sandbox, a GPU or a network.
     */
    private static final List<String> CHROMIUM_ARGS = List.of("--no-sandbox", "--disable-gpu",
            "--disable-background-networking", "--disable-component-update", "--no-first-run",
            "--disable-sync");

    private final Playwright mPlaywright;
    private final Browser mBrowser;
    private final Page mPage;

    private FlexPlaywrightSession(Playwright pPlaywright, Browser pBrowser, Page pPage) {
        mPlaywright = pPlaywright;
        mBrowser = pBrowser;
        mPage = pPage;
    }

    /**
     * Starts Playwright, launches the browser and opens a context (with the user agent, downloads
     * accepted) holding one page.
     *
     * @param pRootDirectory the application root directory (logged)
     * @param pType the browser type
     * @param pHeadless whether the browser runs without a window
     * @param pUserAgent the user agent of the context
     * @return a new session
     */
    public static FlexPlaywrightSession getInstance(String pRootDirectory,
            PlaywrightBrowserManager.BrowserEnum pType, boolean pHeadless, String pUserAgent) {
        final String methodName = "getInstance";
        String executablePath = System.getenv(EXECUTABLE_PATH_ENV);
        LOG.logInfo(methodName, "Starting {0} session. root=[{1}] headless=[{2}] executable=[{3}]",
                pType, pRootDirectory, pHeadless, executablePath);

        BrowserType.LaunchOptions launchOptions = new BrowserType.LaunchOptions()
                .setHeadless(pHeadless)
                .setArgs(CHROMIUM_ARGS);
        Playwright playwright;
        if (FlexCommonUtils.isNotEmpty(executablePath)) {
            // The browser is given, so Playwright must not try to download its own.
            playwright = Playwright.create(new Playwright.CreateOptions()
                    .setEnv(Map.of("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD", "1")));
            launchOptions.setExecutablePath(Paths.get(executablePath));
        } else {
            playwright = Playwright.create();
        }

        try {
            Browser browser = playwright.chromium().launch(launchOptions);
            BrowserContext context = browser.newContext(new Browser.NewContextOptions()
                    .setUserAgent(pUserAgent)
                    .setAcceptDownloads(true));
            return new FlexPlaywrightSession(playwright, browser, context.newPage());
        } catch (RuntimeException e) {
            // Without a session there is nobody to close Playwright later.
            playwright.close();
            throw e;
        }
    }

    /**
     * The page of this session.
     */
    public Page getPage() {
        return mPage;
    }

    /**
     * Closes the browser, then Playwright.
     */
    public void close() {
        try {
            mBrowser.close();
        } finally {
            mPlaywright.close();
        }
    }
}
