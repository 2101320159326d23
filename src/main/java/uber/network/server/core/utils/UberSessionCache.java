/*
 * Wraps Jetty's default in-memory session cache so that each overridden cache operation writes a
 * debug log line before passing its arguments unchanged to the superclass, using a logger named
 * after a per-instance serial number. Each instance may publish a JMX bean, an inner class that
 * reads the cache's live counters, eviction policy and context, and shutdown unpublishes it. The
 * SessionContext given to initialize is kept so the bean can report the virtual host and worker
 * name, which read as empty strings until then. New sessions are created as UberSession objects,
 * with an optional per-session bean publish that doDelete mirrors by unpublishing under the same
 * id.
 */
package uber.network.server.core.utils;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.management.ObjectName;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionContext;
import org.eclipse.jetty.server.session.SessionData;
import org.eclipse.jetty.server.session.SessionHandler;

import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;
import uber.prime.utils.SystemUtil;
import uber.prime.utils.TextUtil;
import uber.prime.utils.UberOptional;
import uber.prime.utils.jmx.JMXUtil;
import uber.prime.utils.jmx.JMXUtilException;

public class UberSessionCache extends DefaultSessionCache {

    /**
     * Shared by all instances; incrementAndGet in the constructor numbers the first cache 1 and
     * the second 2 without locking.
     */
    private static final AtomicInteger NEXT_SERIAL_NUMBER = new AtomicInteger(0);

    /**
     * Null when the constructor's SystemUtil check returns true; otherwise it is set even if
     * publishing fails, so shutdown still tries to unpublish it.
     */
    private UberSessionCacheMXBeanImpl bean;
    /**
     * Empty until initialize supplies the context; getVhost and getWorkerName return an empty
     * string while it is empty.
     */
    private UberOptional<SessionContext> context;
    private final ModernLogger logger;
    private final int serialNumber;

    /**
     * A non-static inner class, so each bean reads the live state of the cache that created it
     * rather than a snapshot.
     */
    class UberSessionCacheMXBeanImpl implements UberSessionCacheMXBean {

        ObjectName getObjectName() {
            // The serial number keeps names distinct when several caches exist, e.g. the first
            // cache registers with SerialNumber=1 and the second with SerialNumber=2.
            return JMXUtil.newObjectName("com.example:Thing=UberSession,Type=UberSessionCache,SerialNumber=" + getSerialNumber());
        }

        @Override
        public long getCurrentSessionCount() {
            return getSessionsCurrent();
        }

        @Override
        public int getEvictionPolicy() {
            return UberSessionCache.this.getEvictionPolicy();
        }

        @Override
        public long getMaxSessionCount() {
            return getSessionsMax();
        }

        @Override
        public int getSerialNumber() {
            return UberSessionCache.this.getSerialNumber();
        }

        @Override
        public String getSessionHandler() {
            // Goes through this cache's logging override, so each JMX read of this attribute also
            // writes a debug line; a null handler is reported as an empty string.
            final SessionHandler handler = UberSessionCache.this.getSessionHandler();
            return handler != null ? handler.toString() : "";
        }

        @Override
        public long getTotalCount() {
            return getSessionsTotal();
        }

        @Override
        public String getVhost() {
            return UberSessionCache.this.getVhost();
        }

        @Override
        public String getWorkerName() {
            return UberSessionCache.this.getWorkerName();
        }
    }

    public UberSessionCache(final SessionHandler manager) {
        super(manager);
        // The serial number must be assigned before the logger because it forms part of the
        // logger's name, e.g. the third cache logs as uber-session-cache-3.
        this.serialNumber = NEXT_SERIAL_NUMBER.incrementAndGet();
        this.logger = LoggerFacade.getInstanceByClassName(UberSessionCache.class, "uber-session-cache-" + this.serialNumber);
        this.context = UberOptional.empty();
        logger.debugf("UberSessionCache.<init>");
        logger.debugf("    manager: %s", manager);
        // When this check returns true, no bean is created, and shutdown then has nothing to
        // unpublish.
        if (SystemUtil.isAlwaysFalse("For now let's not bother with pushing the bean")) {
            this.bean = null;
        }
        else {           
            try {
                // The bean is assigned before publishing, so a failed publish leaves it set and
                // only logs a warning; construction still succeeds.
                this.bean = new UberSessionCacheMXBeanImpl();
                JMXUtil.publish(bean.getObjectName(), bean);
            }
            catch (JMXUtilException e) {
                logger.warnf(e, "Error publishing UberSessionCacheMXBeanImpl");
            }
        }
    }

    @Override
    public void add(final String id, final Session session) throws Exception {
        logger.debugf("UberSessionCache.add %s - %s", id, session);
        super.add(id, session);
    }

    @Override
    public Set<String> checkExpiration(final Set<String> candidates) {
        logger.debugf("UberSessionCache.checkExpiration (candidates=%s)", candidates);
        return super.checkExpiration(candidates);
    }

    @Override
    public void checkInactiveSession(final Session session) {
        logger.debugf("UberSessionCache.checkInactiveSession %s", session);
        super.checkInactiveSession(session);
    }

    @Override
    public void commit(final Session session) throws Exception {
        logger.debugf("UberSessionCache.commit %s", session);
        super.commit(session);
    }

    @Override
    public boolean contains(final String id) throws Exception {
        logger.debugf("UberSessionCache.contains %s", id);
        return super.contains(id);
    }

    @Override
    public Session delete(final String id) throws Exception {
        logger.debugf("UberSessionCache.delete %s", id);
        return super.delete(id);
    }

