package uber.prime.exceptions;

import uber.prime.utils.TextUtil;

/**
 * Unchecked exception of the Uber code, with {@link String#format(String, Object...)} style messages.
 */
public class UberRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Initialize an exception with a formatted message.
     *
     * @param format
     *            the message format; a message without arguments is kept as is.
     * @param args
     *            the format arguments.
     */
    public UberRuntimeException(final String format, final Object... args) {
        // Formatted through TextUtil.format in the String.format style, so a literal percent sign
        // in a message with arguments is written %%.
        super(TextUtil.format(format, args));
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
    public UberRuntimeException(final Throwable cause, final String format, final Object... args) {
        // The cause is kept for getCause() and is printed with the stack trace.
        super(TextUtil.format(format, args), cause);
    }
}
