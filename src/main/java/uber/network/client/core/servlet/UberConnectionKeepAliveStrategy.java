package uber.network.client.core.servlet;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;

import uber.prime.types.UberDuration;

/**
 * Keeps an idle connection alive for a fixed duration, whatever the response says.
 */
public class UberConnectionKeepAliveStrategy implements ConnectionKeepAliveStrategy {

    private final long keepAliveMilliseconds;

    /**
     * @param keepAlive
     *            How long an idle connection may be reused.
     */
    public UberConnectionKeepAliveStrategy(final UberDuration keepAlive) {
        // The duration is converted once, when the strategy is built.
        this.keepAliveMilliseconds = keepAlive.asMilliseconds();
    }

    /**
     * @return The configured duration in milliseconds.
     */
    @Override
    public long getKeepAliveDuration(final HttpResponse response, final HttpContext context) {
        // The response and context are ignored, so a server's Keep-Alive header never changes the
        // time.
        return this.keepAliveMilliseconds;
    }
}
