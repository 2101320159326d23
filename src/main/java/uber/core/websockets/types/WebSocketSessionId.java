package uber.core.websockets.types;

import java.util.Objects;

import uber.prime.utils.ClassUtil;

/**
 * Identifies a web socket session: a session id within a domain. Its text form is {@code sessionId@domain}, which the
 * {@code (String)} constructor reads back.
 */
public final class WebSocketSessionId {
    /** The session id of no session. */
    public static final WebSocketSessionId EMPTY = new WebSocketSessionId("", "");

    private final SessionId sessionId;
    private final String domain;

    /**
     * Initialize a session id.
     *
     * @param sessionId
     *            the id of the session.
     * @param domain
     *            the domain of the session.
     */
    public WebSocketSessionId(final String sessionId, final String domain) {
        this.sessionId = new SessionId(sessionId);
        this.domain = domain;
    }

    /**
     * Initialize a session id from its text form.
     *
     * @param text
     *            {@code sessionId@domain}; text without {@code @} is a session id without a domain.
     */
    @ClassUtil.NewInstanceConstructor
    public WebSocketSessionId(final String text) {
        // Only the first '@' splits, so the domain may contain '@'. Example: "abc@x@y" gives id
        // "abc" and domain "x@y".
        int at = text.indexOf('@');
        this.sessionId = new SessionId(at < 0 ? text : text.substring(0, at));
        // Text without '@' gets the empty domain, the same as EMPTY.
        this.domain = at < 0 ? "" : text.substring(at + 1);
    }

    /**
     * Get the id of the session.
     *
     * @return the id.
     */
    public SessionId getSessionId() {
        return sessionId;
    }

    /**
     * Get the domain of the session.
     *
     * @return the domain.
     */
    public String getDomain() {
        return domain;
    }

    @Override
    public boolean equals(final Object other) {
        if ( this == other ) {
            return true;
        }
        if ( !(other instanceof WebSocketSessionId) ) {
            return false;
        }
        WebSocketSessionId that = (WebSocketSessionId) other;
        // Both parts count: the same session id in two domains is two different sessions.
        return sessionId.equals(that.sessionId) && Objects.equals(domain, that.domain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionId, domain);
    }

    /**
     * Get the text form.
     *
     * @return {@code sessionId@domain}.
     */
    @Override
    public String toString() {
        // Example: id "s1" in domain "chat" gives "s1@chat". EMPTY gives "@", which reads back as
        // a value equal to EMPTY.
        return sessionId + "@" + domain;
    }

    /**
     * The id of a session.
     */
    public static final class SessionId {
        private final String value;

        /**
         * The constructor is private, so only WebSocketSessionId creates session ids.
         */
        private SessionId(final String value) {
            this.value = value;
        }

        /**
         * Get the id in the form stored in and sent to the database.
         *
         * @return the id.
         */
        public String toSqlForm() {
            return value;
        }

        @Override
        public boolean equals(final Object other) {
            // Null values compare equal, so ids built from null strings match each other.
            return other instanceof SessionId && Objects.equals(value, ((SessionId) other).value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