    @Override
    public Session doDelete(final String id) {
        logger.debugf("UberSessionCache.doDelete %s", id);
        // The per-session unpublish runs only when this check returns true, matching the
        // per-session publish in both newSession methods; a failure is logged and the delete still
        // goes ahead.
        if (SystemUtil.isAlwaysFalse("No Need for the beans at this time.")) {
            try {
                JMXUtil.unpublish(UberSession.getObjectName(id));
            }
            catch (Exception e) {
                logger.warnf(e, "Could not unpublish session");
            }
        }
        return super.doDelete(id);
    }

    @Override
    public Session doGet(final String id) {
        logger.debugf("UberSessionCache.doGet %s", id);
        return super.doGet(id);
    }

    @Override
    public Session doPutIfAbsent(final String id, final Session session) {
        logger.debugf("UberSessionCache.doPutIfAbsent %s - %s", id, session);
        return super.doPutIfAbsent(id, session);
    }

    @Override
    public boolean doReplace(final String id, final Session oldValue, final Session newValue) {
        logger.debugf("UberSessionCache.doReplace %s, %s - %s", id, oldValue, newValue);
        return super.doReplace(id, oldValue, newValue);
    }

    @Override
    public boolean exists(final String id) throws Exception {
        logger.debugf("UberSessionCache.exists %s", id);
        return super.exists(id);
    }

    @Override
    public Session get(final String id) throws Exception {
        logger.debugf("UberSessionCache.get %s", id);
        return super.get(id);
    }

    @Override
    public SessionHandler getSessionHandler() {
        // Callers such as newSession and the bean's getSessionHandler also pass through here, so
        // each of them adds a debug line.
        logger.debugf("UberSessionCache.getSessionHandler");
        return super.getSessionHandler();
    }

    @Override
    public void initialize(final SessionContext theContext) {
        logger.debugf("UberSessionCache.initialize %s", theContext);
        super.initialize(theContext);
        // The context is stored only after the superclass call returns, so if super.initialize
        // throws, the context stays empty and getVhost and getWorkerName keep returning empty
        // strings.
        this.context = UberOptional.of(theContext);
    }

    public Session newSession(final HttpServletRequest request, final SessionData data) {
        logger.debugf("UberSessionCache.newSession %s - %s", request, data);
        // Builds an UberSession bound to this cache's handler and the incoming request; any bean
        // publish below is keyed by the session id so doDelete can find the same name again.
        final UberSession session = new UberSession(getSessionHandler(), request, data);
        if (SystemUtil.isAlwaysFalse("No Need for the beans at this time.")) {
            try {
                final UberSessionMXBean sessionBean = session.getBean();
                JMXUtil.publish(UberSession.getObjectName(session.getId()), sessionBean);
            }
            catch (JMXUtilException e) {
                logger.warnf(e, "Could not publish bean");
            }
        }
        return session;
    }

    public Session newSession(final SessionData data) {
        logger.debugf("UberSessionCache.newSession %s", data);
        // Same as the request variant but with no request, so the session is built from the
        // handler and the existing data alone.
        final UberSession session = new UberSession(getSessionHandler(), data);
        if (SystemUtil.isAlwaysFalse("No Need for the beans at this time.")) {
            try {
                final UberSessionMXBean sessionBean = session.getBean();
                JMXUtil.publish(UberSession.getObjectName(session.getId()), sessionBean);
            }
            catch (JMXUtilException e) {
                logger.warnf(e, "Could not publish bean");
            }
        }
        return session;
    }

    @Override
    public void release(final String id, final Session session) throws Exception {
        logger.debugf("UberSessionCache.release  %s - %s", id, session);
        super.release(id, session);
    }

    @Override
    public Session renewSessionId(final String oldId, final String newId, final String oldExtendedId,
            final String newExtendedId) throws Exception {
        logger.debugf("UberSessionCache.renewSessionId %s %s %s %s", oldId, newId, oldExtendedId, newExtendedId);
        return super.renewSessionId(oldId, newId, oldExtendedId, newExtendedId);
    }

    @Override
    public void shutdown() {
        logger.debugf("UberSessionCache.shutdown");
        // The bean is null only when the constructor skipped creating it; an unpublish failure is
        // logged and the superclass shutdown still runs.
        if (bean != null) {
            try {
                JMXUtil.unpublish(bean.getObjectName());
            }
            catch (JMXUtilException e) {
                logger.warnf(e, "UberSessionCache.shutdown");
            }
        }
        super.shutdown();
    }

    @Override
    public String toString() {
        // E.g. the second cache with eviction policy 1800 prints UberSessionCache( #2, evict=1800
        // ); getClass makes a subclass show its own name.
        return TextUtil.format("%s( #%d, evict=%s )", getClass().getSimpleName(), this.serialNumber, getEvictionPolicy());
    }

    @Override
    protected Session doComputeIfAbsent(final String id, final Function<String, Session> mappingFunction) {
        logger.debugf("UberSessionCache.doComputeIfAbsent %s", id);
        return super.doComputeIfAbsent(id, mappingFunction);
    }

    @Override
    protected Session getAndEnter(final String id, final boolean enter) throws Exception {
        logger.debugf("UberSessionCache.getAndEnter %s - %s", id, enter);
        return super.getAndEnter(id, enter);
    }

    @Override
    protected void renewSessionId(final Session session, final String newId, final String newExtendedId) throws Exception {
        logger.debugf("UberSessionCache.renewSessionId %s %s %s", session, newId, newExtendedId);
        super.renewSessionId(session, newId, newExtendedId);
    }

    /**
     * These package-private accessors are read by the inner MXBean.
     */
    int getSerialNumber() {
        return this.serialNumber;
    }

    String getVhost() {
        // Reads through the stored context on each call, so the value appears once initialize has
        // run and is an empty string before that.
        return context.isPresent() ? context.get().getVhost() : "";
    }

    String getWorkerName() {
        return context.isPresent() ? context.get().getWorkerName() : "";
    }
}
