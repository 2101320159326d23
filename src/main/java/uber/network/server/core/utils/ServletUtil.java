package uber.network.server.core.utils;

import java.net.URL;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.annotation.MultipartConfig;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.session.SessionCache;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.servlet.Source;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import uber.core.utils.PortNumberManagerUtil;
import uber.network.server.core.jetty.JettyUtil;
import uber.network.server.core.webapp.WebAppConfigFile;
import uber.prime.exceptions.UberException;
import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;
import uber.prime.types.UberDuration;
import uber.prime.utils.CollectionUtil;

/**
 * Assembles and starts the Jetty server of a web application described by a {@link WebAppConfigFile} (the model of a
 * web.xml), and unregisters its URL when the server stops.
 */
public final class ServletUtil {
    /**
     * Eviction policy of the session caches: sessions live only in the cache, so they are never evicted from it.
     */
    public static final int DEFAULT_SESSION_EVICTION_TIMEOUT = SessionCache.NEVER_EVICT;

    private static final ModernLogger LOGGER = LoggerFacade.getInstanceByClassName(ServletUtil.class, "servlet-util");

    /**
     * The URL each running server was registered under.
     */
    private static final Map<Server, URL> SERVERS = CollectionUtil.newConcurrentMap("servers", Server.class);

    private ServletUtil() {
    }

    /**
     * Creates and starts a server for a web application at the URL's port and path. The servlets, their mappings,
     * the filters with their init parameters, the filter mapping, the welcome files, the session timeout (minutes)
     * and the security constraint come from the web-app model; static files come from the resource base. A servlet
     * class with {@link MultipartConfig} accepts multipart requests, and one with {@link UberServletConfiguration}
     * has its factory configure the server. Each request is written to the {@link NCSARequestLog}.
     *
     * @param url
     *            the address of the web application, e.g. {@code http://localhost:8080/app}; port 0 takes a free port.
     * @param webApp
     *            the web-app model, read from a web.xml through {@code JAXBUtil}.
     * @param resourceBase
     *            the directory of the static files.
     * @param loginService
     *            the users checked by the security constraint, or null when the model has none.
     * @param listener
     *            receives each request of the request log, or null.
     * @return the running server.
     * @throws ServletUtilException
     *             if a servlet or filter class cannot be loaded or the server fails to start.
     */
    public static Server createServer(final URL url,
                                      final WebAppConfigFile webApp,
                                      final String resourceBase,
                                      final LoginService loginService,
                                      final ServletUtilListener listener)
                                      throws ServletUtilException {
        // Port 0 takes a free port; URL.getPort() is -1 when the URL names no port, and that value
        // is passed on as is.
        final Server server = JettyUtil.createServer(url.getPort());
        final UberWebAppContext context = new UberWebAppContext(url);
        final UberServletHandler handler = new UberServletHandler(url);

        // Servlet and filter classes are loaded before anything is registered or started, so a
        // missing class fails here with the URL in the message and leaves nothing to undo.
        try {
            addServlets(server, handler, webApp);
            addFilters(handler, webApp);
        }
        catch (final ReflectiveOperationException e) {
            throw new ServletUtilException(e, "Unable to set up the web application at %s", url);
        }

        context.setContextPath(url.getPath().isEmpty() ? "/" : url.getPath());
        context.setResourceBase(resourceBase);
        context.setDisplayName(webApp.getDisplayName());
        // Only the model describes the web application: Jetty's webdefault.xml is not applied.
        context.setDefaultsDescriptor(null);
        // A web application that fails to start fails the server's start, instead of answering 503.
        context.setThrowUnavailableOnStartupException(true);
        // An empty welcome-file-list gives an empty array, so no welcome files are served.
        context.setWelcomeFiles(webApp.getWelcomeFileList().getWelcomeFile().toArray(new String[0]));
        context.setServletHandler(handler);
        context.setErrorHandler(new UberErrorPageErrorHandler());
        context.setGzipHandler(new UberGZipHandler());
        // A timeout of zero or less (or none, -2) means sessions never time out.
        context.setSessionHandler(new UberSessionHandler(UberDuration.newInstance(webApp.getSessionConfig().getSessionTimeout() * 60_000L)));
        // A constraint without URL patterns protects nothing, so no security handler is set and
        // loginService goes unused.
        if (!webApp.getSecurityConstraint().getWebResourceCollection().getUrlPatterns().isEmpty()) {
            context.setSecurityHandler(newSecurityHandler(webApp, loginService));
        }

        // Static files and welcome files; the holder makes it an UberDefaultServlet.
        handler.addServletWithMapping(DefaultServlet.class, "/");

        server.setHandler(new ContextHandlerCollection(context));
        server.addBean(new UberSessionCacheFactory());
        // A null listener gives the request log a null callback; otherwise each logged request is
        // posted to the listener.
        server.setRequestLog(new NCSARequestLog(listener == null ? null : listener::post));

        // Registered before start so that the stop after a failed start finds an entry to
        // unregister.
        PortNumberManagerUtil.register(url.toString());
        SERVERS.put(server, url);
        try {
            server.start();
        }
        catch (final Exception e) {
            // Stopping unregisters the URL again (UberJettyServer.doStop).
            try {
                server.stop();
            }
            catch (final Exception e2) {
                // The stop failure is kept as suppressed, so the start failure stays the reported
                // cause.
                e.addSuppressed(e2);
            }
            throw new ServletUtilException(e, "Unable to start the server at %s", url);
        }

        LOGGER.infof("Started %s for %s", server, url);
        return server;
    }

