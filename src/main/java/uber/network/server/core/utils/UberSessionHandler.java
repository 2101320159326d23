/*
 * Extends Jetty's SessionHandler so that session lifecycle calls, request scoping and
 * configuration setters write debug logs and then delegate to the superclass unchanged. Each
 * instance takes a serial number from a shared static counter and uses it to tag its logger, its
 * JMX object name and its toString output. Several overrides also bump a counter in an inner
 * MXBean implementation before delegating; the bean reads the rest of its attributes live from the
 * handler. The constructor only stores the inactivity duration, and doStart applies it after the
 * superclass has started. Requests whose target or path info starts with "/parakeet" are handled
 * normally but not logged.
 */
package uber.network.server.core.utils;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.ObjectName;
import javax.servlet.ServletException;
import javax.servlet.SessionTrackingMode;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SessionIdManager;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionCache;
import org.eclipse.jetty.server.session.SessionHandler;

import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;
import uber.prime.types.UberDuration;
import uber.prime.utils.DateUtil;
import uber.prime.utils.SystemUtil;
import uber.prime.utils.jmx.JMXUtil;
import uber.prime.utils.jmx.JMXUtilException;

/**
 * Customize {@link SessionHandler} for logging.
 *
 */
public class UberSessionHandler extends SessionHandler {
    /**
     * Shared by all instances. incrementAndGet starting from 0 gives the first instance 1, the
     * second 2, and so on, with no duplicates even under concurrent construction.
     */
    private static final AtomicInteger NEXT_SERIAL_NUMBER = new AtomicInteger(0);

    /**
     * Created per handler. As an inner class it reads this handler's settings directly, and the
     * overridden lifecycle methods below push their call counts into it.
     */
    private final UberSessionHandlerMXBeanImpl bean = new UberSessionHandlerMXBeanImpl();
    /**
     * Assigned in the constructor body, so it is still null while the SessionHandler constructor
     * runs.
     */
    private final ModernLogger logger;
    /**
     * Kept until doStart converts it to seconds; it is not applied at construction time.
     */
    private final UberDuration maxInactiveInterval;
    /**
     * Field initializers run before the constructor body, so the serial number is already set when
     * the logger and the bean's object name use it.
     */
    private final int serialNumber = NEXT_SERIAL_NUMBER.incrementAndGet();

    /**
     * Create an instance.
     */
    public UberSessionHandler() {
        // Builds the default duration from -1. doStart passes its asSeconds value to
        // setMaxInactiveInterval, where a negative interval means sessions never time out for
        // inactivity.
        this(UberDuration.newInstance(-1L));
    }

    /**
     * Create an instance.
     *
     * @param maxInactiveInterval
     *        Lifetime of a session as a {@link UberDuration}.
     */
    public UberSessionHandler(final UberDuration maxInactiveInterval) {
        // Tags the logger with the serial number, so log lines from several handlers can be told
        // apart.
        this.logger = LoggerFacade.getInstanceByClassName(UberSessionHandler.class, "session-handler", serialNumber);
        // Any setMaxInactiveInterval call made before start is overwritten, because doStart
        // applies this duration after super.doStart.
        this.maxInactiveInterval = maxInactiveInterval;
        // Registers the bean only when SystemUtil.isAlwaysFalse returns true for this label. The
        // counters are updated either way, but this constructor does not expose them otherwise.
        if (SystemUtil.isAlwaysFalse("Let's not publish this")) { //$NON-NLS-1$
            try {
                // The object name includes the serial number, so each handler gets a distinct JMX
                // registration.
                JMXUtil.publish(bean.getObjectName(), bean);
            } catch (final JMXUtilException e) {
                // Log the error and let's just move on.
                logger.errorf(e, "Error publishing UberSessionHandlerMXBeanImpl"); //$NON-NLS-1$
            }
        }
    }

    /**
     * @param session
     * @param secure
     * @return
     * @see org.eclipse.jetty.server.session.SessionHandler#access(javax.servlet.http.HttpSession, boolean)
     */
    @Override
    public HttpCookie access(final HttpSession session, final boolean secure) {
        // Only logs. The cookie returned by the superclass, or null, is passed back as is.
        logger.debugf("UberSessionHandler.access"); //$NON-NLS-1$
        logger.debugf("    Session: %s",            session); //$NON-NLS-1$
        logger.debugf("    Secure: %s",             secure); //$NON-NLS-1$
        return super.access(session, secure);
    }

