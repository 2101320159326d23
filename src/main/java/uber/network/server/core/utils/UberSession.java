package uber.network.server.core.utils;

import java.util.concurrent.atomic.AtomicInteger;

import javax.management.ObjectName;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionData;
import org.eclipse.jetty.server.session.SessionHandler;

import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;
import uber.prime.utils.DateUtil;
import uber.prime.utils.jmx.JMXUtil;

/**
 * Implementation of <code>Session</code> that knows about our UberServletHandler.
 */
public class UberSession extends Session {
    
    // +------------------------+
    // | Private Static Methods |
    // +------------------------+
    
    /**
     * Gets the JMX <code>ObjectName</code> for the specified <code>UberSession</code>.
     * 
     * @param id the unique id for a <code>UberSession</code>
     * @return the JMX <code>ObjectName</code> for a <code>UberSession</code>
     */
    static ObjectName getObjectName( final String id ) {
        // The id is joined into the name without quoting, so an id holding characters special to
        // JMX names such as comma, colon or equals would make an invalid or different name.
        return JMXUtil.newObjectName( "com.example:Thing=UberSession,ID=" + id );
    }
    
    /**
     * The next serial number to be assigned to this instance.
     */
    private static final AtomicInteger NEXT_SERIAL_NUMBER = new AtomicInteger( 0 );
    
    // +--------+
    // | Fields |
    // +--------+
    
    /**
     * Our management MXBean.
     */
    private final UberSessionMXBean bean;
    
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
     * Create a <code>Session</code> for an incoming <code>HttpServletRequest</code>.
     *
     * @param handler our SessionHandler
     * @param request the first request for this session
     * @param data the session data
     */
    public UberSession( final SessionHandler handler, final HttpServletRequest request, final SessionData data ) {
        super( handler, request, data );
        this.logger = LoggerFacade.getInstanceByClassName( UberSession.class, "uber-session-" + this.serialNumber );
        // Each session owns its MXBean, which reads live values from this session on every call
        // rather than keeping a snapshot.
        this.bean = new UberSessionMXBeanImpl();
        this.logger.debugf( "UberSession.<init>" );
        this.logger.debugf( "    Handler: %s", handler );
        this.logger.debugf( "    Request: %s", request );
        this.logger.debugf( "    Data   : %s", data );
    }
    
    /**
     * Create a <code>Session</code> for a restored session.
     *
     * @param handler our SessionHandler
     * @param data the session data
     */
    public UberSession( final SessionHandler handler, final SessionData data ) {
        super( handler, data );
        this.logger = LoggerFacade.getInstanceByClassName( UberSession.class, "uber-session-" + this.serialNumber );
        this.bean = new UberSessionMXBeanImpl();
        this.logger.debugf( "UberSession.<init>" );
        this.logger.debugf( "    Handler: %s", handler );
        this.logger.debugf( "    Data   : %s", data );
    }
    
    // +----------------+
    // | Package Access |
    // +----------------+
    
    /**
     * Package access to our <code>UberSessionMXBean</code>.
     * @return our <code>UberSessionMXBean</code>
     */
    UberSessionMXBean getBean() {
        return this.bean;
    }
    
    /**
     * Package access to our serial number.
     * @return our serial number
     */
    int getSerialNumber() {
        return this.serialNumber;
    }
    
    // +-----------------------------------------+
    // | Inner Class Implements UberSessionMXBean|
    // +-----------------------------------------+
    
    /**
     * Impl of the mbean for this <code>UberSession</code>.
     */
    class UberSessionMXBeanImpl implements UberSessionMXBean {
        /**
         * @see uber.network.server.core.utils.UberSessionMXBean#getCreationTime()
         */
        @Override
        public String getCreationTime() {
            return DateUtil.formatXML( UberSession.this.getCreationTime() );
        }
        
        /**
         * @see uber.network.server.core.utils.UberSessionMXBean#getExtendedId()
         */
        @Override
        public String getExtendedId() {
            return UberSession.this.getExtendedId();
        }
        
        /**
         * @see uber.network.server.core.utils.UberSessionMXBean#getId()
         */
        @Override
        public String getId() {
            return UberSession.this.getId();
        }
        
        /**
         * @see uber.network.server.core.utils.UberSessionMXBean#getInactiveTime()
         */
        @Override
        public int getInactiveTime() {
            final long inactiveMS = DateUtil.getCurrentTimeMillis() - UberSession.this.getLastAccessedTime();
            // Divided before the cast, so long inactivity does not overflow. For 90500 ms the
            // result is 90 seconds.
            return (int)(inactiveMS / 1000);
        }
        
        /**
         * @see uber.network.server.core.utils.UberSessionMXBean#getLastAccessTime()
         */
        @Override
        public String getLastAccessTime() {
            return DateUtil.formatXML( UberSession.this.getLastAccessedTime() );
        }
        
        /**
         * @see uber.network.server.core.utils.UberSessionMXBean#getMaxInactiveTimeout()
         */
        @Override
        public int getMaxInactiveTimeout() {
            return UberSession.this.getMaxInactiveInterval();
        }
        
        /**
         * @see uber.network.server.core.utils.UberSessionMXBean#getSessionHandler()
         */
        @Override
        public String getSessionHandler() {
            final SessionHandler handler = UberSession.this.getSessionHandler();
            // The handler can be null, for example once the session has been detached, so an empty
            // string is reported instead.
            return handler != null ? handler.toString() : "";
        }
        
        /**
         * @see uber.network.server.core.utils.UberSessionMXBean#isInvalid()
         */
        @Override
        public boolean isInvalid() {
            return UberSession.this.isInvalid();
        }
        
        /**
         * @see uber.network.server.core.utils.UberSessionMXBean#isValid()
         */
        @Override
        public boolean isValid() {
            return UberSession.this.isValid();
        }
    }
}
