package jaltenix.ff.common.core.utils;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/**
 * Common null-safe checks and small helpers.
 */
public final class FlexCommonUtils {

    private FlexCommonUtils() {
    }

    /**
     * True when the string is null or blank.
     */
    public static boolean isEmpty(String pValue) {
        return pValue == null || pValue.isBlank();
    }

    public static boolean isNotEmpty(String pValue) {
        return !isEmpty(pValue);
    }

    public static boolean isEmpty(Collection<?> pValue) {
        return pValue == null || pValue.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> pValue) {
        return !isEmpty(pValue);
    }

    public static boolean isEmpty(Map<?, ?> pValue) {
        return pValue == null || pValue.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> pValue) {
        return !isEmpty(pValue);
    }

    /**
     * Null-safe equality.
     */
    public static boolean areEqual(Object pFirst, Object pSecond) {
        return Objects.equals(pFirst, pSecond);
    }

    public static boolean areNotEqual(Object pFirst, Object pSecond) {
        return !areEqual(pFirst, pSecond);
    }

    /**
     * True when running on Windows.
     */
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * Sleeps for the given milliseconds; an interrupt ends the sleep and restores the interrupt
     * flag.
     */
    public static void sleep(long pMillis) {
        try {
            Thread.sleep(pMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
