package uber.network.server.core.utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Customize {@link WebAppContext} for logging purposes.
 *
 */
public final class UberWebAppContext extends WebAppContext {
    /**
     * For assigning serial numbers to {@link UberWebAppContext} instances.
     */
    private static final AtomicLong NEXT_SERIAL_NUMBER = new AtomicLong();
    /**
     * The serial number for *this* {@link UberWebAppContext} instance.
     */
    private final long serialNumber = NEXT_SERIAL_NUMBER.incrementAndGet();
    /**
     * For logging {@link Servlet}s used.
     */
    private final UberServletHistory servletHistory = new UberServletHistory(10);
    /**
     * The {@link URL} of the WAR file.
     */
    private final URL url;

    /**
     * Create an instance.
     *
     * @param url
     *        A {@link URL} of the WAR file.
     */
    public UberWebAppContext(final URL url) {
        // Stored only for getUrl and toString; nothing in this class reads the WAR from it.
        this.url = url;
    }

    /**
     * @param servlet
     * @param pathSpec
     * @return
     * @see org.eclipse.jetty.servlet.ServletContextHandler#addServlet(java.lang.Class, java.lang.String)
     */
    @Override
    public ServletHolder addServlet(final Class<? extends Servlet> servlet, final String pathSpec) {
        // Delegates unchanged; the addServlet overloads exist only as override points.
        return super.addServlet(servlet, pathSpec);
    }

    /**
     * @param servlet
     * @param pathSpec
     * @see org.eclipse.jetty.servlet.ServletContextHandler#addServlet(org.eclipse.jetty.servlet.ServletHolder,
     *      java.lang.String)
     */
    @Override
    public void addServlet(final ServletHolder servlet, final String pathSpec) {
        super.addServlet(servlet, pathSpec);
    }

    /**
     * @param className
     * @param pathSpec
     * @return
     * @see org.eclipse.jetty.servlet.ServletContextHandler#addServlet(java.lang.String, java.lang.String)
     */
    @Override
    public ServletHolder addServlet(final String className, final String pathSpec) {
        return super.addServlet(className, pathSpec);
    }

    /**
     * @param path
     * @param resource
     * @return
     * @see org.eclipse.jetty.server.handler.ContextHandler#checkAlias(java.lang.String,
     *      org.eclipse.jetty.util.resource.Resource)
     */
    @Override
    public boolean checkAlias(final String path, final Resource resource) {
        return super.checkAlias(path, resource);
    }

    /**
     * @param target
     * @param baseRequest
     * @param request
     * @param response
     * @throws IOException
     * @throws ServletException
     * @see org.eclipse.jetty.servlet.ServletContextHandler#doHandle(java.lang.String,
     *      org.eclipse.jetty.server.Request, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doHandle(final String target,
                         final Request baseRequest,
                         final HttpServletRequest request,
                         final HttpServletResponse response)
                         throws IOException, ServletException {
        // The history record is created before the request is handled, so it captures the request
        // as it arrived.
        final UberHttpServletHistoryRecord record = this.servletHistory.add(request);
        // The response is only filled in by this call, which is why the record is updated
        // afterwards.
        super.doHandle(target, baseRequest, request, response);
        // Reached only when super.doHandle returns normally. If it throws, the record keeps only
        // the request data.
        record.update(response);
    }

    /**
     * @param target
     * @param baseRequest
     * @param request
     * @param response
     * @throws IOException
     * @throws ServletException
     * @see org.eclipse.jetty.servlet.ServletContextHandler#doScope(java.lang.String,
     *      org.eclipse.jetty.server.Request, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doScope(final String target,
                        final Request baseRequest,
                        final HttpServletRequest request,
                        final HttpServletResponse response)
                        throws IOException, ServletException {
        // Delegates unchanged; only doHandle records servlet history.
        super.doScope(target, baseRequest, request, response);
    }

    /**
     * @return
     * @see org.eclipse.jetty.server.handler.ContextHandler#getContextPath()
     */
    @Override
    public String getContextPath() {
        return super.getContextPath();
    }

    /**
     * @return
     * @see org.eclipse.jetty.server.handler.ContextHandler#getContextPathEncoded()
     */
    @Override
    public String getContextPathEncoded() {
        return super.getContextPathEncoded();
    }

    /**
     * @param uriInContext
     * @return
     * @throws MalformedURLException
     * @see org.eclipse.jetty.webapp.WebAppContext#getResource(java.lang.String)
     */
    @Override
    public Resource getResource(final String uriInContext) throws MalformedURLException {
        return super.getResource(uriInContext);
    }

    /**
     * @return the servletHistory
     */
    public UberServletHistory getServletHistory() {
        return servletHistory;
    }

    /**
     * @return the {@link URL} of the WAR file.
     */
    public URL getUrl() {
        return url;
    }

    /**
     * @param request
     * @param runnable
     * @see org.eclipse.jetty.server.handler.ContextHandler#handle(org.eclipse.jetty.server.Request, java.lang.Runnable)
     */
    @Override
    public void handle(final Request request, final Runnable runnable) {
        super.handle(request,  runnable);
    }

    /**
     * @param contextPath
     * @see org.eclipse.jetty.webapp.WebAppContext#setContextPath(java.lang.String)
     */
    @Override
    public void setContextPath(final String contextPath) {
        super.setContextPath(contextPath);
    }

    /**
     * @param sessionHandler
     * @see org.eclipse.jetty.servlet.ServletContextHandler#setSessionHandler(org.eclipse.jetty.server.session.SessionHandler)
     */
    @Override
    public void setSessionHandler(final SessionHandler sessionHandler) {
        super.setSessionHandler(sessionHandler);
    }

    /**
     * @return a string representation of this instance.
     */
    @Override
    public String toString() {
        // Example output: "UberWebAppContext( #1, url=..., context=/app, displayName=... )". The
        // context path and display name are read live, so they can change after start.
        return new StringBuilder().append(this.getClass().getSimpleName())
                                  .append("( ")
                                  .append('#')
                                  .append(this.serialNumber)
                                  .append(", ")
                                  .append("url")
                                  .append('=')
                                  .append(this.url)
                                  .append(", ")
                                  .append("context")
                                  .append('=')
                                  .append(getContextPath())
                                  .append(", ")
                                  .append("displayName")
                                  .append('=')
                                  .append(getDisplayName())
                                  .append(" )").toString();
    }

    /**
     * @throws Exception
     * @see org.eclipse.jetty.webapp.WebAppContext#doStart()
     */
    @Override
    protected void doStart() throws Exception {
        // Delegates unchanged; this override and the two start hooks below exist only as override
        // points in the startup sequence.
        super.doStart();
    }

    /**
     * @throws Exception
     * @see org.eclipse.jetty.webapp.WebAppContext#startContext()
     */
    @Override
    protected void startContext() throws Exception {
        super.startContext();
    }

    /**
     * @throws Exception
     * @see org.eclipse.jetty.webapp.WebAppContext#startWebapp()
     */
    @Override
    protected void startWebapp() throws Exception {
        super.startWebapp();
    }
}
