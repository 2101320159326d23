package uber.network.server.core.jetty;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SessionIdManager;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.component.AttributeContainerMap;
import org.eclipse.jetty.util.component.Container;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.thread.ThreadPool;

import uber.network.server.core.utils.ServletUtil;
import uber.network.server.core.utils.UberWebAppContext;
import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;
import uber.prime.utils.CollectionUtil;
import uber.prime.utils.HashUtil;
import uber.prime.utils.NetworkUtil;
import uber.prime.utils.TextUtil;

public final class UberJettyServer extends Server implements Comparable<UberJettyServer> {

    /**
     * Shared by every constructor through incrementAndGet, so the first server built gets 1 and
     * each later one the next value, even when servers are built on several threads at once; after
     * Integer.MAX_VALUE instances it would wrap to negative values.
     */
    private static final AtomicInteger NEXT_SERIAL_NUMBER = new AtomicInteger(0);

    /**
     * @param server    The server.
     *
     * @return          The URL.
     */
    public static String toURL(final Server server) {

        // Stays null unless a NetworkConnector is found; a server with only non-network connectors
        // gets null back, not a URL.
        NetworkConnector connector  = null;
        // Taken once from the whole handler tree, independent of which connector is chosen, and
        // supplies both the virtual host and the context path.
        ContextHandler   context    = server.getChildHandlerByClass(ContextHandler.class);

        // Only the first NetworkConnector in connector order counts, so with both a plain and a
        // TLS connector the URL reflects whichever was added first.
        for (Connector c : server.getConnectors()) {

            if (c instanceof NetworkConnector) {

                connector = (NetworkConnector) c;
                break;
            }
        }

        if (connector == null) {
            return null;
        }

        try {
            // If this or any later lookup throws, the catch below turns the failure into a null
            // result.
            String  protocol    = connector.getDefaultConnectionFactory().getProtocol();
            String  scheme      = "http";

            // The scheme becomes https only for a protocol equal to "SSL" or beginning with
            // "SSL-"; any other protocol, such as HTTP/1.1, keeps http.
            if (protocol.startsWith("SSL-") || "SSL".equals(protocol)) {
                scheme = "https";
            }

            String host = connector.getHost();
            // A configured virtual host takes precedence over the connector's bind host, and only
            // the first entry of the array is used.
            if (context != null && context.getVirtualHosts() != null && context.getVirtualHosts().length > 0) {
                host = context.getVirtualHosts()[0];
            }

            // With no bind host and no virtual host the machine's name is used, so a connector
            // listening on every interface still yields a usable host.
            if (host == null) {
                host = NetworkUtil.getHostName();
            }

            // Without a ContextHandler, or with a null context path, the URL ends in "/".
            String path = context == null ? null : context.getContextPath();
            if (path == null) {
                path = "/";
            }

            // Only -1 takes this branch, and it returns a marker string rather than null, so
            // callers must tell the three outcomes apart: null, this marker, or a real URL. The
            // host lookup above has already run by this point.
            if (connector.getLocalPort() == -1) {
                return "<Not Bound Locally>";
            }
            else {
                return TextUtil.format("%s://%s:%d%s", scheme, host, connector.getLocalPort(), path);
            }
        }
        catch (Exception e) {
            // Any exception while reading the connector or context is swallowed here, so toURL
            // never throws once a network connector exists.
            return null;
        }
    }


    /** The serial number :-) */
    private final int serialNumber;

    /** The logger. */
    private final ModernLogger logger;

    /**
     * The port number.
     */
    private final int portNumber;


    /**
     * Leaves connector setup to Jetty's default constructor and records 0 as the port number.
     */
    public UberJettyServer() {

        super();

        // The serial is taken before the logger is built because it forms part of the logger's
        // name, "uber-jetty-server-<serial>".
        this.serialNumber   = NEXT_SERIAL_NUMBER.incrementAndGet();
        this.logger         = LoggerFacade.getInstanceByClassName(UberJettyServer.class, "uber-jetty-server-" + this.serialNumber);

        this.portNumber     = 0;
    }

    /**
     * @param port  The port number.
     */
    public UberJettyServer(int port) {

        // Hands the port to Jetty's port-based constructor, which creates the listening connector;
        // the field below only records the requested value.
        super(port);

        // getPortNumber returns this requested value, not the port actually bound; getBoundUri
        // reads the connector's local port instead.
        this.portNumber     = port;
        this.serialNumber   = NEXT_SERIAL_NUMBER.incrementAndGet();
        this.logger         = LoggerFacade.getInstanceByClassName(UberJettyServer.class, "uber-jetty-server-" + this.serialNumber);
    }

