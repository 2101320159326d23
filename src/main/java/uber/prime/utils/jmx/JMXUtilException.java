package uber.prime.utils.jmx;

/**
 * A bean could not be published or withdrawn.
 */
public class JMXUtilException extends Exception {
    /**
     * This is a fixed version, and the class adds no state of its own to serialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            the message.
     * @param cause
     *            the failure.
     */
    public JMXUtilException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
