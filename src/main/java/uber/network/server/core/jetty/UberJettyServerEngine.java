/*
 * Adapts a CXF JettyHTTPServerEngine to the UberManagedResource base, so that shutting the
 * resource down first logs what the engine is serving and then shuts the engine down. The
 * constructor registers the resource under a fixed name and the given URL, and shutdownResource is
 * the only method that uses the engine afterwards.
 */
package uber.network.server.core.jetty;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;

import uber.network.server.core.utils.UberWebAppContext;
import uber.prime.utils.CollectionUtil;
import uber.prime.utils.ValidateUtils;

/**
 * Managed resource wrapping a Cxf Jetty server engine.
 *
 */
public final class UberJettyServerEngine extends UberManagedResource {

    /**
     * The wrapped engine is fixed at construction; shutdownResource reads its handlers and then
     * shuts it down.
     */
    private final JettyHTTPServerEngine serverEngine;

    /**
     * @param url               The resource URL.
     * @param jettyServerEngine The jetty server engine.
     */
    public UberJettyServerEngine(final URL url, final JettyHTTPServerEngine jettyServerEngine) {

        // The class, the fixed name "uber-jetty-server-engine" and the URL go to the base
        // resource; the engine is only checked and stored.
        super(UberJettyServerEngine.class, "uber-jetty-server-engine", url);

        this.serverEngine = ValidateUtils.notNull(jettyServerEngine);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdownResource() {

        infof("Shutdown Server Engine %s", this.serverEngine);
        infof("    Server: %s", this.serverEngine.getServer());

        // Unlike the server's doStop, this dump logs at info level, so it appears without debug
        // logging.
        if (this.serverEngine.getHandlers() != null) {

            try {

                for (Handler handler : this.serverEngine.getHandlers()) {

                    infof("        handler: %s", handler);

                    if (handler instanceof ContextHandlerCollection) {

                        ContextHandlerCollection handlerCollection = (ContextHandlerCollection) handler;

                        for (Handler childHandler : handlerCollection.getHandlers()) {

                            infof("            handler2: %s", childHandler);

                            // The cast is unconditional: a child of another type throws
                            // ClassCastException, which the catch below logs, ending the dump for
                            // the remaining handlers.
                            UberWebAppContext webAppContext = (UberWebAppContext) childHandler;

                            infof("                 Context Path   : %s", webAppContext.getContextPath());
                            infof("                 Class Path     : %s", webAppContext.getClassPath());
                            infof("                 Beans          : %s", webAppContext.getBeans());
                            infof("                 Resource Base  : %s", webAppContext.getResourceBase());
                            infof("                 State          : %s", webAppContext.getState());
                            infof("                 Child Handlers : %s", Arrays.toString(webAppContext.getChildHandlers()));
                            infof("                 Servlet Context: %s", webAppContext.getServletContext());
                            infof("                 Servlet Handler: %s", webAppContext.getServletHandler());

                            Set<String> servletNames = CollectionUtil.newSet("servletNames", String.class);

                            for (ServletHolder servletHolder : webAppContext.getServletHandler().getServlets()) {

                                infof("                     Servlet Holder: %s", servletHolder);
                                infof("                         Servlet: %s", servletHolder.getServlet());
                            }

                            infof("    Servlet Names   : %s", servletNames);

                            List<ServletMapping>    mappings        = CollectionUtil.newArrayList("mappings");

                            for (ServletMapping mapping : webAppContext.getServletHandler().getServletMappings()) {

                                if (!servletNames.contains(mapping.getServletName())) {
                                    mappings.add(mapping);
                                }
                            }

                            infof("    Mappings        : %s", mappings);
                        }
                    }
                }
            }
            catch (Exception e) {
                // Swallowing the failure keeps the engine shutdown below reachable.
                errorf(e, "Failed to fetch server info");
            }
        }
        else {
            infof("    Engine has no handlers.");
        }

        // Runs whether or not the dump above succeeded, and only after it, so the logged handler
        // states are those from before shutdown.
        this.serverEngine.shutdown();
    }
}
