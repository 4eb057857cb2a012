package jaltenix.ff.common.core.exceptions;

/**
 * Unchecked exception of the Flex common layer.
 */
public class FlexRuntimeException extends RuntimeException {

    public FlexRuntimeException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