    /**
     * Frees the URL a server was created for; called when the server stops.
     *
     * @param server
     *            the stopping server.
     */
    public static void unregister(final Server server) {
        // remove makes a repeated call for the same server, or a call for an unknown one, do
        // nothing.
        final URL url = SERVERS.remove(server);
        if (url != null) {
            PortNumberManagerUtil.unregister(url);
            LOGGER.infof("Unregistered %s", url);
        }
    }

    private static void addServlets(final Server server, final UberServletHandler handler, final WebAppConfigFile webApp)
            throws ReflectiveOperationException {
        for (final WebAppConfigFile.Servlet servlet : webApp.getServlets()) {
            // A class that is not a Servlet makes asSubclass throw ClassCastException, which is
            // unchecked and leaves createServer unwrapped.
            final Class<? extends Servlet> servletClass = Class.forName(servlet.getServletClass()).asSubclass(Servlet.class);
            final ServletHolder holder = handler.newServletHolder(Source.EMBEDDED);
            holder.setName(servlet.getServletName());
            holder.setHeldClass(servletClass);
            // load-on-startup becomes the init order: servlets with a non-negative order are
            // initialised when the server starts, lower first.
            holder.setInitOrder(servlet.getLoadOnStartup());
            holder.setAsyncSupported(servlet.isAsyncSupported());
            servlet.getInitParams().forEach(param -> holder.setInitParameter(param.getParamName(), param.getParamValue()));

            final MultipartConfig multipartConfig = servletClass.getAnnotation(MultipartConfig.class);
            if (multipartConfig != null) {
                holder.getRegistration().setMultipartConfig(new UberMultipartConfigElement(multipartConfig));
            }
            final UberServletConfiguration configuration = servletClass.getAnnotation(UberServletConfiguration.class);
            if (configuration != null) {
                // The factory is created through its no-argument constructor; a missing or
                // inaccessible one raises a ReflectiveOperationException, reported as
                // ServletUtilException. It configures the server before start.
                configuration.factory().getDeclaredConstructor().newInstance().configure(server);
            }
            handler.addServlet(holder);
        }

        // Mappings are added after all servlets; each refers to a servlet by its servlet-name.
        for (final WebAppConfigFile.ServletMapping servletMapping : webApp.getServletMappings()) {
            final ServletMapping mapping = new ServletMapping();
            mapping.setServletName(servletMapping.getServletName());
            mapping.setPathSpec(servletMapping.getUrlPattern());
            handler.addServletMapping(mapping);
        }
    }

    private static void addFilters(final UberServletHandler handler, final WebAppConfigFile webApp) throws ClassNotFoundException {
        for (final WebAppConfigFile.Filter filter : webApp.getFilters()) {
            // The filter class is checked to be a Filter before any holder is built.
            final UberFilterDef filterDef = new UberFilterDef(Class.forName(filter.getFilterClass()).asSubclass(Filter.class));
            filter.getInitParams().forEach(param -> filterDef.addInitParam(param.getParamName(), param.getParamValue()));

            final FilterHolder holder = handler.newFilterHolder(Source.EMBEDDED);
            holder.setName(filter.getFilterName());
            holder.setHeldClass(filterDef.getFilterClass());
            holder.setInitParameters(filterDef.getInitParams());
            handler.addFilter(holder);
        }

        // The model holds one filter mapping.
        final WebAppConfigFile.FilterMapping filterMapping = webApp.getFilterMapping();
        // Without URL patterns the filters are registered but mapped to no request.
        if (!filterMapping.getUrlPatterns().isEmpty()) {
            final FilterMapping mapping = new FilterMapping();
            mapping.setFilterName(filterMapping.getFilterName());
            mapping.setPathSpecs(filterMapping.getUrlPatterns().toArray(new String[0]));
            handler.addFilterMapping(mapping);
        }
    }

    /**
     * Builds the handler that requires an authenticated user with one of the model's roles for
     * every URL pattern of its constraint.
     */
    private static UberSecurityHandler newSecurityHandler(final WebAppConfigFile webApp, final LoginService loginService) {
        final WebAppConfigFile.SecurityConstraint securityConstraint = webApp.getSecurityConstraint();
        final Constraint constraint = new Constraint();
        constraint.setName(securityConstraint.getWebResourceCollection().getWebResourceName());
        constraint.setRoles(securityConstraint.getAuthConstraint().getRoleNames().toArray(new String[0]));
        constraint.setAuthenticate(true);

        final UberSecurityHandler securityHandler = new UberSecurityHandler();
        // The web.xml auth method, e.g. BASIC, chooses how the user is asked for credentials.
        securityHandler.setAuthMethod(webApp.getLoginConfig().getAuthMethod());
        securityHandler.setLoginService(loginService);
        for (final String urlPattern : securityConstraint.getWebResourceCollection().getUrlPatterns()) {
            final ConstraintMapping mapping = new ConstraintMapping();
            mapping.setPathSpec(urlPattern);
            mapping.setConstraint(constraint);
            securityHandler.addConstraintMapping(mapping);
        }
        return securityHandler;
    }

    /**
     * Jetty thread pool whose threads are named after a root name.
     */
    public static final class UberQueuedThreadPool extends QueuedThreadPool {
        /**
         * @param threadRootName
         *            the root of the thread names.
         */
        public UberQueuedThreadPool(final String threadRootName) {
            // Thread names of this pool start with the root name.
            setName(threadRootName);
        }
    }

    /**
     * A failure of the servlet utilities.
     */
    public static final class ServletUtilException extends UberException {
        private static final long serialVersionUID = 1L;

        /**
         * @param message
         *            the message.
         */
        public ServletUtilException(final String message) {
            super(message);
        }

        /**
         * @param cause
         *            the cause.
         * @param format
         *            the message format.
         * @param args
         *            the format arguments.
         */
        public ServletUtilException(final Throwable cause, final String format, final Object... args) {
            super(cause, format, args);
        }
    }
}
