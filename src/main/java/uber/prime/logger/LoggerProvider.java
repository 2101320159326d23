package uber.prime.logger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uber.prime.types.JsonContent;
import uber.prime.types.XmlContent;
import uber.prime.utils.TextUtil;

/**
 * Base class giving its subclasses unqualified logging methods. Each line is written to the log4j logger of the class,
 * tagged with the component (and the prefix or serial number of the instance); a provider built on another
 * {@link ModernLogger} writes everything to that logger.
 */
public class LoggerProvider implements ModernLogger {
    /** Shown in place of a password. */
    private static final String PASSWORD_MASK = "********";

    /**
     * Exactly one of delegate and logger is set; tag is null whenever delegate is set.
     */
    private final ModernLogger delegate;
    private final Logger logger;
    private final String tag;

    /**
     * Initialize a provider logging for a component.
     *
     * @param clazz
     *            the class that logs; it names the log4j logger.
     * @param component
     *            the component shown in each line.
     */
    public LoggerProvider(final Class<?> clazz, final String component) {
        // The full class name names the log4j logger, so log4j settings by package apply to it.
        this(clazz.getName(), component);
    }

    /**
     * Initialize a provider logging for a component, with an instance prefix such as {@code "[12]"}.
     *
     * @param clazz
     *            the class that logs; it names the log4j logger.
     * @param component
     *            the component shown in each line.
     * @param prefix
     *            the prefix shown after the component.
     */
    public LoggerProvider(final Class<?> clazz, final String component, final String prefix) {
        // Component and prefix are joined by a space: "client" and "[12]" tag lines "[client [12]]
        // ".
        this(clazz.getName(), component + " " + prefix);
    }

    /**
     * Initialize a provider logging for one numbered instance of a component.
     *
     * @param clazz
     *            the class that logs; it names the log4j logger.
     * @param component
     *            the component shown in each line.
     * @param serial
     *            the serial number of the instance.
     */
    public LoggerProvider(final Class<?> clazz, final String component, final long serial) {
        // Component "pool" with serial 7 tags lines "[pool-7] ".
        this(clazz.getName(), component + "-" + serial);
    }

    /**
     * Initialize a provider that writes all of its output to another logger.
     *
     * @param delegate
     *            the logger receiving the output.
     */
    public LoggerProvider(final ModernLogger delegate) {
        // No tag is added: arguments reach the delegate unformatted and it writes them as it does
        // its own lines.
        this.delegate = delegate;
        this.logger = null;
        this.tag = null;
    }

    /**
     * Initialize a provider on a log4j logger name.
     *
     * @param loggerName
     *            the log4j logger name.
     * @param tag
     *            the tag shown in each line.
     */
    LoggerProvider(final String loggerName, final String tag) {
        this.delegate = null;
        this.logger = LogManager.getLogger(loggerName);
        // The trailing space separates tag and message, e.g. "[servlet-util] Started ...".
        this.tag = "[" + tag + "] ";
    }

    @Override
    public boolean isDebugEnabled() {
        // With a delegate, its level setting decides, not a log4j logger of this class.
        return delegate != null ? delegate.isDebugEnabled() : logger.isDebugEnabled();
    }

    @Override
    public void debugf(final String format, final Object... args) {
        log(Level.DEBUG, null, format, args);
    }

    @Override
    public void infof(final String format, final Object... args) {
        log(Level.INFO, null, format, args);
    }

    @Override
    public void warnf(final String format, final Object... args) {
        log(Level.WARN, null, format, args);
    }

    @Override
    public void warnf(final Throwable throwable, final String format, final Object... args) {
        log(Level.WARN, throwable, format, args);
    }

    @Override
    public void errorf(final String format, final Object... args) {
        log(Level.ERROR, null, format, args);
    }

    @Override
    public void errorf(final Throwable throwable, final String format, final Object... args) {
        log(Level.ERROR, throwable, format, args);
    }