    /**
     * @param port          The port number.
     * @param threadRootName The thread root name.
     */
    public UberJettyServer(int port, final String threadRootName) {

        // The thread pool is built before this object exists, so its name comes only from
        // threadRootName and cannot include the serial number.
        super(new ServletUtil.UberQueuedThreadPool(threadRootName));

        this.portNumber     = port;
        this.serialNumber   = NEXT_SERIAL_NUMBER.incrementAndGet();
        this.logger         = LoggerFacade.getInstanceByClassName(UberJettyServer.class, "uber-jetty-server-" + this.serialNumber);

        // The connector needs this server as its owner, so it can only be created after super and
        // the fields are set; setConnectors then makes it the sole connector.
        ServerConnector connector = new ServerConnector(this);
        connector.setPort(this.portNumber);
        setConnectors(new Connector[] { connector });

        // Registers an AttributeContainerMap as a bean of this server, so it joins the server's
        // bean collection.
        addBean(new AttributeContainerMap());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addBean(final Object o) {
        return super.addBean(o);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addBean(final Object o, final boolean managed) {
        return super.addBean(o, managed);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addConnector(final Connector connector) {
        super.addConnector(connector);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addEventListener(final Container.Listener listener) {
        super.addEventListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addLifeCycleListener(final LifeCycle.Listener listener) {
        super.addLifeCycleListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addManaged(final LifeCycle lifecycle) {
        super.addManaged(lifecycle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearAttributes() {
        super.clearAttributes();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(final UberJettyServer obj) {
        // Orders servers by their URL string; a server whose toURL returns null (no network
        // connector) sorts first. Two unbound servers compare equal here although equals says
        // otherwise.
        return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(getBoundUri(), obj.getBoundUri());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(final Object bean) {
        return super.contains(bean);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String dump() {
        return super.dump();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dump(final Appendable out) throws IOException {
        super.dump(out);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dump(final Appendable out, final String indent) throws IOException {
        super.dump(out, indent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String dumpSelf() {
        return super.dumpSelf();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dumpStdErr() {
        super.dumpStdErr();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {

        // Equality depends only on the serial number, so two instances are equal only if they
        // share a serial; connectors, handlers and state are ignored.
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof UberJettyServer)) {
            return false;
        }

        UberJettyServer uberServer = (UberJettyServer) obj;
        // Matches hashCode, which also reads only the serial, so the two stay consistent when
        // servers are used as keys in hash-based collections.
        return this.serialNumber == uberServer.serialNumber;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getAttribute(final String name) {
        return super.getAttribute(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Enumeration<String> getAttributeNames() {
        return super.getAttributeNames();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T getBean(final Class<T> clazz) {
        return super.getBean(clazz);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Object> getBeans() {
        return super.getBeans();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> Collection<T> getBeans(final Class<T> clazz) {
        return super.getBeans(clazz);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends Handler> T getChildHandlerByClass(final Class<T> byclass) {
        return super.getChildHandlerByClass(byclass);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Handler[] getChildHandlers() {
        return super.getChildHandlers();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Handler[] getChildHandlersByClass(final Class<?> byclass) {
        return super.getChildHandlersByClass(byclass);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Connector[] getConnectors() {
        return super.getConnectors();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> Collection<T> getContainedBeans(final Class<T> clazz) {
        return super.getContainedBeans(clazz);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpField getDateField() {
        return super.getDateField();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ErrorHandler getErrorHandler() {
        return super.getErrorHandler();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Handler getHandler() {
        return super.getHandler();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Handler[] getHandlers() {
        return super.getHandlers();
    }

    /**
     * @return  The port number.
     */
    public int getPortNumber() {
        // Returns 0 for a server built with the no-argument constructor, whatever port it later
        // listens on.
        return this.portNumber;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RequestLog getRequestLog() {
        return super.getRequestLog();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Server getServer() {
        return super.getServer();
    }

    /**
     * @return  The hash code of the underlying Jetty server.
     */
    public int getServerHashCode() {
        // Gives the hash code inherited from Server, which differs from this class's hashCode
        // because that one is derived from the serial number.
        return super.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SessionIdManager getSessionIdManager() {
        return super.getSessionIdManager();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getState() {
        return super.getState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getStopAtShutdown() {
        return super.getStopAtShutdown();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getStopTimeout() {
        return super.getStopTimeout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ThreadPool getThreadPool() {
        return super.getThreadPool();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URI getURI() {
        return super.getURI();
    }

    /**
     * @return  The Bound URI.
     */
    public String getBoundUri() {
        // Recomputed on every call by walking the connectors and handlers, so it follows connector
        // changes and binding but may return null or the unbound marker.
        return UberJettyServer.toURL(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle(final HttpChannel channel) throws IOException, ServletException {
        super.handle(channel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle(final String target, final Request baseRequest, final HttpServletRequest request, final HttpServletResponse response)
            throws IOException, ServletException {

        super.handle(target, baseRequest, request, response);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleAsync(final HttpChannel channel) throws IOException, ServletException {
        super.handleAsync(channel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Combines the constant 17 * 37 = 629 with HashUtil.calculate(serialNumber); since only
        // the serial feeds in, the value stays the same for the whole life of the server.
        int retval = 17;
        retval = 37 * retval;
        retval += HashUtil.calculate(this.serialNumber);
        return retval;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insertHandler(final HandlerWrapper wrapper) {
        super.insertHandler(wrapper);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAuto(final Object bean) {
        return super.isAuto(bean);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDumpAfterStart() {
        return super.isDumpAfterStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDumpBeforeStop() {
        return super.isDumpBeforeStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFailed() {
        return super.isFailed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isManaged(final Object bean) {
        return super.isManaged(bean);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRunning() {
        return super.isRunning();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStarted() {
        return super.isStarted();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStarting() {
        return super.isStarting();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStopped() {
        return super.isStopped();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStopping() {
        return super.isStopping();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUnmanaged(final Object bean) {
        return super.isUnmanaged(bean);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void join() throws InterruptedException {
        super.join();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void manage(final Object bean) {
        super.manage(bean);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAttribute(final String name) {
        super.removeAttribute(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeBean(final Object o) {
        return super.removeBean(o);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeBeans() {
        super.removeBeans();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeConnector(final Connector connector) {
        super.removeConnector(connector);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeEventListener(final Container.Listener listener) {
        super.removeEventListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeLifeCycleListener(final LifeCycle.Listener listener) {
        super.removeLifeCycleListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAttribute(final String name, final Object attribute) {
        super.setAttribute(name, attribute);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBeans(final Collection<Object> beans) {
        super.setBeans(beans);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setConnectors(final Connector[] connectors) {
        super.setConnectors(connectors);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDumpAfterStart(final boolean dumpAfterStart) {
        super.setDumpAfterStart(dumpAfterStart);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDumpBeforeStop(final boolean dumpBeforeStop) {
        super.setDumpBeforeStop(dumpBeforeStop);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setErrorHandler(final ErrorHandler errorHandler) {
        super.setErrorHandler(errorHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHandler(final Handler handler) {
        super.setHandler(handler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRequestLog(final RequestLog requestLog) {
        super.setRequestLog(requestLog);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setServer(final Server server) {
        super.setServer(server);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSessionIdManager(final SessionIdManager sessionIdManager) {
        super.setSessionIdManager(sessionIdManager);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStopAtShutdown(final boolean stop) {
        super.setStopAtShutdown(stop);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStopTimeout(final long stopTimeout) {
        super.setStopTimeout(stopTimeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Calls getBoundUri, so building the string walks the connectors and handlers each time.
        return "UberJettyServer( #" + this.serialNumber + ", state=" + getState() + ", boundUri=" + getBoundUri() + ", server=" + super.toString() + ", portNumber=" + this.portNumber + " )";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unmanage(final Object bean) {
        super.unmanage(bean);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateBean(final Object oldBean, final Object newBean) {
        super.updateBean(oldBean, newBean);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateBean(final Object oldBean, final Object newBean, final boolean managed) {
        super.updateBean(oldBean, newBean, managed);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateBeans(final Object[] oldBeans, final Object[] newBeans) {
        super.updateBeans(oldBeans, newBeans);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doError(final String target, final Request baseRequest, final HttpServletRequest request, final HttpServletResponse response)
            throws IOException, ServletException {

        super.doError(target, baseRequest, request, response);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doShutdown(final List<Future<Void>> futures) throws MultiException {
        super.doShutdown(futures);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doStart() throws Exception {
        // Startup adds nothing of its own; all of it is Jetty's, unlike the stop path below.
        super.doStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doStop() throws Exception {

        // Logs through toString, which calls getBoundUri, so the message shows the bound URL while
        // connectors are still open.
        this.logger.infof("Do Stop of %s", this);

        // All of this inspection runs before super.doStop, so contexts are logged in their
        // pre-stop state.
        if (getHandlers() != null) {

            try {

                // Walks only top-level handlers and one level inside each
                // ContextHandlerCollection; contexts nested deeper, or not under such a
                // collection, are not logged.
                for (Handler handler : getHandlers()) {

                    this.logger.debugf("    handler: %s", handler);

                    if (handler instanceof ContextHandlerCollection) {

                        ContextHandlerCollection handlerCollection = (ContextHandlerCollection) handler;

                        for (Handler childHandler : handlerCollection.getHandlers()) {

                            this.logger.debugf("        handler2: %s", childHandler);

                            // Web app contexts get the fullest dump, including servlet holders and
                            // mappings; UberContextHandler children get the shorter branch below,
                            // and any other child type is logged only by the line above.
                            if (childHandler instanceof UberWebAppContext) {

                                UberWebAppContext webAppContext = (UberWebAppContext) childHandler;

                                this.logger.debugf("            Context Path   : %s", webAppContext.getContextPath());
                                this.logger.debugf("            Class Path     : %s", webAppContext.getClassPath());
                                this.logger.debugf("            Beans          : %s", webAppContext.getBeans());
                                this.logger.debugf("            Resource Base  : %s", webAppContext.getResourceBase());
                                this.logger.debugf("            State          : %s", webAppContext.getState());
                                this.logger.debugf("            Child Handlers : %s", Arrays.toString(webAppContext.getChildHandlers()));
                                this.logger.debugf("            Servlet Context: %s", webAppContext.getServletContext());
                                this.logger.debugf("            Servlet Handler: %s", webAppContext.getServletHandler());

                                // Used below to decide which servlet mappings are listed under
                                // "Mappings".
                                Set<String> servletNames = CollectionUtil.newSet("servletNames", String.class);

                                for (ServletHolder servletHolder : webAppContext.getServletHandler().getServlets()) {
                                    this.logger.debugf("                 Servlet Holder: %s", servletHolder);
                                    this.logger.debugf("                     Servlet: %s", servletHolder.getServlet());
                                }

                                this.logger.debugf("    Servlet Names   : %s", servletNames);

                                // Collects each mapping whose servlet name is not in servletNames,
                                // then writes them one per line at debug level.
                                List<ServletMapping> mappings = CollectionUtil.newArrayList("mappings");

                                for (ServletMapping mapping : webAppContext.getServletHandler().getServletMappings()) {

                                    if (!servletNames.contains(mapping.getServletName())) {
                                        mappings.add(mapping);
                                    }
                                }

                                this.logger.debugf("    Mappings:");

                                mappings.forEach(servletMapping -> this.logger.debugf("            %s", servletMapping));
                            }
                            else if (childHandler instanceof UberContextHandler) {

                                // Logs the same fields as the web app branch except the servlet
                                // handler, holders and mappings.
                                UberContextHandler contextHandler = (UberContextHandler) childHandler;

                                this.logger.debugf("            Context Path   : %s", contextHandler.getContextPath());
                                this.logger.debugf("            Class Path     : %s", contextHandler.getClassPath());
                                this.logger.debugf("            Beans          : %s", contextHandler.getBeans());
                                this.logger.debugf("            Resource Base  : %s", contextHandler.getResourceBase());
                                this.logger.debugf("            State          : %s", contextHandler.getState());
                                this.logger.debugf("            Child Handlers : %s", Arrays.toString(contextHandler.getChildHandlers()));
                                this.logger.debugf("            Servlet Context: %s", contextHandler.getServletContext());
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // A failure while gathering this information is logged and swallowed, so
                // unregistering and Jetty's own stop still run.
                this.logger.errorf(e, "Failed to fetch server info");
            }
        }

        // Runs before super.doStop, so the server is unregistered even if Jetty's stop then
        // throws.
        ServletUtil.unregister(this);

        // Jetty's own stop of connectors, handlers and the thread pool comes last, after logging
        // and unregistering.
        super.doStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void dumpBeans(final Appendable out, final String indent, final Collection<?>... items) throws IOException {
        super.dumpBeans(out, indent, items);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void dumpObjects(final Appendable out, final String indent, final Object... items) throws IOException {
        super.dumpObjects(out, indent, items);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void dumpThis(final Appendable out) throws IOException {
        super.dumpThis(out);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void expandChildren(final List<Handler> list, final Class<?> byClass) {
        super.expandChildren(list, byClass);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void expandHandler(final Handler handler, final List<Handler> list, final Class<?> byClass) {
        super.expandHandler(handler, list, byClass);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected <T> void getContainedBeans(final Class<T> clazz, final Collection<T> beans) {
        super.getContainedBeans(clazz, beans);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleOptions(final Request request, final Response response) throws IOException {
        // Passes OPTIONS handling to Jetty unchanged; no request-path override in this class adds
        // behavior.
        super.handleOptions(request, response);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void start(final LifeCycle l) throws Exception {
        super.start(l);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void stop(final LifeCycle l) throws Exception {
        // Stops child lifecycles exactly as Jetty does; the only extra stop behavior is in doStop
        // above.
        super.stop(l);
    }
}
