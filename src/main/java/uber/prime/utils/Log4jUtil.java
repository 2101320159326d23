package uber.prime.utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Helpers on the log4j2 configuration.
 */
public final class Log4jUtil {

    private Log4jUtil() {
    }

    /**
     * @param name
     *            an appender name.
     * @return the appender of that name in the current log4j2 configuration, or null if there is
     *         none.
     */
    public static Appender getAppender(final String name) {
        // The cast requires log4j-core as the log4j2 implementation; another implementation throws
        // ClassCastException here.
        final LoggerContext context = (LoggerContext) LogManager.getContext(false);
        return context.getConfiguration().getAppender(name);
    }
}