    /**
     * @param session
     * @see org.eclipse.jetty.server.session.SessionHandler#commit(javax.servlet.http.HttpSession)
     */
    @Override
    public void commit(final HttpSession session) {
        logger.debugf("UberSessionHandler.commit"); //$NON-NLS-1$
        logger.debugf("    session : %s", session); //$NON-NLS-1$
        // The counter is bumped before delegating, so a commit that throws in the superclass is
        // still counted.
        bean.commit();
        super.commit(session);
    }

    /**
     * @param session
     * @see org.eclipse.jetty.server.session.SessionHandler#complete(javax.servlet.http.HttpSession)
     */
    @Override
    public void complete(final HttpSession session) {
        logger.debugf("UberSessionHandler.complete"); //$NON-NLS-1$
        logger.debugf("    session : %s", session); //$NON-NLS-1$
        // Counted before delegation, like commit.
        bean.complete();
        super.complete(session);
    }

    /**
     * @param target
     * @param baseRequest
     * @param request
     * @param response
     * @throws IOException
     * @throws ServletException
     * @see org.eclipse.jetty.server.session.SessionHandler#doHandle(java.lang.String,
     *      org.eclipse.jetty.server.Request, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doHandle(final String target,
            final Request baseRequest,
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws IOException, ServletException {
        // This prefix check silences logging only; every target is still delegated. The target
        // must be non-null, because startsWith is called on it.
        if (!target.startsWith("/parakeet")) { //$NON-NLS-1$
            logger.debugf("UberSessionHandler.doHandle"); //$NON-NLS-1$
            logger.debugf("    target     : %s",               target); //$NON-NLS-1$
            logger.debugf("    baseRequest: %s",               baseRequest); //$NON-NLS-1$
        }
        // Delegated unconditionally so that session association for the request is unchanged by
        // the logging filter.
        super.doHandle(target, baseRequest, request, response);
    }

    /**
     * @param target
     * @param baseRequest
     * @param request
     * @param response
     * @throws IOException
     * @throws ServletException
     * @see org.eclipse.jetty.server.session.SessionHandler#doScope(java.lang.String,
     *      org.eclipse.jetty.server.Request, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doScope(final String target,
            final Request baseRequest,
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws IOException, ServletException {
        // Same "/parakeet" filter as doHandle. doScope runs on the way into the handler chain,
        // before doHandle.
        if (!target.startsWith("/parakeet")) { //$NON-NLS-1$
            logger.debugf("UberSessionHandler.doScope"); //$NON-NLS-1$
            logger.debugf("    target     : %s",               target); //$NON-NLS-1$
            logger.debugf("    baseRequest: %s",               baseRequest); //$NON-NLS-1$
        }
        // Delegation happens whether or not the request was logged.
        super.doScope(target, baseRequest, request, response);
    }

    /**
     * @param id
     *        the ID of the session to invalidate.
     * @see org.eclipse.jetty.server.session.SessionHandler#invalidate(java.lang.String)
     */
    @Override
    public void invalidate(final String id) {
        logger.debugf("UberSessionHandler.invalidate"); //$NON-NLS-1$
        logger.debugf("    id     : %s", id); //$NON-NLS-1$
        // Counts invalidation requests by id. This count is not reduced if the id matches no
        // session.
        bean.invalidate();
        super.invalidate(id);
    }

    /**
     * @param request
     * @return
     * @see org.eclipse.jetty.server.session.SessionHandler#newHttpSession(javax.servlet.http.HttpServletRequest)
     */
    @Override
    public HttpSession newHttpSession(final HttpServletRequest request) {
        logger.debugf("UberSessionHandler.newHttpSession"); //$NON-NLS-1$
        logger.debugf("    Request: %s", request); //$NON-NLS-1$
        return super.newHttpSession(request);
    }

    /**
     * @param id
     *        session id of {@link Session} to remove
     * @param invalidate
     *        true if the session should be invalidated
     * @return the removed {@link Session}
     * @see org.eclipse.jetty.server.session.SessionHandler#removeSession(java.lang.String, boolean)
     */
    @Override
    public Session removeSession(final String id, final boolean invalidate) {
        logger.debugf("UberSessionHandler.removeSession"); //$NON-NLS-1$
        logger.debugf("    id         : %s", id); //$NON-NLS-1$
        logger.debugf("    invalidate : %s", invalidate); //$NON-NLS-1$
        // Counted on every call, whether or not a session with this id exists, so the count can
        // exceed the number of sessions actually removed.
        bean.removeSession();
        return super.removeSession(id, invalidate);
    }

