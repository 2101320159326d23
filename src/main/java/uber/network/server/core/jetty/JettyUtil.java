package uber.network.server.core.jetty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;

import uber.core.configuration.KnowtalEnvironment;
import uber.core.utils.PortNumberManagerUtil;
import uber.network.server.core.utils.ServletUtil;
import uber.prime.logger.LoggerFacade;
import uber.prime.platform.types.ApplicationIds2;
import uber.prime.utils.NetworkUtil;
import uber.prime.utils.SystemUtil;
import uber.prime.utils.TextUtil;
import uber.prime.utils.UrlUtil;
import uber.prime.utils.ValidateUtils;

/**
 * Helpers for creating, configuring and shutting down the CXF Jetty servers and engines.
 */
public final class JettyUtil {
	public static final String JETTY_CLASS = "org.eclipse.jetty";

	/**
	 * Registers TLS parameters for a port only when no engine exists there yet; an existing engine
	 * keeps its own TLS settings and this call does nothing.
	 */
	public static void configureJettyForTls(final TLSServerParameters tlsParams, final int port) throws JettyUtilException {
		final JettyHTTPServerEngineFactory factory = newFactory();

		// If a server at this port has not been configured
		if (factory.retrieveJettyHTTPServerEngine(port) == null) {
			try {
				// Set our parameters on the factory
				factory.setTLSServerParametersForPort(port, tlsParams);
			}
			catch (final GeneralSecurityException | IOException e) {
				// Security and I/O failures while applying the parameters are both wrapped so
				// callers handle one exception type.
				throw new JettyUtilException(e, "Unable to configure Jetty for TLS on port %d", port);
			}
		}
	}

	public static Server createServer() {
		return new UberJettyServer();
	}

	/**
	 * On a development box, or the "stork" application in development, the server gets a thread
	 * pool with descriptive names; elsewhere Jetty's default pool is used.
	 */
	public static Server createServer(final int port) {
		// If we are on a Dev box....
		if (NetworkUtil.isMartyBox() || (ApplicationIds2.isApplication("stork") && KnowtalEnvironment.isDevelopment())) {
			// then create a Server object with a Jetty ThreadPool that can have descriptive names
			return createServer(port, "Default Thread Root Name");
		}

		return new UberJettyServer(port);
	}

	public static Server createServer(final int port, final String threadRootName) {
		return new UberJettyServer(port, threadRootName);
	}

	public static JettyHTTPServerEngine createServerEngine(final URL url) throws JettyUtilException {
		return createServerEngine(url, /*=bindAll*/false);
	}

	public static JettyHTTPServerEngine createServerEngine(final URL url, final boolean bindAll) throws JettyUtilException {
		return createServerEngine(url, bindAll, "");
	}

	/**
	 *
	 * @param url
	 *            The address of the http or https server.
	 * @param bindAll
	 *            true or false; indicates whether the engine binds to all interfaces instead of the url's host.
	 * @param threadRootName
	 *            root name for the engine's threads in development; empty keeps the default thread pool.
	 * @return the created engine.
	 * @throws uber.network.server.core.jetty.JettyUtilException if the engine cannot be created.
	 */
	public static JettyHTTPServerEngine createServerEngine(final URL url, final boolean bindAll, final String threadRootName)
	    throws JettyUtilException {
		JettyHTTPServerEngine engine = null;

		// With bindAll the engine is created from port and protocol only, so it listens on every
		// interface; otherwise it binds to the url's host.
		if (bindAll) {
			try {
				engine = newFactory().createJettyHTTPServerEngine(url.getPort(), url.getProtocol());
			}
			catch (final Exception e) {
				throw new JettyUtilException(e, "Unable to create Jetty Server on %s", url);
			}
		}
		else {
			try {
				engine = newFactory().createJettyHTTPServerEngine(url.getHost(), url.getPort(), url.getProtocol());
			}
			catch (final Exception e) {
				throw new JettyUtilException(e, "Unable to create Jetty Server on " + url);
			}
		}

		// allow a restart on existing port numbers while old threads are still winding down.
		engine.setReuseAddress(true);

		// The custom thread pool is applied only in development and only for a non-empty root
		// name; an empty name keeps the engine's default pool.
		if (KnowtalEnvironment.isDevelopment() && !threadRootName.isEmpty()) {
			engine.setThreadPool(new ServletUtil.UberQueuedThreadPool(threadRootName));
		}

		return engine;
	}

