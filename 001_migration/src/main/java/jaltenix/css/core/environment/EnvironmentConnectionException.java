package jaltenix.css.core.environment;

/**
 * The environment's database could not be reached.
 */
public class EnvironmentConnectionException extends Exception {

    public EnvironmentConnectionException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
