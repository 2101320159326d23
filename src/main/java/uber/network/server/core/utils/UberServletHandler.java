/*
 * Runs Jetty servlet dispatch, and it creates its servlet holders as UberServletHolder, so a
 * mapped DefaultServlet is built as UberDefaultServlet. doHandle logs the request and delegates to
 * ourDoHandle. ourDoHandle takes the servlet holder that the request carries as its user identity
 * scope. When filter mappings exist it builds a filter chain, then runs either that chain or the
 * holder; with no holder it falls back to the next handler or a not-found reply. Failures in
 * REQUEST and ASYNC dispatches become 404, 503 or 500 responses with the standard error attributes
 * set, while other dispatch types rethrow most failures. When debug logging is on, updateMappings
 * also logs the servlet mappings, sorted by path, under the server's base URL.
 */
package uber.network.server.core.utils;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.DispatcherType;
import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.io.RuntimeIOException;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.ServletRequestHttpWrapper;
import org.eclipse.jetty.server.ServletResponseHttpWrapper;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.servlet.Source;

import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;
import uber.prime.utils.CollectionUtil;

/**
 * An implementation of a {@link ServletHandler} to instantiate a {@link UberServletHolder}.
 */
class UberServletHandler extends ServletHandler {
    
    // +-----------------------+
    // | Private Static Fields |
    // +-----------------------+
    
    /**
     * The next serial number to be assigned  to this instance.
     */
    private static final AtomicInteger NEXT_SERIAL_NUMBER = new AtomicInteger( 0 );
    
    
    // +----------------+
    // | Private Fields |
    // +----------------+
    
    /**
     * The logger used by this class.
     */
    private final ModernLogger logger = LoggerFacade.getInstanceByClassName( UberServletHandler.class, "uber-servlet-handler" );
    
    /**
     * The serial number that has been assigned to this instance.
     */
    private final int serialNumber = NEXT_SERIAL_NUMBER.incrementAndGet();
    
    /**
     * The base url for this local server.
     */
    private final URL url;
    
    // +--------------+
    // | Constructors |
    // +--------------+
    
    /**
     * Instantiates a <code>UberServletHandler</code> object.
     * 
     * @param url the base url for this local server
     */
    UberServletHandler( final URL url ) {
        // The base URL is used only as a label in the mapping log written by updateMappings;
        // routing never reads it.
        this.url = url;
    }
    
    // +--------------+
    // | Public Admin |
    // +--------------+
    
    /**
     * @see org.eclipse.jetty.servlet.ServletHandler#addServletWithMapping(java.lang.Class, java.lang.String)
     */
    @Override
    public ServletHolder addServletWithMapping( final Class<? extends Servlet> servlet, final String pathSpec ) {
        // Pure delegation to Jetty's mapping logic, with no added behaviour.
        return super.addServletWithMapping( servlet, pathSpec );
    }
    
    /**
     * @see org.eclipse.jetty.servlet.ServletHandler#addServletWithMapping(org.eclipse.jetty.servlet.ServletHolder, java.lang.String)
     */
    @Override
    public void addServletWithMapping( final ServletHolder servlet, final String pathSpec ) {
        super.addServletWithMapping( servlet, pathSpec );
    }
    
    /**
     * @see org.eclipse.jetty.servlet.ServletHandler#addServletWithMapping(java.lang.String, java.lang.String)
     */
    @Override
    public ServletHolder addServletWithMapping( final String className, final String pathSpec ) {
        return super.addServletWithMapping( className, pathSpec );
    }
    
