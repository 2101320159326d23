package uber.prime.exceptions;

import uber.prime.utils.TextUtil;

/**
 * Base of the checked exceptions of the Uber code, with {@link String#format(String, Object...)} style messages.
 */
public class UberException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Initialize an exception without a message.
     */
    public UberException() {
        super();
    }

    /**
     * Initialize an exception with a message.
     *
     * @param message
     *            the message.
     */
    public UberException(final String message) {
        super(message);
    }

    /**
     * Initialize an exception with a message and a cause.
     *
     * @param message
     *            the message.
     * @param cause
     *            the cause.
     */
    public UberException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Initialize an exception with a cause.
     *
     * @param cause
     *            the cause.
     */
    public UberException(final Throwable cause) {
        super(cause);
    }

    /**
     * Initialize an exception with a cause and a formatted message.
     *
     * @param cause
     *            the cause.
     * @param format
     *            the message format.
     * @param args
     *            the format arguments.
     */
    public UberException(final Throwable cause, final String format, final Object... args) {
        // The message is formatted with TextUtil.format, e.g. ("Unable to start the server at %s",
        // url) fills in the URL.
        super(TextUtil.format(format, args), cause);
    }

    /**
     * Create an exception with a formatted message.
     *
     * @param format
     *            the message format.
     * @param args
     *            the format arguments.
     * @return the new exception.
     */
    public static UberException newInstance(final String format, final Object... args) {
        // Returned, not thrown, so callers write throw UberException.newInstance(...); this form
        // takes no cause.
        return new UberException(TextUtil.format(format, args));
    }
}
