/*
 * Extends HttpClient's BasicHttpClientConnectionManager with a title and a serial number shared
 * across the process, so instances can be told apart in logs and compared. Each construction takes
 * the next value from a static atomic counter. Equality and hash code rest only on that number, so
 * two distinct managers are never equal while the counter has not wrapped.
 */
package uber.network.client.core.httpclient;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.conn.HttpClientConnectionOperator;
import org.apache.http.conn.HttpConnectionFactory;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

import uber.prime.utils.HashUtil;

public class UberHttpClientConnectionManager extends BasicHttpClientConnectionManager {

    /**
     * incrementAndGet is atomic, so concurrent constructions never share a number, and the first
     * manager gets 1.
     */
    private static final AtomicLong NEXT_SERIAL_NUMBER = new AtomicLong(0);

    private final long serialNumber = NEXT_SERIAL_NUMBER.incrementAndGet();

    private final String title;

    UberHttpClientConnectionManager(final String title, final HttpClientConnectionOperator httpClientConnectionOperator,
            final HttpConnectionFactory<HttpRoute, ManagedHttpClientConnection> connFactory) {
        super(httpClientConnectionOperator, connFactory);
        this.title = title;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof UberHttpClientConnectionManager)) {
            return false;
        }

        final UberHttpClientConnectionManager manager = (UberHttpClientConnectionManager) obj;
        // The title is ignored, so two managers with the same title are still unequal.
        return this.serialNumber == manager.serialNumber;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int retval = 17;
        // With 17 as the seed, this is 629 plus HashUtil's hash of the serial number.
        retval = (37 * retval) + HashUtil.calculate(this.serialNumber);
        return retval;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // getSocketConfig comes from the base manager, so the text shows its current socket
        // settings next to the number and title.
        return "UberHttpClientConnectionManager( " +
                "#" + this.serialNumber +
                ", title=" + this.title +
                ", socketConfig=" + getSocketConfig() +
                " )";
    }

}