	public static JettyHTTPServerEngine getJettyEngine(final int port) {
		return newFactory().retrieveJettyHTTPServerEngine(port);
	}

	public static JettyHTTPServerEngineFactory newFactory() {
		return new UberJettyHTTPServerEngineFactory();
	}

	public static void shutdownJetty(final org.apache.cxf.endpoint.Server server) throws JettyUtilException {
		ValidateUtils.notNull(server, "The server cannot be null");

		// The address is read before stop and destroy so the Jetty engine and port registration
		// can still be found afterwards.
		final URL url = UrlUtil.newInstance(server.getDestination().getAddress().getAddress().getValue());

		server.stop();
		server.destroy();
		shutdownJetty(url);
	}

	public static void shutdownJetty(final Server server) throws JettyUtilException {
		try {
			// Running child handlers are stopped before the server itself, so no handler is still
			// running when the server stops.
			for (final Handler handler : server.getChildHandlers()) {
				if (handler.isRunning()) {
					handler.stop();
				}
			}

			server.stop();

			server.destroy();
		}
		catch (final Exception e) {
			throw new JettyUtilException(e);
		}

	}

	public static void shutdownJetty(final String url) throws JettyUtilException {
		ValidateUtils.notNull(url);

		// stop and destroy it's Jetty or Jetty like HttpServer.
		shutdownJetty(UrlUtil.newInstance(url));
	}

	/**
	 * Shuts down the Jetty engine on the url's port and informs PortNumberManagerUtil so the port number can be re-used.
	 *
	 * @param url
	 *            to shutdown with!
	 * @throws uber.network.server.core.jetty.JettyUtilException if a Jetty related issue happens.
	 */
	public static void shutdownJetty(final URL url) throws JettyUtilException {
		// With no engine on the url's port there is nothing to stop, but the port is still
		// unregistered so it can be handed out again.
		ValidateUtils.notNull(url);

		final JettyHTTPServerEngine engine = getJettyEngine(url.getPort());
		if (engine == null) {
			PortNumberManagerUtil.unregister(url);
			return;
		}

		// Jetty prints stack traces on stderr during shutdown.
		// We don't want them so we capture stderr for the duration.
		final PrintStream originalStderr = SystemUtil.getStderr();
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final PrintStream ps = new PrintStream(baos);
		// Stderr is redirected for the whole shutdown and restored in finally, so it is put back
		// even when shutdown throws.
		SystemUtil.setStderr(ps);
		try {

			final Server server = engine.getServer();

			if (server != null) {
				shutdownJetty(server);
			}

			// The engine is shut down after its server, whether or not the engine had a server.
			engine.shutdown();
		}
		catch (final Exception e) {
			// an InterruptedException, bare or wrapped by shutdownJetty(Server), is ignored;
			// anything else is rethrown
			if (!(e instanceof InterruptedException) && !(e.getCause() instanceof InterruptedException)) {
				// An interrupt during shutdown counts as completion and falls through to the error
				// processing and port unregistration below.
				throw new JettyUtilException(e);
			}
		}
		finally {
			SystemUtil.setStderr(originalStderr);

		}

		// process errors that happened throughout the shutdown endevor
		final String errorMessage = TextUtil.newString(baos.toByteArray());
		// Captured text that starts with an InterruptedException is dropped like the interrupt
		// itself; text from UberJettyServer is logged at debug, anything else as an error.
		if (!errorMessage.isEmpty() && !errorMessage.startsWith("java.lang.InterruptedException")) {
			if (errorMessage.startsWith("UberJettyServer( ")) {
				// rewrite Jetty's logged message line by line
				final String[] lines = errorMessage.split("\n");
				for (final String line : lines) {
					LoggerFacade.debugf("    %s", line);
				}
			}
			else {
				LoggerFacade.errorf("%s", errorMessage);
			}
		}

		// Reached only when shutdown succeeded or was interrupted; a rethrown failure leaves the
		// port registered.
		PortNumberManagerUtil.unregister(url);
	}

	private JettyUtil() {
	}

	public static class UberJettyHTTPServerEngineFactory extends JettyHTTPServerEngineFactory {
		UberJettyHTTPServerEngineFactory() {
		}

		/**
		 * Synchronized so concurrent callers cannot create engines in this factory at the same
		 * time.
		 */
		@Override
		public synchronized JettyHTTPServerEngine createJettyHTTPServerEngine(final String host, final int port, final String protocol, final String id) throws GeneralSecurityException, IOException {
			return super.createJettyHTTPServerEngine(host, port, protocol, id);
		}
	}
}