    /**
     * Changes the session ID.
     *
     * @param oldId
     *        the current (old) session ID.
     * @param oldExtendedId
     *        the current (old) extended session ID.
     * @param newId
     *        the new session ID.
     * @param newExtendedId
     *        the new extended session ID.
     * @see org.eclipse.jetty.server.session.SessionHandler#renewSessionId(java.lang.String, java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    @Override
    public void renewSessionId(final String oldId,
            final String oldExtendedId,
            final String newId,
            final String newExtendedId) {
        logger.debugf("UberSessionHandler.renewSessionId"); //$NON-NLS-1$
        logger.debugf("    oldId         : %s",               oldId); //$NON-NLS-1$
        logger.debugf("    oldExtendedId : %s",               oldExtendedId); //$NON-NLS-1$
        logger.debugf("    newId         : %s",               newId); //$NON-NLS-1$
        logger.debugf("    newExtendedId : %s",               newExtendedId); //$NON-NLS-1$
        // Each renewal is counted once, before the superclass swaps the ids.
        bean.renewSessionId();
        super.renewSessionId(oldId, oldExtendedId, newId, newExtendedId);
    }

    /**
     * @see org.eclipse.jetty.server.session.SessionHandler#scavenge()
     */
    @Override
    public void scavenge() {
        logger.debugf("UberSessionHandler.scavenge"); //$NON-NLS-1$
        // Counts scavenge passes, not the sessions they expire.
        bean.scavenge();
        super.scavenge();
    }

    /**
     * Called when the inactivity timer of a session expires.
     *
     * @param session
     * @deprecated
     * @see org.eclipse.jetty.server.session.SessionHandler#sessionInactivityTimerExpired(org.eclipse.jetty.server.session.Session)
     */
    @Deprecated
    @Override
    public void sessionInactivityTimerExpired(final Session session) {
        logger.debugf("UberSessionHandler.sessionInactivityTimerExpired"); //$NON-NLS-1$
        logger.debugf("    Session: %s", session); //$NON-NLS-1$
        // This deprecated one-argument variant logs but does not update the bean counter; only the
        // two-argument variant below is counted.
        super.sessionInactivityTimerExpired(session);
    }

    /**
     * Called when the inactivity timer of a session expires.
     *
     * @param session
     * @param now
     * @see org.eclipse.jetty.server.session.SessionHandler#sessionInactivityTimerExpired(org.eclipse.jetty.server.session.Session,
     *      long)
     */
    @Override
    public void sessionInactivityTimerExpired(final Session session, final long now) {
        logger.debugf("UberSessionHandler.sessionInactivityTimerExpired"); //$NON-NLS-1$
        logger.debugf("    session  : %s", session); //$NON-NLS-1$
        // Logs the timestamp twice: once through DateUtil for reading, and once as the raw long
        // for exact comparison.
        logger.debugf("    now      : %s [%d]",          DateUtil.newInstance(now), now); //$NON-NLS-1$
        // Counted before the superclass decides whether the session is actually expired or only
        // reset.
        bean.sessionInactivityTimerExpired();
        super.sessionInactivityTimerExpired(session, now);
    }

    /**
     * @param remote
     * @see org.eclipse.jetty.server.session.SessionHandler#setCheckingRemoteSessionIdEncoding(boolean)
     */
    @Override
    public void setCheckingRemoteSessionIdEncoding(final boolean remote) {
        logger.debugf("Set Checking Remote Session ID Encoding: %s", remote); //$NON-NLS-1$
        super.setCheckingRemoteSessionIdEncoding(remote);
    }

    /**
     * @param httpOnly
     * @see org.eclipse.jetty.server.session.SessionHandler#setHttpOnly(boolean)
     */
    @Override
    public void setHttpOnly(final boolean httpOnly) {
        logger.debugf("Set HTTP Only: %s", httpOnly); //$NON-NLS-1$
        super.setHttpOnly(httpOnly);
    }

    /**
     * @param seconds
     * @see org.eclipse.jetty.server.session.SessionHandler#setMaxInactiveInterval(int)
     */
    @Override
    public void setMaxInactiveInterval(final int seconds) {
        logger.debugf("Set Max Inactive Interval: %d", seconds); //$NON-NLS-1$
        // This is also the path doStart uses to apply the constructor's duration, so that value
        // appears in this log line at start-up too.
        super.setMaxInactiveInterval(seconds);
    }

