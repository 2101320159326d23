package uber.prime.reflection;

/**
 * Unchecked exception wrapping the failure of a call made on behalf of a caller, such as a proxied call.
 */
public class UberDelegatorException extends RuntimeException {
    /**
     * Fixed so serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;
}
