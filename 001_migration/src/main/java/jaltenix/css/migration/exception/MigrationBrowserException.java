package jaltenix.css.migration.exception;

import com.microsoft.playwright.Page;

/**
 * Failure of a browser action during a migration.
 */
public class MigrationBrowserException extends RuntimeException {

    public MigrationBrowserException(String pMessage) {
        super(pMessage);
    }

    public MigrationBrowserException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }

    /**
     * An element that the selector does not find on the page.
     */
    public static MigrationBrowserException elementNotFound(String pSelector, Page pPage) {
        return new MigrationBrowserException("Element not found. Selector=[" + pSelector + "], Page=["
                + (pPage != null ? pPage.url() : null) + "]");
    }
}
