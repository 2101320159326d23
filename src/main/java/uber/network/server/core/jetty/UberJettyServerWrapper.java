/*
 * Wraps a Jetty Server as a managed resource so it can be stopped through the base class's
 * shutdown sequence and can have single servlets removed while it runs. unpublish walks the
 * server's top-level handlers and, inside each ContextHandlerCollection, treats every child as an
 * UberWebAppContext, dropping holders of the requested class together with the mappings that name
 * them. shutdownResource stops the server while sending its standard-error output to debug
 * logging. Failures in either path are logged rather than rethrown.
 */
package uber.network.server.core.jetty;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;

import uber.network.server.core.utils.UberWebAppContext;
import uber.prime.utils.CollectionUtil;
import uber.prime.utils.SystemUtil;
import uber.prime.utils.ValidateUtils;

/**
 * Wrapper for Jetty, which handles the shutdown process and Servlet
 * unregistration.
 */
public final class UberJettyServerWrapper extends UberManagedResource {
	private final Server server;

	/**
	 * Initialize this Jetty wrapper.
	 *
	 * @param url
	 *            the URL.
	 * @param server
	 *            the Jetty server instance.
	 */

	public UberJettyServerWrapper(final URL url, final Server server) {
		// The URL kept by the base class appears in the failure messages below.
		super(UberJettyServerWrapper.class, "uber-jetty-server-wrapper", url);

		this.server = ValidateUtils.notNull(server);
	}

	/**
	 * Get the list of handlers used by this wrapper.
	 *
	 * @return a collection of handlers.
	 */
	public Collection<Handler> getHandlers() {
		// Arrays.asList gives a fixed-size list over the returned array, so add or remove on the
		// result throws UnsupportedOperationException.
		return Arrays.asList(server.getHandlers());
	}

	/**
	 * Unpublish the given Servlet.
	 *
	 * @param servletClass
	 *            the class of the Servlet to be unpublished.
	 *
	 * @return true if successful, false otherwise.
	 */
	public boolean unpublish(final Class<? extends Object> servletClass) {
		infof("Unpublish Servlet %s", servletClass);

		try {
			// Once set, this stays true for the remaining contexts, so a match in any one context
			// makes the whole call succeed.
			boolean success = false;

			for (final Handler handler : server.getHandlers()) {
				debugf("    handler: %s", handler);

				if (handler instanceof ContextHandlerCollection) {
					final ContextHandlerCollection handlerCollection = (ContextHandlerCollection) handler;

					for (final Handler childHandler : handlerCollection.getHandlers()) {
						debugf("        handler2: %s", childHandler);

						// The cast is unchecked; a child of another type throws
						// ClassCastException, which the catch turns into false, while contexts
						// already processed keep their changes.
						final UberWebAppContext webAppContext = (UberWebAppContext) childHandler;

						debugf("            Context Path   : %s", webAppContext.getContextPath());
						debugf("            Class Path     : %s", webAppContext.getClassPath());
						debugf("            Beans          : %s", webAppContext.getBeans());
						debugf("            Resource Base  : %s", webAppContext.getResourceBase());
						debugf("            State          : %s", webAppContext.getState());
						debugf("            Child Handlers : %s", Arrays.toString(webAppContext.getChildHandlers()));
						debugf("            Servlet Context: %s", webAppContext.getServletContext());
						debugf("            Servlet Handler: %s", webAppContext.getServletHandler());

						final List<ServletHolder> servletsToKeep = CollectionUtil.newArrayList("servletsToKeep");
						final Set<String> servletsToDelete = CollectionUtil.newSet("servletsToDelete", String.class);

						for (final ServletHolder servletHolder : webAppContext.getServletHandler().getServlets()) {
							debugf("                Servlet Holder: %s", servletHolder);
							debugf("                    Servlet: %s", servletHolder.getServlet());

							// Matching is exact class equality on the held class, so holders of a
							// subclass of servletClass are kept.
							if (servletClass.equals(servletHolder.getHeldClass())) {
								servletsToDelete.add(servletHolder.getName());
								success = true;
							} else {
								servletsToKeep.add(servletHolder);
							}
						}

						debugf("            Servlet To Delete: %s", servletsToDelete);
						debugf("            Servlets To Keep:");
						servletsToKeep.forEach(servlet -> debugf("                %s", servlet));

						final List<ServletMapping> mappings = CollectionUtil.newArrayList("mappings");

						// Mappings are filtered by servlet name: with holders A (matching) and B
						// and mappings /a→A and /b→B, only /b→B survives.
						for (final ServletMapping mapping : webAppContext.getServletHandler().getServletMappings()) {
							if (!servletsToDelete.contains(mapping.getServletName())) {
								mappings.add(mapping);
							}
						}

						debugf("            Mappings        : %s", mappings);
						// Both arrays are replaced even when nothing matched in this context,
						// which reinstalls the same holders and mappings.
						webAppContext.getServletHandler().setServletMappings(mappings.toArray(new ServletMapping[0]));
						webAppContext.getServletHandler().setServlets(servletsToKeep.toArray(new ServletHolder[0]));
					}
				}
			}

			// This stays false when no context held the class, including a server with no
			// ContextHandlerCollection at its top level.
			if (success) {
				return true;
			}

			errorf("We failed to unpublish servlet %s [url=%s]", servletClass, getUrl());
			return false;
		}
		catch (final Exception e) {
			errorf(e, "We failed to unpublish servlet %s [url=%s]", servletClass, getUrl());
			return false;
		}
	}

	/**
	 * Takes care of the shutdown operation by stopping the Jetty server.
	 */
	@Override
	protected void shutdownResource() {
		// Any exception from stopping is caught here, so the base class shutdown still goes on to
		// unregister the URL and mark the resource shut down.
		try {
			// Prevent Jetty from polluting our output...
			SystemUtil.captureStderr(server::stop, message -> debugf("   %s", message));
		}
		catch (final Exception e) {
			errorf(e, "Unable to shutdown servlet: %s", this);
		}
	}
}