    /**
     * @see org.eclipse.jetty.servlet.ServletHandler#doHandle(java.lang.String, org.eclipse.jetty.server.Request, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void doHandle( final String target,
                          final Request baseRequest,
                          final HttpServletRequest request,
                          final HttpServletResponse response )
                                          throws IOException, ServletException {
        // Jetty calls this once a target reaches this handler; it only logs the call and hands all
        // the work to ourDoHandle.
        this.logger.debugf( "UberServletHandler.doHandle" );
        this.logger.debugf( "    target     : %s", target );
        this.logger.debugf( "    baseRequest: %s", baseRequest );
        try {
            this.ourDoHandle( target, baseRequest, request, response );
            // Reached only on normal return, so this shows the status the servlet, filter or
            // fallback left behind.
            this.logger.debugf( "    response.status: %d", response.getStatus() );
        } catch (final IOException | ServletException ex) {
            throw ex;
        }
    }

    /**
     * @see org.eclipse.jetty.servlet.ServletHandler#getServletMapping(java.lang.String)
     */
    @Override
    public ServletMapping getServletMapping( final String pathSpec ) {
        // Delegates to Jetty, which looks the mapping up by its exact path spec.
        return super.getServletMapping( pathSpec );
    }
    
    /**
     * @see org.eclipse.jetty.servlet.ServletHandler#initialize()
     */
    @Override
    public void initialize() throws Exception {
        // Jetty's own holder initialization runs unchanged.
        super.initialize();
    }

    /**
     * @see org.eclipse.jetty.servlet.ServletHandler#newServletHolder(org.eclipse.jetty.servlet.Source)
     */
    public ServletHolder newServletHolder( final Source source ) {
        // Jetty uses this factory when it needs a new holder. Returning UberServletHolder means
        // every holder made here can replace DefaultServlet and add the multipart configuration.
        this.logger.debugf( "LocalServletHandler.newServletHolder" );
        this.logger.debugf( "    source: %s", source );
        return new UberServletHolder( source );
    }
    
    /**
     * @see org.eclipse.jetty.servlet.ServletHandler#setFilterMappings(org.eclipse.jetty.servlet.FilterMapping[])
     */
    @Override
    public void setFilterMappings( final FilterMapping[] filterMappings ) {
        super.setFilterMappings( filterMappings );
    }
    
    /**
     * @see org.eclipse.jetty.servlet.ServletHandler#setServletMappings(org.eclipse.jetty.servlet.ServletMapping[])
     */
    @Override
    public void setServletMappings( final ServletMapping[] servletMappings ) {
        super.setServletMappings( servletMappings );
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The shared counter is incremented before its value is read, so numbering starts at 1;
        // the first handler prints as "UberServletHandler( #1 )".
        return this.getClass().getSimpleName() + "( #" + this.serialNumber + " )";
    }
 
    // +-------------------+
    // | Protected Methods |
    // +-------------------+
    
    /**
     * @see org.eclipse.jetty.servlet.ServletHandler#doStart()
     */
    @Override
    protected synchronized void doStart() throws Exception {
        super.doStart();
    }

    /**
     * @see org.eclipse.jetty.servlet.ServletHandler#updateMappings()
     */
    @SuppressWarnings( "boxing" )
    @Override
    protected synchronized void updateMappings() {
        // Jetty rebuilds its path and name lookup tables first; everything after this call is
        // logging only.
        super.updateMappings();
        // Jetty holds no mapping array until the first servlet mapping is added.
        if (this.logger.isDebugEnabled() && this.getServletMappings() != null) {
            this.logger.debugf( "Servlet Mappings [%s]", this.url );
            final Map<String,ServletMapping> map = CollectionUtil.newTreeMap( "map", String.class );
            for (final ServletMapping mapping : this.getServletMappings()) {
                map.put( Arrays.toString( mapping.getPathSpecs() ), mapping );
            }
            for (final String key : map.keySet()) {
                // The key is padded and cut to exactly 60 characters, so the servlet names line up
                // in one column.
                this.logger.debugf( "    %-60.60s -> %s", key, map.get( key ).getServletName() );
            }
        }
    }

    /**
     * @see org.eclipse.jetty.servlet.ServletHandler#updateNameMappings()
     */
    @Override
    protected synchronized void updateNameMappings() {
        super.updateNameMappings();
    }
    
    // +-----------------+
    // | Private Methods |
    // +-----------------+
    
