package uber.prime.logger;

/**
 * A logger taking {@link String#format(String, Object...)} style messages.
 */
public interface ModernLogger {

    /**
     * Tell whether debug messages are written.
     *
     * @return true if the debug level is enabled.
     */
    boolean isDebugEnabled();

    /**
     * Log a debug message.
     *
     * @param format
     *            the message format.
     * @param args
     *            the format arguments.
     */
    void debugf(final String format, final Object... args);

    /**
     * Log an info message.
     *
     * @param format
     *            the message format.
     * @param args
     *            the format arguments.
     */
    void infof(final String format, final Object... args);

    /**
     * Log a warning message.
     *
     * @param format
     *            the message format.
     * @param args
     *            the format arguments.
     */
    void warnf(final String format, final Object... args);

    /**
     * Log a warning message with the stack trace of a throwable.
     *
     * @param throwable
     *            the throwable to log.
     * @param format
     *            the message format.
     * @param args
     *            the format arguments.
     */
    void warnf(final Throwable throwable, final String format, final Object... args);

    /**
     * Log an error message.
     *
     * @param format
     *            the message format.
     * @param args
     *            the format arguments.
     */
    void errorf(final String format, final Object... args);

    /**
     * Log an error message with the stack trace of a throwable.
     *
     * @param throwable
     *            the throwable to log.
     * @param format
     *            the message format.
     * @param args
     *            the format arguments.
     */
    void errorf(final Throwable throwable, final String format, final Object... args);
}
