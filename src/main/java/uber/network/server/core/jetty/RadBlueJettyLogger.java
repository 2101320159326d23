/*
 * Adapts Jetty's Logger interface onto one ModernLogger obtained for the Jetty package. Jetty's
 * "{}" placeholders are filled in by the local format method. The finished text is then always
 * passed as the single "%s" argument, so percent signs inside Jetty messages are never read as
 * format codes.
 */
package uber.network.server.core.jetty;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.jetty.util.log.Logger;

import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;
import uber.prime.types.UberStringBuilder;
import uber.prime.utils.ClassUtil;

/**
 * This provides a method for Jetty to output our logs as we want. Since Jetty imports all logs as this little Logger class, we must allow
 * the level set here to dictate the level all of our loggers can log it's messages at.
 */
public final class RadBlueJettyLogger implements Logger {
	private final ModernLogger logger;

	@ClassUtil.NewInstanceConstructor
	public RadBlueJettyLogger() {
		logger = LoggerFacade.getInstanceByClassName("org.eclipse.jetty", "jetty");
	}

	@Override
	public void debug(final String msg, final long value) {
		// The long is boxed into a one-element array so format can fill exactly one "{}".
		logger.debugf("%s", format(msg, new Object[] { value }));
	}

	@Override
	public void debug(final String msg, final Object... args) {
		logger.debugf("%s", format(msg, args));
	}

	@Override
	public void debug(final String msg, final Throwable ex) {
		logger.debugf("%s %s", msg, ExceptionUtils.getFullStackTrace(ex));
	}

	@Override
	public void debug(final Throwable ex) {
		logger.debugf("%s", ExceptionUtils.getFullStackTrace(ex));
	}

	@Override
	public Logger getLogger(final String name) {
		// Every requested name gets this same instance, so all Jetty components share one logger
		// and one level.
		return this;
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public void ignore(final Throwable ex) {
		// Ignored exceptions are still logged at info, using getStackTrace rather than
		// getFullStackTrace.
		logger.infof("%s", ExceptionUtils.getStackTrace(ex));
	}

	@Override
	public void info(final String msg, final Object... args) {
		logger.infof("%s", format(msg, args));
	}

	@Override
	public void info(final String msg, final Throwable ex) {
		logger.infof("%s %s", msg, ExceptionUtils.getFullStackTrace(ex));
	}

	@Override
	public void info(final Throwable ex) {
		logger.infof("%s", ExceptionUtils.getFullStackTrace(ex));
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	/**
	 * Does nothing, so the debug level comes only from the ModernLogger's own setting, which
	 * isDebugEnabled reads.
	 */
	@Override
	public void setDebugEnabled(final boolean enabled) {
	}

	@Override
	public void warn(final String msg, final Object... args) {
		logger.warnf("%s", format(msg, args));
	}

	@Override
	public void warn(final String msg, final Throwable ex) {
		logger.warnf("%s %s", msg, ExceptionUtils.getFullStackTrace(ex));
	}

	@Override
	public void warn(final Throwable ex) {
		logger.warnf("%s", ExceptionUtils.getFullStackTrace(ex));
	}

	// replaces each "{}" in the pattern with the next argument
	private String format(final String pattern, final Object[] args) {
		final UberStringBuilder sb = new UberStringBuilder();
		int argsIndex = 0;
		char ch;

		// The index is advanced by hand because a "{" consumes two characters; for example,
		// "a{}b{x" with args [7] gives "a7b{x".
		for (int i = 0; i < pattern.length();) {
			ch = pattern.charAt(i);
			i += 1;
			if (ch == '{') {
				// A "{" as the last character is kept literally.
				if (i >= pattern.length()) {
					sb.append(ch);
					continue;
				}
				ch = pattern.charAt(i);
				i += 1;
				if (ch == '}') {
					if (argsIndex >= args.length) {
						// More placeholders than arguments: "{}{}" with args [1] gives
						// "1{missing}"; surplus arguments are simply never appended.
						sb.append("{missing}");
					}
					else {
						sb.append(args[argsIndex++]);
					}
				}
				else {
					// The character after "{" is copied without being examined again, so "{{}"
					// gives "{{}" and consumes no argument.
					sb.append('{').append(ch);
				}
			}
			else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
