package uber.network.server.core.utils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpContent;
import org.eclipse.jetty.server.ResourceService;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.util.resource.Resource;

import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;

/**
 * A Jetty default servlet that logs the resources it serves.
 */
@SuppressWarnings("JavaDoc")
class UberDefaultServlet extends DefaultServlet {
    private final ModernLogger logger = LoggerFacade.getInstanceByClassName(UberDefaultServlet.class, "uber-default-servlet");

    //  ------------------------------------------------------------------------
    //  constructors
    //  ------------------------------------------------------------------------

    /**
     * Only classes in this package may instantiate this servlet.
     */
    UberDefaultServlet() {
        // Each servlet gets its own resource service, and each service has its own serial number.
        super(new UberResourceService());
    }

    //  ------------------------------------------------------------------------
    //  public methods
    //  ------------------------------------------------------------------------

    /**
     * Returns String containing the value of the named initialization parameter,
     * or null if the parameter does not exist.
     *
     * @param name A String specifying the name of the initialization parameter.
     * @return A String containing the value of the initialization parameter.
     */
    @Override
    public String getInitParameter(final String name) {
        return super.getInitParameter(name);
    }

    /**
     * Returns the resource that should be served.  This is called when we
     * receive an HTTP GET request.
     *
     * @param pathInContext the path for the resource we want.
     * @return the resource that was determined to be the best presented.
     */
    @Override
    public Resource getResource(final String pathInContext) {
        logger.debugf("getResource");
        logger.debugf("    pathInContext: %s", pathInContext);

        Resource result = super.getResource(pathInContext);
        logger.debugf("    result       : %s", result);

        return result;
    }

    /**
     * Returns the welcome file, if there is one, for the given file in the given
     * context.  This is called when the client is supposed to see information
     * on what files can be seen from here.
     *
     * @param pathInContext the file for which you want the welcome file.
     * @return the welcomeFile for this request.
     */
    @Override
    public String getWelcomeFile(final String pathInContext) {
        return super.getWelcomeFile(pathInContext);
    }

    /**
     * Called by the servlet container to indicate to a servlet that the servlet
     * is being placed into service.
     *
     * @throws UnavailableException if we cannot service requests now.
     */
    @Override
    public void init() throws UnavailableException {
        super.init();
    }

    /**
     * Called by the servlet container to indicate to a servlet that the servlet
     * is being placed into service.
     *
     * @param config An object containing the servlet's configuration and
     *               initialization parameters.
     * @throws ServletException if we cannot service requests now.
     */
    @Override
    public void init(final ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * Gets a nice-looking string that identifies this servlet.
     *
     * @return that string.
     */
    @Override
    public String toString() {
        return "UberDefaultServlet( " + super.toString()  + " )";
    }

    //  ------------------------------------------------------------------------
    //  protected methods
    //  ------------------------------------------------------------------------

    /**
     * Handles HTTP GET requests; requests for "/favicon.ico" get a 404.
     *
     * @param request  An HttpServletRequest object that contains the request the
     *                 client has made of the servlet.
     * @param response An HttpServletResponse object that contains the response
     *                 the servlet sends to the client.
     * @throws ServletException if something prevents this servlet from servicing requests.
     * @throws IOException if something prevents this servlet from servicing requests.
     */
    @Override
    protected void doGet(
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws ServletException, IOException
    {
        logger.debugf("doGet");

        // Paths ending in "/favicon.ico" are caught here.
        if (request.getRequestURI().endsWith("/favicon.ico")) {
            // The status is set with no body and the default handler is skipped.
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        super.doGet(request, response);
        logger.debugf("    response.status: %s", response.getStatus());
    }

    //  ------------------------------------------------------------------------
    //  private methods
    //  ------------------------------------------------------------------------

    /**
     * A {@code ContentFactory} that delegates to the wrapped factory.
     */
    private static class UberContentFactory implements HttpContent.ContentFactory {
        private final HttpContent.ContentFactory cf;

        UberContentFactory(final HttpContent.ContentFactory cf) {
            this.cf = cf;
        }

        @Override
        public HttpContent getContent(
                final String pathInContext,
                final int maxBufferSize)
                throws IOException
        {
            // Every lookup is passed straight to the wrapped factory, so this wrapper changes no
            // content.
            return this.cf.getContent(pathInContext, maxBufferSize);
        }
    }

    private static class UberResourceService extends ResourceService {
        /**
         * The counter is shared by all instances, so serial numbers start at 1 and are unique
         * within the JVM.
         */
        private static final AtomicLong NEXT_SERIAL_NUMBER = new AtomicLong(0);

        private final long serialNumber = NEXT_SERIAL_NUMBER.incrementAndGet();

        UberResourceService() {
        }

        @Override
        public boolean doGet(
                final HttpServletRequest request,
                final HttpServletResponse response)
                throws ServletException, IOException
        {
            return super.doGet(request, response);
        }

        @Override
        public HttpContent.ContentFactory getContentFactory() {
            return super.getContentFactory();
        }

        @Override
        public void setContentFactory(final HttpContent.ContentFactory factory) {
            // Any factory set here is wrapped, so getContentFactory returns the wrapper, not the
            // object that was passed in.
            super.setContentFactory(new UberContentFactory(factory));
        }

        @Override
        public void setDirAllowed(final boolean dirAllowed) {
            super.setDirAllowed(dirAllowed);
        }

        @Override
        public String toString() {
            return "UberResourceService( #" + this.serialNumber + " )";
        }

        @Override
        protected void sendDirectory(
                final HttpServletRequest request,
                final HttpServletResponse response,
                final Resource resource,
                final String pathInContext)
                throws IOException
        {
            super.sendDirectory(request, response, resource, pathInContext);
        }
    }
}
