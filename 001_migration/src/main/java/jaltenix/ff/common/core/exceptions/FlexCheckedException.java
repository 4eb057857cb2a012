package jaltenix.ff.common.core.exceptions;

/**
 * Checked exception of the Flex common layer.
 */
public class FlexCheckedException extends Exception {

    public FlexCheckedException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