    /**
     * The server has received a request from jetty which matched this handler.
     * @param target the target of the request - either a URI or a name
     * @param baseRequest Jetty-specific mutable
     * 								request object.
     * @param request
     *            the request either as Request object or a wrapper of that request
     * @param response
     *            The response as Response object or a wrapper of that request
     *
     * @throws IOException the io exception
     * @throws ServletException the servlet exception
     */
    private void ourDoHandle( final String target,
                              final Request baseRequest,
                              final HttpServletRequest request,
                              final HttpServletResponse response )
                                              throws IOException, ServletException {
        this.logger.debugf( "ourDoHandle" );
        this.logger.debugf( "    target         : %s", target );
        this.logger.debugf( "    response.status: %d", response.getStatus() );
        
        // The dispatch type decides later whether a failure is rethrown to the dispatching code or
        // turned into an error response.
        final DispatcherType type = baseRequest.getDispatcherType();
        this.logger.debugf( "    type           : %s", type );
        
        // This holder is the servlet matched for this request; null means no servlet matched.
        final ServletHolder servlet_holder = (ServletHolder) baseRequest.getUserIdentityScope();
        FilterChain chain = null;
        // A target that starts with "/" is a path, so the filter chain is matched by path and
        // holder. Any other target is a servlet name, so the chain is matched by holder alone,
        // with a null path.
        if (target.startsWith("/") ) {
            this.logger.debugf( "    servlet_holder : %s", servlet_holder );
            // With no filter mappings the chain stays null, and the holder is called directly
            // below.
            if (servlet_holder != null && ( (this.getFilterMappings() != null) && (this.getFilterMappings().length > 0) )) {
                chain = this.getFilterChain( baseRequest, target, servlet_holder );
            }
        } else if (servlet_holder != null && (this.getFilterMappings() != null) && (this.getFilterMappings().length > 0) ) {
            chain = this.getFilterChain( baseRequest, null, servlet_holder );
        }
        this.logger.debugf( "    chain          : %s", chain );
        this.logger.debugf( "    servlet_holder : %s", servlet_holder );

        this.logger.debugf( "    handler        : %s", this.getHandler() );
        
        Throwable th = null;
        try {
            // With no matching servlet, a wrapped handler gets the request if one is set;
            // otherwise the reply is not-found.
            if (servlet_holder == null) {
                if (this.getHandler() == null) {
                    this.logger.debugf( "    NOT FOUND" );
                    this.notFound( baseRequest, request, response );
                } else {
                    this.nextHandle( target, baseRequest, request, response );
                }
            } else {
                ServletRequest req = request;
                this.logger.debugf( "    req            : %s [%s]", req, req.getClass() );
                // Jetty's adapter that presents a plain request or response as an HTTP one is
                // removed here, so the filters and the servlet receive the wrapped object itself.
                if (req instanceof ServletRequestHttpWrapper) {
                    req = ((ServletRequestHttpWrapper)req).getRequest();
                }
                ServletResponse res = response;
                if (res instanceof ServletResponseHttpWrapper) {
                    res = ((ServletResponseHttpWrapper)res).getResponse();
                }
                
                // Creates the servlet on its first request, as Jetty's own handler does.
                servlet_holder.ensureInstance();
                // With a chain, the filters run and Jetty's last link in the chain calls the
                // holder; without one, the holder handles the request directly.
                if (chain != null) {
                    this.logger.debugf( "    Do the filter" );
                    chain.doFilter( req, res );
                    this.logger.debugf( "    Back from the filter" );
                } else {
                    this.logger.debugf( "    Call into the servlet_holder to handle things" );
                    servlet_holder.handle( baseRequest, req, res );
                }
            }
        } catch (final EofException | RuntimeIOException ex) {
            // End-of-stream and runtime I/O failures are logged and then always propagated,
            // whatever the dispatch type, and never become an error page.
            this.reportException( request, ex );
            throw ex;
        } catch (final Exception ex) {
            this.reportException( request, ex );
            
            // For FORWARD, INCLUDE and ERROR dispatches, IOException, RuntimeException and
            // ServletException go back unchanged to the dispatching code. Any other checked
            // exception falls through to the error handling below.
            if (!DispatcherType.REQUEST.equals(type) && !DispatcherType.ASYNC.equals(type)) {
                if (ex instanceof IOException)
                    throw (IOException)ex;
                else if (ex instanceof RuntimeException )
                    throw (RuntimeException)ex;
                else if (ex instanceof ServletException )
                    throw (ServletException)ex;
            }
            
            // Recording the failure in th also tells the finally block to complete any async cycle
            // that was started.
            th = ex;
            
            if (th instanceof UnavailableException) {
                this.logger.debugf( "exception: %s", th );
            } else if (th instanceof ServletException) {
                // A ServletException is replaced by its root cause, so the rethrow checks and
                // error attributes see the real failure. For example, a ServletException wrapping
                // an EofException is rethrown as the EofException.
                final Throwable cause = ((ServletException)th).getRootCause();
                if (cause != null)
                    th = cause;
            }
            
            // Rethrow runtime io and eof exceptions.
            if (th instanceof RuntimeIOException) {
                throw (RuntimeIOException)th;
            } else if (th instanceof EofException) {
                throw (EofException)th;
            }
            
            // When debug is on the full request is logged as well; otherwise only the URI and the
            // failure are logged.
            if (this.logger.isDebugEnabled()) {
                this.logger.debugf( "URI: %s, %s", request.getRequestURI(), th );
                this.logger.debugf( "request: %s", request.toString() );
            } else {
                this.logger.debugf( "%s: %s", request.getRequestURI(), th );
            }
            
            // These standard attributes let an error page read the failure's class and the failure
            // itself.
            request.setAttribute( RequestDispatcher.ERROR_EXCEPTION_TYPE, th.getClass() );
            request.setAttribute( RequestDispatcher.ERROR_EXCEPTION, th );
            // An error status can be sent only before the response is committed; after that the
            // failure is only logged.
            if (!response.isCommitted()) {
                if (th instanceof UnavailableException) {
                    final UnavailableException ue = (UnavailableException)th;
                    // Permanent unavailability maps to 404 and temporary unavailability to 503;
                    // any other failure maps to 500.
                    if (ue.isPermanent()) {
                        this.logger.debugf( "    We did not find the resource" );
                        response.sendError( HttpServletResponse.SC_NOT_FOUND );
                    } else {
                        response.sendError( HttpServletResponse.SC_SERVICE_UNAVAILABLE );
                    }
                } else
                    response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            } else {
                this.logger.debugf( "Response already committed for handling %s", th );
            }
        } catch (final Error ex) {
            this.reportException( request, ex );
            
            // An Error follows the same dispatch rule: it is rethrown for non-REQUEST, non-ASYNC
            // dispatches and otherwise reported as 500.
            if (!DispatcherType.REQUEST.equals(type) && !DispatcherType.ASYNC.equals(type)) {
                throw ex;
            }
            
            th = ex;
            
            if (this.logger.isDebugEnabled()) {
                this.logger.debugf( "request: %s", request.toString() );
            }
            
            request.setAttribute( RequestDispatcher.ERROR_EXCEPTION_TYPE, ex.getClass() );
            request.setAttribute( RequestDispatcher.ERROR_EXCEPTION, ex );
            
            if (!response.isCommitted()) {
                response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            } else {
                this.logger.debugf( "Response already committed for handling %s", ex );
            }
        } finally {
            // Whenever a servlet matched, the request is marked handled, even after a failure, so
            // Jetty does not pass it on to later handlers.
            if (servlet_holder != null) {
                baseRequest.setHandled(true);
            }
            if (th != null) {
                // After a failure, an async cycle the servlet had already started is completed
                // here so it is not left open.
                if (request.isAsyncStarted()) {
                    request.getAsyncContext().complete();
                }
            }
        }
        
        this.logger.debugf( "    We are out of here" );
        this.logger.debugf( "    response.status: %d", response.getStatus() );
    }

    /**
     * Report exception.
     *
     * @param request the request
     * @param ex the exception to be reported
     */
    private void reportException( final HttpServletRequest request, final Throwable ex ) {
        // Each caught failure is logged at error level with its stack trace and full request URL,
        // including failures that are later rethrown.
        this.logger.errorf( ex, "Exception processing %s", request.getRequestURL() );
    }
}