    /**
     * @param nodeIdInSessionId
     * @see org.eclipse.jetty.server.session.SessionHandler#setNodeIdInSessionId(boolean)
     */
    @Override
    public void setNodeIdInSessionId(final boolean nodeIdInSessionId) {
        logger.debugf("Set Node ID In Session ID: %s", nodeIdInSessionId); //$NON-NLS-1$
        super.setNodeIdInSessionId(nodeIdInSessionId);
    }

    /**
     * @param ageInSeconds
     * @see org.eclipse.jetty.server.session.SessionHandler#setRefreshCookieAge(int)
     */
    @Override
    public void setRefreshCookieAge(final int ageInSeconds) {
        logger.debugf("Set Refresh Cooking: %d", ageInSeconds); //$NON-NLS-1$
        super.setRefreshCookieAge(ageInSeconds);
    }

    /**
     * @param sameSite
     * @see org.eclipse.jetty.server.session.SessionHandler#setSameSite(org.eclipse.jetty.http.HttpCookie.SameSite)
     */
    @Override
    public void setSameSite(final HttpCookie.SameSite sameSite) {
        logger.debugf("Set Same Site: %s", sameSite); //$NON-NLS-1$
        super.setSameSite(sameSite);
    }

    /**
     * @param secureRequestOnly
     * @see org.eclipse.jetty.server.session.SessionHandler#setSecureRequestOnly(boolean)
     */
    @Override
    public void setSecureRequestOnly(final boolean secureRequestOnly) {
        logger.debugf("Set Security Request Only: %s", secureRequestOnly); //$NON-NLS-1$
        super.setSecureRequestOnly(secureRequestOnly);
    }

    /**
     * @param cache
     * @see org.eclipse.jetty.server.session.SessionHandler#setSessionCache(org.eclipse.jetty.server.session.SessionCache)
     */
    @Override
    public void setSessionCache(final SessionCache cache) {
        logger.debugf("Set Session Cache: %s", cache); //$NON-NLS-1$
        super.setSessionCache(cache);
    }

    /**
     * @param cookieName
     * @see org.eclipse.jetty.server.session.SessionHandler#setSessionCookie(java.lang.String)
     */
    @Override
    public void setSessionCookie(final String cookieName) {
        logger.debugf("Set Session Cookie: %s", cookieName); //$NON-NLS-1$
        super.setSessionCookie(cookieName);
    }

    /**
     * @param metaManager
     * @see org.eclipse.jetty.server.session.SessionHandler#setSessionIdManager(org.eclipse.jetty.server.SessionIdManager)
     */
    @Override
    public void setSessionIdManager(final SessionIdManager metaManager) {
        logger.debugf("Set Meta Manager: %s", metaManager); //$NON-NLS-1$
        super.setSessionIdManager(metaManager);
    }

    /**
     * @param param
     * @see org.eclipse.jetty.server.session.SessionHandler#setSessionIdPathParameterName(java.lang.String)
     */
    @Override
    public void setSessionIdPathParameterName(final String param) {
        logger.debugf("Set Session ID Path Parameter Name: %s", param); //$NON-NLS-1$
        super.setSessionIdPathParameterName(param);
    }

    /**
     * @param sessionTrackingModes
     * @see SessionHandler#setSessionTrackingModes(Set)
     */
    @Override
    public void setSessionTrackingModes(final Set<SessionTrackingMode> sessionTrackingModes) {
        // Any superclass constructor call to this override happens before logger is assigned. The
        // null check keeps such an early call from throwing, and the setting is still passed on.
        if (logger != null) {
            logger.debugf("Set Session Tracking Modes: %s", sessionTrackingModes); //$NON-NLS-1$
        }
        // Delegated whether or not anything was logged.
        super.setSessionTrackingModes(sessionTrackingModes);
    }

    /**
     * @param usingCookies
     * @see org.eclipse.jetty.server.session.SessionHandler#setUsingCookies(boolean)
     */
    @Override
    public void setUsingCookies(final boolean usingCookies) {
        logger.debugf("Set Using Cookies: %s", usingCookies); //$NON-NLS-1$
        super.setUsingCookies(usingCookies);
    }