    /**
     * Log a multi-line content at debug level: its first line with {@code format}, the others with {@code continuationFormat}.
     *
     * @param format
     *            the format of the first line, with one {@code %s}.
     * @param content
     *            the content; XML and JSON content is pretty printed.
     * @param continuationFormat
     *            the format of the following lines, with one {@code %s}.
     */
    public void debugfMultiLine(final String format, final Object content, final String continuationFormat) {
        // Checked first so that pretty printing and splitting are skipped when debug is off; the
        // warn and error forms always build the text.
        if ( isDebugEnabled() ) {
            multiLine(Level.DEBUG, format, content, continuationFormat);
        }
    }

    /**
     * Log a multi-line content at warning level: its first line with {@code format}, the others with {@code continuationFormat}.
     *
     * @param format
     *            the format of the first line, with one {@code %s}.
     * @param content
     *            the content; XML and JSON content is pretty printed.
     * @param continuationFormat
     *            the format of the following lines, with one {@code %s}.
     */
    public void warnfMultiLine(final String format, final Object content, final String continuationFormat) {
        multiLine(Level.WARN, format, content, continuationFormat);
    }

    /**
     * Log a multi-line content at error level: its first line with {@code format}, the others with {@code continuationFormat}.
     *
     * @param format
     *            the format of the first line, with one {@code %s}.
     * @param content
     *            the content; XML and JSON content is pretty printed.
     * @param continuationFormat
     *            the format of the following lines, with one {@code %s}.
     */
    public void errorfMultiLine(final String format, final Object content, final String continuationFormat) {
        multiLine(Level.ERROR, format, content, continuationFormat);
    }

    /**
     * Log a message at debug level showing a mask in place of a password.
     *
     * @param format
     *            the message format, with one {@code %s} for the password.
     * @param password
     *            the password, never written.
     */
    public void debugfPassword(final String format, final String password) {
        debugf(format, password == null ? null : PASSWORD_MASK);
    }

    private void multiLine(final Level level, final String format, final Object content, final String continuationFormat) {
        String text;
        if ( content instanceof XmlContent ) {
            text = ((XmlContent) content).prettyPrint();
        }
        else if ( content instanceof JsonContent ) {
            text = ((JsonContent) content).prettyPrint();
        }
        else {
            // Any other object uses toString; null becomes the text "null".
            text = String.valueOf(content);
        }
        // \R matches any line break (\n, \r\n, \r); split drops trailing empty lines, and empty
        // text still gives one empty line.
        String[] lines = text.split("\\R");
        for ( int i = 0; i < lines.length; i++ ) {
            // Each line is its own entry and so carries the tag; the line goes in as an argument,
            // so a % in the content is never read as a format.
            log(level, null, i == 0 ? format : continuationFormat, lines[i]);
        }
    }

    /**
     * Write a line to the delegate, else to the log4j logger, tagged.
     */
    private void log(final Level level, final Throwable throwable, final String format, final Object... args) {
        if ( delegate == null ) {
            // Checked before formatting, so a disabled level costs no TextUtil.format call.
            if ( logger.isEnabled(level) ) {
                // The throwable may be null; the message is then logged without a stack trace.
                logger.log(level, tag + TextUtil.format(format, args), throwable);
            }
        }
        else if ( level == Level.DEBUG ) {
            // Arguments pass unformatted; the delegate formats them.
            delegate.debugf(format, args);
        }
        else if ( level == Level.INFO ) {
            delegate.infof(format, args);
        }
        else if ( level == Level.WARN ) {
            // A null throwable takes the plain form, so the delegate never receives a null
            // throwable.
            if ( throwable == null ) {
                delegate.warnf(format, args);
            }
            else {
                delegate.warnf(throwable, format, args);
            }
        }
        else if ( throwable == null ) {
            delegate.errorf(format, args);
        }
        else {
            delegate.errorf(throwable, format, args);
        }
    }
}
