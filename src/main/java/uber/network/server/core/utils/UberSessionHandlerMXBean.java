package uber.network.server.core.utils;

/**
 * Java Management Extensions interface (JMX).
 */
public interface UberSessionHandlerMXBean {
    /**
     * @return the number of time {@link UberSessionHandler#commit(javax.servlet.http.HttpSession)} is called.
     */
    int getCommitCalledCount();

    /**
     * @return the number of time {@link UberSessionHandler#complete(javax.servlet.http.HttpSession)} is called.
     */
    int getCompleteCalledCount();

    /**
     * @return the eviction policy.
     */
    int getEvictionPolicy();

    /**
     * @return the number of time {@link UberSessionHandler#invalidate(java.lang.String)} is called.
     */
    int getInvalidateCalledCount();

    /**
     * @return the cookie max age in seconds.
     */
    int getMaxCookieAge();

    /**
     * @return the maximum number of seconds to elapse between client requests before the session manager will invalidate
     *         the session.
     */
    int getMaxInactiveInterval();

    /**
     * @return the number of seconds before a session cookie is refreshed.
     */
    int getRefreshCookieAge();

    /**
     * @return the number of time
     *         {@link UberSessionHandler#removeSession(java.lang.String,boolean)} is called.
     */
    int getRemoveSessionCalledCount();

    /**
     * @return the number of time
     *         {@link UberSessionHandler#renewSessionId(String,String,String,String)} is called.
     */
    int getRenewSessionIdCalledCount();

    /**
     * @return the number of time {@link UberSessionHandler#scavenge()} is called.
     */
    int getScavengeCalledCount();

    /**
     * @return the serial number of the session handler.
     */
    int getSerialNumber();

    /**
     * @return the session cache.
     */
    String getSessionCache();

    /**
     * @return the session cookie.
     */
    String getSessionCookie();

    /**
     * @return the number of sessions created.
     */
    int getSessionCreatedCount();

    /**
     * @return the session domain.
     */
    String getSessionDomain();

    /**
     * @return the number of time
     *         {@link UberSessionHandler#sessionInactivityTimerExpired(org.eclipse.jetty.server.session.Session,long)} is called.
     */
    int getSessionInactivityTimerExpiredCalledCount();

    /**
     * @return the session path.
     */
    String getSessionPath();

    /**
     * @return the maximum amount time that a session has been active.
     */
    long getSessionTimeMax();

    /**
     * @return the mean time that each session has been active.
     */
    double getSessionTimeMean();

    /**
     * @return the standard deviation of session activity times.
     */
    double getSessionTimeStdDev();

    /**
     * @return the total amount of time of all session activity.
     */
    long getSessionTimeTotal();
}
