/*
 * Holds a servlet for Jetty and adds two behaviours. When the held class is exactly Jetty's
 * DefaultServlet, newInstance builds an UberDefaultServlet instead. Before each request, handle
 * attaches the registration's multipart configuration to multipart/form-data requests that do not
 * yet have one. UberServletHandler creates these holders through the Source constructor, and
 * setting a servlet instance renames the holder after that instance. The other overrides delegate
 * to Jetty, with debug logging around construction and handling.
 */
package uber.network.server.core.utils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.Source;

import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;
import uber.prime.types.MimeType;

/**
 * An implementation of a {@link ServletHolder} that instantiates an {@link UberDefaultServlet}
 * in place of a {@link DefaultServlet}.
 */
public class UberServletHolder extends ServletHolder
{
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
    private final ModernLogger logger;
    
    /**
     * The serial number that has been assigned to this instance.
     */
    private final int serialNumber = NEXT_SERIAL_NUMBER.incrementAndGet();
    
    // +--------------+
    // | Constructors |
    // +--------------+
    
    /**
     * Instantiates a <code>UberServletHolder</code> object.
     *
     * @param servletClass the servletClass
     */
    public UberServletHolder( final Class<? extends Servlet> servletClass )
    {
        // Only this constructor puts the serial number into its logger name, so each holder built
        // from a class logs under its own name; the other two constructors share one logger name.
        super( servletClass );
        this.logger = LoggerFacade.getInstanceByClassName( UberServletHolder.class, "uber-servlet-holde-" + this.serialNumber );
        this.logger.debugf( "UberServletHolder.<init>" );
        this.logger.debugf( "    servletClass: %s", servletClass );
    }

    /**
     * Instantiates a <code>UberServletHolder</code> object.
     * @param servlet the servlet
     */
    public UberServletHolder( final Servlet servlet )
    {
        super( servlet );
        this.logger = LoggerFacade.getInstanceByClassName( UberServletHolder.class, "uber-servlet-holder" );
        this.logger.debugf( "UberServletHolder.<init>" );
        this.logger.debugf( "    servlet: %s", servlet );
    }

    /**
     * Instantiates a <code>UberServletHolder</code> object.
     * @param source the source
     */
    public UberServletHolder( final Source source )
    {
        super( source );
        this.logger = LoggerFacade.getInstanceByClassName( UberServletHolder.class, "uber-servlet-holder" );
        this.logger.debugf( "UberServletHolder.<init>" );
        this.logger.debugf( "    source : %s", source);
        // This constructor has set no servlet, so this normally logs null; the instance is created
        // later through newInstance.
        this.logger.debugf( "    servlet: %s", this.getServletInstance() );
    }

    // +---------------------+
    // | Public Admin Method |
    // +---------------------+

    /**
     * @see org.eclipse.jetty.servlet.ServletHolder#getServlet()
     */
    @Override
    public Servlet getServlet() throws ServletException {
        // Delegates to Jetty, which may create and initialize the servlet on this call.
        return super.getServlet();
    }

    /**
     * @see org.eclipse.jetty.servlet.ServletHolder#getServletInstance()
     */
    @Override
    public Servlet getServletInstance() {
        return super.getServletInstance();
    }

    /** 
     * @see org.eclipse.jetty.servlet.ServletHolder#handle(org.eclipse.jetty.server.Request, javax.servlet.ServletRequest, javax.servlet.ServletResponse)
     */
    @Override
    public void handle( final Request baseRequest, final ServletRequest request, final ServletResponse response )
                                               throws UnavailableException, ServletException, IOException {
        this.logger.debugf( "UberServletHolder.handle" );
        this.logger.debugf( "    servlet        : %s", this.getServletInstance() );
        this.logger.debugf( "    response.status: %d", ((HttpServletResponse)response).getStatus() );
        
        // Only a request with a content type can be multipart. The configuration is added only
        // when the attribute is absent, so a value already on the request is kept.
        if (request.getContentType() != null) {
            if ((MimeType.getInstance( request.getContentType() ).equals( MimeType.MULTIPART_FORM_DATA )) &&
                (request.getAttribute( Request.MULTIPART_CONFIG_ELEMENT ) == null)) {
                // Jetty's Request reads this attribute when it parses multipart parts; the value
                // comes from this holder's registration.
                request.setAttribute( Request.MULTIPART_CONFIG_ELEMENT, ((Registration)this.getRegistration()).getMultipartConfig() );
            }
        }
        
        // Jetty's holder then calls the servlet, and the status is logged again after it returns.
        super.handle( baseRequest, request, response );
        
        this.logger.debugf( "    response.status: %d", ((HttpServletResponse)response).getStatus() );
    }

    /**
     * @see org.eclipse.jetty.servlet.ServletHolder#initialize()
     */
    @Override
    public void initialize() throws Exception {
        super.initialize();
    }
    
    /**
     * @see org.eclipse.jetty.servlet.ServletHolder#setServlet(javax.servlet.Servlet)
     */
    @Override
    public synchronized void setServlet( final Servlet servlet ) {
        super.setServlet( servlet );
        // The holder's name becomes the servlet's toString, replacing any name set earlier.
        this.setName( servlet.toString() );
    }

    /**
     * @see org.eclipse.jetty.servlet.ServletHolder#toString()
     */
    @Override
    public String toString() {
        // Reports the serial number, the name, both forms of the held class and the live instance,
        // which is null until one is created.
        return this.getClass().getSimpleName() + "( #" + this.serialNumber +
               ", name=" + this.getName() + ", className=" + this.getClassName() + ", heldClass=" + this.getHeldClass() + ", instance=" + this.getInstance() + " )";
    }

    // +-------------------+
    // | Protected Methods |
    // +-------------------+
    
    /**
     * @see org.eclipse.jetty.servlet.ServletHolder#newInstance()
     */
    @SuppressWarnings("resource")
    @Override
    protected Servlet newInstance()
            throws ServletException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        this.logger.debugf( "UberServletHolder.newInstance" );
        this.logger.debugf( "    heldClass: %s", this.getHeldClass() ) ;
        Servlet servlet;
        // The test is an exact class match, so a subclass of DefaultServlet still goes through
        // Jetty's normal construction.
        if (this.getHeldClass().equals( DefaultServlet.class )) {
            servlet = new UberDefaultServlet();
        } else { 
        // Jetty creates the servlet by reflection from the held class, which is why the reflection
        // exceptions are declared.
        servlet = super.newInstance();
        }
        this.logger.debugf( "    result   : %s", servlet );
        return servlet;
    }
}
