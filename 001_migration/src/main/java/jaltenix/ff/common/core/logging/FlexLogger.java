/*
 * Wraps a java.util.logging logger so callers log by level with the calling method's name and
 * {0}-style parameters. Every public log method goes through the private log, which drops a
 * message below the logger's level before any formatting is done. The logger's own name is given
 * as the source class of each record.
 */
package jaltenix.ff.common.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thin wrapper over {@link java.util.logging.Logger}. Messages use {0}-style placeholders, which
 * java.util.logging formats with MessageFormat.
 */
public class FlexLogger {

    private final Logger mLogger;

    private FlexLogger(Logger pLogger) {
        mLogger = pLogger;
    }

    /**
     * Returns the logger of the given name.
     */
    public static FlexLogger getLogger(String pName) {
        // Each call makes a new wrapper, but java.util.logging returns the same Logger for a name,
        // so wrappers of one name share its level and handlers.
        return new FlexLogger(Logger.getLogger(pName));
    }

    /**
     * True when FINER messages are logged.
     */
    public boolean isFiner() {
        // Lets callers skip building costly parameters when FINER messages would be dropped
        // anyway.
        return mLogger.isLoggable(Level.FINER);
    }

    public void logInfo(String pMethod, String pMessage, Object... pParams) {
        log(Level.INFO, pMethod, null, pMessage, pParams);
    }

    public void logFine(String pMethod, String pMessage, Object... pParams) {
        log(Level.FINE, pMethod, null, pMessage, pParams);
    }

    public void logFiner(String pMethod, String pMessage, Object... pParams) {
        log(Level.FINER, pMethod, null, pMessage, pParams);
    }

    public void logFinest(String pMethod, String pMessage, Object... pParams) {
        log(Level.FINEST, pMethod, null, pMessage, pParams);
    }

    public void logWarning(String pMethod, String pMessage, Object... pParams) {
        log(Level.WARNING, pMethod, null, pMessage, pParams);
    }

    public void logWarning(String pMethod, Throwable pThrown, String pMessage, Object... pParams) {
        log(Level.WARNING, pMethod, pThrown, pMessage, pParams);
    }

    public void logSevere(String pMethod, String pMessage, Object... pParams) {
        log(Level.SEVERE, pMethod, null, pMessage, pParams);
    }

    public void logSevere(String pMethod, Throwable pThrown, String pMessage, Object... pParams) {
        log(Level.SEVERE, pMethod, pThrown, pMessage, pParams);
    }

    public void logInfoEntering(String pMethod, Object... pParams) {
        // The parameters are joined by Arrays.toString into the single {0} argument, so
        // logInfoEntering("run", 3, "x") logs ENTRY [3, x].
        log(Level.INFO, pMethod, null, "ENTRY {0}", new Object[]{java.util.Arrays.toString(pParams)});
    }

    public void logFinerEntering(String pMethod, Object... pParams) {
        log(Level.FINER, pMethod, null, "ENTRY {0}", new Object[]{java.util.Arrays.toString(pParams)});
    }

    public void logInfoExiting(String pMethod, Object... pParams) {
        log(Level.INFO, pMethod, null, "RETURN {0}", new Object[]{java.util.Arrays.toString(pParams)});
    }

    public void logFinerExiting(String pMethod, Object... pParams) {
        log(Level.FINER, pMethod, null, "RETURN {0}", new Object[]{java.util.Arrays.toString(pParams)});
    }

    private void log(Level pLevel, String pMethod, Throwable pThrown, String pMessage, Object[] pParams) {
        if (!mLogger.isLoggable(pLevel)) {
            return;
        }
        if (pThrown != null) {
            // The logp overload that takes a Throwable has no parameter array, so the message is
            // formatted here; without parameters it is passed as is, so braces and quotes in it
            // are not run through MessageFormat.
            mLogger.logp(pLevel, mLogger.getName(), pMethod,
                    pParams == null || pParams.length == 0 ? pMessage : java.text.MessageFormat.format(pMessage, pParams),
                    pThrown);
        } else {
            // The parameters stay in the record and are filled in later by the handler's
            // formatter.
            mLogger.logp(pLevel, mLogger.getName(), pMethod, pMessage, pParams);
        }
    }
}
