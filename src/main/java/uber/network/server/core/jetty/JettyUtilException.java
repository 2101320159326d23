/*
 * Wraps failures from Jetty setup and shutdown in an UberException; the constructors forward a
 * cause, a message, or a cause with a format pattern and arguments unchanged to the superclass.
 */
package uber.network.server.core.jetty;

import uber.prime.exceptions.UberException;

public final class JettyUtilException extends UberException {

	private static final long serialVersionUID = 1L;

	public JettyUtilException(final Exception e) {
		super(e);
	}

	public JettyUtilException(final String message) {
		super(message);
	}

	public JettyUtilException(final Throwable cause, final String msg, final int arg) {
		super(cause, msg, arg);
	}

	public JettyUtilException(final Throwable cause, final String msg, final Object... args) {
		super(cause, msg, args);
	}
}
