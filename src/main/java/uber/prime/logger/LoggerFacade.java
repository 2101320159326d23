package uber.prime.logger;

/**
 * Factory of {@link ModernLogger}s and static logging for code that has no logger of its own.
 */
public final class LoggerFacade {
    /** The logger used by the static logging methods. */
    private static final ModernLogger LOGGER = new LoggerProvider(LoggerFacade.class, "logger-facade");

    private LoggerFacade() {
    }

    /**
     * Get a logger named after a class.
     *
     * @param clazz
     *            the class that logs.
     * @return the logger.
     */
    public static ModernLogger getInstanceByClassName(final Class<?> clazz) {
        // The simple name, e.g. ServletUtil, becomes the component; the full class name names the
        // log4j logger.
        return new LoggerProvider(clazz, clazz.getSimpleName());
    }

    /**
     * Get a logger named after a class, for a component.
     *
     * @param clazz
     *            the class that logs.
     * @param component
     *            the component shown in each line.
     * @return the logger.
     */
    public static ModernLogger getInstanceByClassName(final Class<?> clazz, final String component) {
        // The component is the tag of each line, e.g. "servlet-util" gives "[servlet-util] ".
        return new LoggerProvider(clazz, component);
    }

    /**
     * Get a logger named after a class, for one numbered instance of a component.
     *
     * @param clazz
     *            the class that logs.
     * @param component
     *            the component shown in each line.
     * @param serial
     *            the serial number of the instance.
     * @return the logger.
     */
    public static ModernLogger getInstanceByClassName(final Class<?> clazz, final String component, final int serial) {
        // The serial is appended with a dash: component "pool" with serial 3 tags lines "[pool-3]
        // ". The int widens to the long constructor.
        return new LoggerProvider(clazz, component, serial);
    }

    /**
     * Get a logger by its log4j name, for a component.
     *
     * @param loggerName
     *            the log4j logger name.
     * @param component
     *            the component shown in each line.
     * @return the logger.
     */
    public static ModernLogger getInstanceByClassName(final String loggerName, final String component) {
        // The log4j name need not be a class name, so several classes can share one logger.
        return new LoggerProvider(loggerName, component);
    }

    /**
     * Log a debug message.
     *
     * @param format
     *            the message format.
     * @param args
     *            the format arguments.
     */
    public static void debugf(final String format, final Object... args) {
        // All static calls log under LoggerFacade's own logger with the logger-facade tag, so
        // their lines do not name the calling class.
        LOGGER.debugf(format, args);
    }

    /**
     * Log a warning message.
     *
     * @param format
     *            the message format.
     * @param args
     *            the format arguments.
     */
    public static void warnf(final String format, final Object... args) {
        LOGGER.warnf(format, args);
    }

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
    public static void warnf(final Throwable throwable, final String format, final Object... args) {
        // The throwable's stack trace is written after the message.
        LOGGER.warnf(throwable, format, args);
    }

    /**
     * Log an error message.
     *
     * @param format
     *            the message format.
     * @param args
     *            the format arguments.
     */
    public static void errorf(final String format, final Object... args) {
        LOGGER.errorf(format, args);
    }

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
    public static void errorf(final Throwable throwable, final String format, final Object... args) {
        LOGGER.errorf(throwable, format, args);
    }
}
