package jaltenix.css.migration.playwright;

/**
 * Selector helpers shared by the engine and the browser actions.
 */
public final class BrowserSelectorUtils {

    private BrowserSelectorUtils() {
    }

    /**
     * Turns a selector of the older test specs into one Playwright understands: trims it, strips a
     * leading {@code css=} and turns {@code xpath:} and {@code id:} into {@code xpath=} and
     * {@code id=}.
     *
     * @param pSelector the selector, may be null
     * @return the normalized selector, or null for null
     */
    public static String normalizeSelector(String pSelector) {
        if (pSelector == null) {
            return null;
        }
        String selector = pSelector.trim();
        if (selector.startsWith("css=")) {
            return selector.substring("css=".length()).trim();
        }
        if (selector.startsWith("xpath:")) {
            return "xpath=" + selector.substring("xpath:".length());
        }
        if (selector.startsWith("id:")) {
            return "id=" + selector.substring("id:".length());
        }
        return selector;
    }

    /**
     * Quotes a value as an XPath string literal: in single quotes, else in double quotes, else
     * (when it holds both) as a {@code concat(...)} of single-quoted parts and {@code "'"}.
     *
     * @param pValue the value; null is taken as empty
     * @return the XPath expression that yields the value
     */
    public static String xpathLiteral(String pValue) {
        String value = pValue == null ? "" : pValue;
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        StringBuilder literal = new StringBuilder("concat(");
        String[] parts = value.split("'", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                literal.append(", \"'\", ");
            }
            literal.append('\'').append(parts[i]).append('\'');
        }
        return literal.append(')').toString();
    }
}
