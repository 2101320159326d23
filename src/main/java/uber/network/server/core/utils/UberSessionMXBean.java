package uber.network.server.core.utils;

/**
 * Java Management Extensions interface (JMX).
 *
 */
public interface UberSessionMXBean {
    /**
     * @return the session creation time as a {@link String}.
     */
    String getCreationTime();

    /**
     * @return the extended id for the session.
     */
    String getExtendedId();

    /**
     * @return the session id as a {@link String}.
     */
    String getId();

    /**
     * @return the time the session has been inactive.
     */
    int getInactiveTime();

    /**
     * @return the last time the session was accessed as a {@link String}.
     */
    String getLastAccessTime();

    /**
     * @return the maximum amount of time the session can be inactive.
     */
    int getMaxInactiveTimeout();

    /**
     * @return the {@link UberSessionHandler} as a {@link String}.
     */
    String getSessionHandler();

    /**
     * @return whether the session is currently invalid.
     */
    boolean isInvalid();

    /**
     * @return whether the session is currently valid.
     */
    boolean isValid();
}