    /**
     * @see org.eclipse.jetty.server.session.SessionHandler#statsReset()
     */
    @Override
    public void statsReset() {
        logger.debugf("UberSessionHandler.statsReset"); //$NON-NLS-1$
        // Resets only the superclass statistics, such as sessions created and session times. The
        // bean's call counters keep their values.
        super.statsReset();
    }

    /**
     * @see org.eclipse.jetty.server.session.SessionHandler#toString()
     */
    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();

        // Produces text such as "UberSessionHandler( #3, maxInactiveInterval=1800s )". The
        // interval is the current superclass value, so before start it may differ from the
        // constructor's duration.
        buffer.append(UberSessionHandler.class.getSimpleName())
              .append("( ")
              .append('#')
              .append(serialNumber)
              .append(", ")
              .append("maxInactiveInterval")
              .append('=')
              .append(getMaxInactiveInterval())
              .append('s')
              .append(" )"); //$NON-NLS-1$

        return buffer.toString();
    }

    /**
     * @param baseRequest
     * @param request
     * @see org.eclipse.jetty.server.session.SessionHandler#checkRequestedSessionId(org.eclipse.jetty.server.Request,
     *      javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected void checkRequestedSessionId(final Request baseRequest, final HttpServletRequest request) {
        // This method has no target argument, so the same "/parakeet" filter is applied to the
        // request's path info instead.
        if (!baseRequest.getPathInfo().startsWith("/parakeet")) { //$NON-NLS-1$
            logger.debugf("UberSessionHandler.checkRequestedSessionId"); //$NON-NLS-1$
            logger.debugf("    Base Request: %s", baseRequest); //$NON-NLS-1$
            logger.debugf("    Request     : %s", request); //$NON-NLS-1$
        }

        // Delegated unconditionally; the check above affects logging only.
        super.checkRequestedSessionId(baseRequest, request);
    }

    /**
     * @throws Exception
     * @see org.eclipse.jetty.server.handler.AbstractHandler#doStart()
     */
    @Override
    protected void doStart() throws Exception {
        // Runs first so that the superclass finishes its own start-up before this subclass
        // overrides any setting or reads values for the dump below.
        super.doStart();

        // The cast truncates the long seconds value to int. For example, 1800 stays 1800, but
        // values beyond Integer.MAX_VALUE wrap around.
        setMaxInactiveInterval((int) maxInactiveInterval.asSeconds());

        logger.debugf("UberSessionHandler.doStart"); //$NON-NLS-1$
        logger.debugf("    HTTP only                            : %s",            getHttpOnly()); //$NON-NLS-1$
        logger.debugf("    Max Cookie age                       : %s",            getMaxCookieAge()); //$NON-NLS-1$
        // Logs the value just applied, not the one configured before start.
        logger.debugf("    Max Inactive Interval                : %ds",           getMaxInactiveInterval()); //$NON-NLS-1$
        logger.debugf("    Refresh Cookie Age                   : %s",            getRefreshCookieAge()); //$NON-NLS-1$
        logger.debugf("    Same site                            : %s",            getSameSite()); //$NON-NLS-1$
        logger.debugf("    Secure Cookies                       : %s",            getSecureCookies()); //$NON-NLS-1$
        logger.debugf("    Secure Request Only                  : %s",            isSecureRequestOnly()); //$NON-NLS-1$
        logger.debugf("    Session Cookie                       : %s",            getSessionCookie()); //$NON-NLS-1$
        logger.debugf("    Session Domain                       : %s",            getSessionDomain()); //$NON-NLS-1$
        logger.debugf("    Session ID manager                   : %s",            getSessionIdManager()); //$NON-NLS-1$
        logger.debugf("    Session ID Path Parameter name       : %s",            getSessionIdPathParameterName()); //$NON-NLS-1$
        logger.debugf("    Session ID Path Parameter name Prefix: %s",            getSessionIdPathParameterNamePrefix()); //$NON-NLS-1$
        logger.debugf("    Session Path                         : %s",            getSessionPath()); //$NON-NLS-1$
        logger.debugf("    Using cookies                        : %s",            isUsingCookies()); //$NON-NLS-1$
        logger.debugf("    --- SessionCache ---"); //$NON-NLS-1$
        // getSessionCache() is dereferenced without a null check, so this requires a session cache
        // to exist once super.doStart has returned.
        logger.debugf("        Eviction policy   : %s",                           getSessionCache().getEvictionPolicy()); //$NON-NLS-1$
        logger.debugf("        Session data store: %s",                           getSessionCache().getSessionDataStore()); //$NON-NLS-1$
    }

    /**
     * @throws Exception
     * @see org.eclipse.jetty.server.handler.AbstractHandler#doStop()
     */
    @Override
    protected void doStop() throws Exception {
        logger.debugf("UberSessionHandler.doStop"); //$NON-NLS-1$

        // Uses the same condition as publishing in the constructor, so unregistration is attempted
        // only in the case where registration was.
        if (SystemUtil.isAlwaysFalse("Let's not unpublish this")) { //$NON-NLS-1$
            try {
                JMXUtil.unpublish(bean.getObjectName());
            } catch (final JMXUtilException e) {
                // An unregister failure is only a warning, so the stop continues.
                logger.warnf(e, "UberSessionCache.shutdown"); //$NON-NLS-1$
            }
        }

        // Called last, so the bean is unregistered before the superclass stop runs and shuts down
        // sessions.
        super.doStop();
    }

    /**
     * @throws Exception
     * @see org.eclipse.jetty.server.session.SessionHandler#shutdownSessions()
     */
    @Override
    protected void shutdownSessions() throws Exception {
        logger.debugf("UberSessionHandler.shutdownSessions"); //$NON-NLS-1$
        // The superclass does the actual shutdown; this override only logs entry.
        super.shutdownSessions();
    }

    /**
     * @return the serial number of this instance.
     */
    int getSerialNumber() {
        // Package-private; the bean calls it for its serialNumber attribute and for its object
        // name.
        return serialNumber;
    }

    /**
     * Java Management Extensions implementation (JMX).
     */
    private class UberSessionHandlerMXBeanImpl implements UberSessionHandlerMXBean {
        /**
         * number of time {@link UberSessionHandler#commit(HttpSession)} is called
         */
        private final AtomicInteger commitCount                        = new AtomicInteger();
        /**
         * number of time {@link UberSessionHandler#complete(HttpSession)} is called
         */
        private final AtomicInteger completeCount                      = new AtomicInteger();
        /**
         * number of times {@link UberSessionHandler#invalidate(String)} is called
         */
        private final AtomicInteger invalidateCount                    = new AtomicInteger();
        /**
         * number of times {@link UberSessionHandler#removeSession(String, boolean)} is called
         */
        private final AtomicInteger removeSessionCount                 = new AtomicInteger();
        /**
         * number of times {@link UberSessionHandler#renewSessionId(String, String, String, String)} is called
         */
        private final AtomicInteger renewSessionIdCount                = new AtomicInteger();
        /**
         * number of times {@link UberSessionHandler#scavenge()} is called
         */
        private final AtomicInteger scavengeCount                      = new AtomicInteger();
        /**
         * number of times {@link UberSessionHandler#sessionInactivityTimerExpired(Session,long)} is called
         */
        private final AtomicInteger sessionInactivityTimerExpiredCount = new AtomicInteger();

        /**
         * All counters start at zero per handler. AtomicInteger keeps concurrent request threads
         * from losing increments, though each count wraps negative after Integer.MAX_VALUE calls.
         */
        UberSessionHandlerMXBeanImpl() {
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getCommitCalledCount()
         */
        @Override
        public int getCommitCalledCount() {
            // Reads the live value, so consecutive reads can differ while requests are being
            // served.
            return commitCount.get();
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getCompleteCalledCount()
         */
        @Override
        public int getCompleteCalledCount() {
            return completeCount.get();
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getEvictionPolicy()
         */
        @Override
        public int getEvictionPolicy() {
            // Returns -2 when no session cache is set; otherwise it returns the cache's own
            // eviction policy value.
            return UberSessionHandler.this.getSessionCache() != null
                ? UberSessionHandler.this.getSessionCache().getEvictionPolicy()
                : -2;
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getInvalidateCalledCount()
         */
        @Override
        public int getInvalidateCalledCount() {
            return invalidateCount.get();
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getMaxCookieAge()
         */
        @Override
        public int getMaxCookieAge() {
            // Qualified with UberSessionHandler.this because an unqualified call here would
            // resolve to this bean's own method of the same name and recurse without end.
            return UberSessionHandler.this.getMaxCookieAge();
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getMaxInactiveInterval()
         */
        @Override
        public int getMaxInactiveInterval() {
            // Must stay qualified for the same reason as getMaxCookieAge; after start it reflects
            // the duration applied in doStart.
            return UberSessionHandler.this.getMaxInactiveInterval();
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getRefreshCookieAge()
         */
        @Override
        public int getRefreshCookieAge() {
            return UberSessionHandler.this.getRefreshCookieAge();
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getRemoveSessionCalledCount()
         */
        @Override
        public int getRemoveSessionCalledCount() {
            return removeSessionCount.get();
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getRenewSessionIdCalledCount()
         */
        @Override
        public int getRenewSessionIdCalledCount() {
            return renewSessionIdCount.get();
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getScavengeCalledCount()
         */
        @Override
        public int getScavengeCalledCount() {
            return scavengeCount.get();
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getSerialNumber()
         */
        @Override
        public int getSerialNumber() {
            // Also qualified to avoid calling itself, since the bean declares a getSerialNumber of
            // its own.
            return UberSessionHandler.this.getSerialNumber();
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getSessionCache()
         */
        @Override
        public String getSessionCache() {
            final SessionCache cache = UberSessionHandler.this.getSessionCache();

            // Returns an empty string instead of null when no cache is set, so the attribute is
            // always a non-null String.
            return cache != null
                ? cache.toString()
                : "";
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getSessionCookie()
         */
        @Override
        public String getSessionCookie() {
            return UberSessionHandler.this.getSessionCookie();
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getSessionCreatedCount()
         */
        @Override
        public int getSessionCreatedCount() {
            // Comes from the superclass statistics, which statsReset clears, unlike the call
            // counters in this bean.
            return UberSessionHandler.this.getSessionsCreated();
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getSessionDomain()
         */
        @Override
        public String getSessionDomain() {
            return UberSessionHandler.this.getSessionDomain();
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getSessionInactivityTimerExpiredCalledCount()
         */
        @Override
        public int getSessionInactivityTimerExpiredCalledCount() {
            return sessionInactivityTimerExpiredCount.get();
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getSessionPath()
         */
        @Override
        public String getSessionPath() {
            return UberSessionHandler.this.getSessionPath();
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getSessionTimeMax()
         */
        @Override
        public long getSessionTimeMax() {
            // This and the three getters below read the superclass session-time statistics live,
            // so they also restart from zero after statsReset.
            return UberSessionHandler.this.getSessionTimeMax();
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getSessionTimeMean()
         */
        @Override
        public double getSessionTimeMean() {
            return UberSessionHandler.this.getSessionTimeMean();
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getSessionTimeStdDev()
         */
        @Override
        public double getSessionTimeStdDev() {
            return UberSessionHandler.this.getSessionTimeStdDev();
        }

        /**
         * @see uber.network.server.core.utils.UberSessionHandlerMXBean#getSessionTimeTotal()
         */
        @Override
        public long getSessionTimeTotal() {
            return UberSessionHandler.this.getSessionTimeTotal();
        }

        /**
         * This and the other package-private increment methods are called only by the matching
         * overrides in the outer handler, each once per call.
         */
        void commit() {
            this.commitCount.incrementAndGet();
        }

        void complete() {
            this.completeCount.incrementAndGet();
        }

        /**
         * @return the ObjectName of this instance.
         */
        ObjectName getObjectName() {
            // Builds a name of the form
            // "<domain>:Thing=UberSession,Type=UberSessionHandler,SerialNumber=<n>". For example,
            // handler #2 ends in "SerialNumber=2", which keeps names unique per instance.
            return JMXUtil.newObjectName(new StringBuilder().append("com.knowtal")
                                                            .append(':')
                                                            .append("Thing=UberSession")
                                                            .append(',')
                                                            .append("Type=UberSessionHandler")
                                                            .append(',')
                                                            .append("SerialNumber=")
                                                            .append(UberSessionHandler.this.getSerialNumber()).toString());
        }

        void invalidate() {
            // Called once per invalidate(String) call on the handler.
            this.invalidateCount.incrementAndGet();
        }

        void removeSession() {
            // Called before the superclass removal runs, so misses are counted too.
            this.removeSessionCount.incrementAndGet();
        }

        void renewSessionId() {
            this.renewSessionIdCount.incrementAndGet();
        }

        void scavenge() {
            this.scavengeCount.incrementAndGet();
        }

        void sessionInactivityTimerExpired() {
            // Only the two-argument inactivity override calls this.
            this.sessionInactivityTimerExpiredCount.incrementAndGet();
        }
    }
}
