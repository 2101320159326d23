package uber.network.server.core.jetty;

import java.net.URL;

import org.apache.cxf.endpoint.Server;

import uber.prime.logger.LoggerFacade;
import uber.prime.utils.ValidateUtils;

/**
 * An object that wraps a CXF Server instance and shuts it down, along with its Jetty engine, as a managed resource.
 */
public final class UberCxfServer extends UberManagedResource {

	private final Server server;
	/**
	 * Volatile so a shutdown finished on one thread is seen by others and the resource is not
	 * stopped twice.
	 */
	private volatile boolean shutdown;

	public UberCxfServer(final URL url, final Server server) {
		super(UberCxfServer.class, "uber-cxf-server", url);
		this.server = ValidateUtils.notNull(server);
		shutdown = false;
	}

	@Override
	public void shutdown() {
		super.shutdown();
	}

	@Override
	public void shutdownResource() {
		// The flag is set only after the Jetty shutdown succeeds, so a failed shutdown can be
		// retried by a later call.
		if (!shutdown) {
			server.stop();
			try {
				JettyUtil.shutdownJetty(getUrl());
				setUnregistered(true);

				shutdown = true;
			}
			catch (final JettyUtilException e) {
				LoggerFacade.errorf(e, "Error shutting down JETTY server %s", getUrl());
			}
		}
	}

}
