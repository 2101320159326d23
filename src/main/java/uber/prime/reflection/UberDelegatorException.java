package uber.prime.reflection;

/**
 * Unchecked exception wrapping the failure of a call made on behalf of a caller, such as a proxied call.
 */
public class UberDelegatorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Initialize with the failure of the delegated call.
     *
     * @param cause
     *            the failure.
     */
    public UberDelegatorException(final Throwable cause) {
        super(cause);
    }
}
