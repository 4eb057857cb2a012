package jaltenix.css.core.util;

/**
 * Core helpers: functional interfaces that may throw, and small value conversions.
 */
public final class CoreUtils {

    private CoreUtils() {
    }

    /**
     * A consumer that may throw a checked exception.
     */
    @FunctionalInterface
    public interface CheckedConsumer<T> {
        void accept(T pValue) throws Exception;
    }

    /**
     * A function that may throw a checked exception.
     */
    @FunctionalInterface
    public interface CheckedFunction<T, R> {
        R apply(T pValue) throws Exception;
    }

    /**
     * Escapes a value for a SQL string literal by doubling single quotes. Null stays null.
     */
    public static String escapeSqlParameter(String pValue) {
        return pValue == null ? null : pValue.replace("'", "''");
    }

    /**
     * Quotes a value as one single-quoted shell word: a'b becomes 'a'\''b'.
     */
    public static String shellQuote(String pValue) {
        return "'" + pValue.replace("'", "'\\''") + "'";
    }

    /**
     * Converts a Number or numeric String to a Long; null and blank give null.
     */
    public static Long toLong(Object pValue) {
        if (pValue == null) {
            return null;
        }
        if (pValue instanceof Number number) {
            return number.longValue();
        }
        String text = pValue.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }
}
