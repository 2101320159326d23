package uber.network.server.core.jetty;

import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * {@link ServletContextHandler} used to hook up Jetty internals to the Core.
 */
public class UberServletContextHandler extends ServletContextHandler {
	/**
	 * The options are passed unchanged to Jetty, for example ServletContextHandler.SESSIONS.
	 */
	public UberServletContextHandler(final int options) {
		super(options);
	}
}
