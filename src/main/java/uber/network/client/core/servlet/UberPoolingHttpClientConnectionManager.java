/*
 * Extends the HttpClient pooling connection manager for one target host. It counts connection
 * requests, connects and releases in atomic counters, and records a serial number, a creation time
 * and a location exception at construction. Most overrides only delegate to the superclass;
 * requestConnection, connect, releaseConnection, closeIdleConnections, closeExpiredConnections and
 * upgrade log their arguments at debug level first. connect and releaseConnection also call
 * dumpPool, which reads the superclass pool by reflection and prints its leased entries, but which
 * returns at once while its guard reports true. The constructor sets validate-after-inactivity to
 * zero and applies the per-route and total limits, which callers may change afterwards.
 */
package uber.network.client.core.servlet;

import java.io.IOException;
import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpHost;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ConnectionRequest;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.AbstractConnPool;
import org.apache.http.pool.PoolEntry;
import org.apache.http.pool.PoolEntryCallback;
import org.apache.http.pool.PoolStats;
import org.apache.http.protocol.HttpContext;

import uber.prime.exceptions.UberLocationException;
import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;
import uber.prime.utils.ClassUtil;
import uber.prime.utils.DateUtil;
import uber.prime.utils.SystemUtil;

final public class UberPoolingHttpClientConnectionManager extends PoolingHttpClientConnectionManager {
    /**
     * Shared by every instance; because of incrementAndGet during field initialisation, the first
     * manager gets serial 1, the second 2, and so on, without locking.
     */
    static final AtomicLong NEXT_SERIAL_NUMBER = new AtomicLong(0);
    /**
     * Created during construction, so its stack trace records where this manager was built; it is
     * not thrown here, only kept and handed out by getBirth.
     */
    final private Exception birth = new UberLocationException();
    /**
     * Counts connect calls; getConnectCount, getReleaseCount and getRequestCount return the live
     * AtomicLong objects rather than snapshots, so callers see later updates.
     */
    final private AtomicLong connectCount = new AtomicLong(0);
    /**
     * Construction time from DateUtil.newInstance; getCreatedAt returns this same Calendar object.
     */
    final private Calendar createdAt = DateUtil.newInstance();
    final private AtomicLong releaseCount = new AtomicLong(0);
    final private AtomicLong requestCount = new AtomicLong(0);
    final private long serialNumber = NEXT_SERIAL_NUMBER.incrementAndGet();
    final private ModernLogger logger = LoggerFacade.getInstanceByClassName(UberPoolingHttpClientConnectionManager.class, "uber-pooling-http-client-connection-manager");
    /**
     * Host this manager was created for; within this class it is read only by toString and
     * getTargetHost, not by routing.
     */
    final private String targetHost;
    /**
     * Volatile so a shutdown on one thread is seen by isShutdown on another; it starts false and
     * is set but never cleared.
     */
    volatile private boolean shutdown;

    @Override
    public void close() {
        super.close();
    }

    @Override
    public void closeExpiredConnections() {
        // Logs without an isDebugEnabled check, unlike the other logging overrides, because it
        // formats only one fixed line.
        logger.debugf("Close Expired Connections");

        super.closeExpiredConnections();
    }

    @Override
    public void closeIdleConnections(final long idleTimeout, final TimeUnit tunit) {
        // The debug guard keeps the formatted lines from being built when debug output is off.
        if (logger.isDebugEnabled()) {
            logger.debugf("Close Idle Connections");
            logger.debugf("    Idle Timer: %d %s", idleTimeout, tunit);
        }

        super.closeIdleConnections(idleTimeout, tunit);
    }

    @Override
    public void connect(final HttpClientConnection managedConn, final HttpRoute route, final int connectTimeout, final HttpContext context) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debugf("Connect");
            logger.debugf("    managedConn   : %s", managedConn);
            logger.debugf("    route         : %s", route);
            logger.debugf("    connectTimeout: %d", connectTimeout);
            logger.debugf("    context       : %s", context);
        }

        // dumpPool runs before counting and connecting; while its guard holds it returns
        // immediately.
        this.dumpPool();

        // Incremented before super.connect, so a connect that throws IOException is still counted.
        connectCount.incrementAndGet();

        super.connect(managedConn, route, connectTimeout, context);
    }

    /**
     * Returns the exception captured in the constructor, whose stack trace shows the call site
     * that created this manager.
     */
    public Exception getBirth() {
        return birth;
    }

    /**
     * Live counter; call get() on it to read the current value.
     */
    public AtomicLong getConnectCount() {
        return connectCount;
    }

    @Override
    public ConnectionConfig getConnectionConfig(final HttpHost host) {
        return super.getConnectionConfig(host);
    }

    public Calendar getCreatedAt() {
        return createdAt;
    }

    @Override
    public ConnectionConfig getDefaultConnectionConfig() {
        return super.getDefaultConnectionConfig();
    }

    @Override
    public int getDefaultMaxPerRoute() {
        return super.getDefaultMaxPerRoute();
    }

    @Override
    public SocketConfig getDefaultSocketConfig() {
        return super.getDefaultSocketConfig();
    }

    @Override
    public int getMaxPerRoute(final HttpRoute route) {
        return super.getMaxPerRoute(route);
    }

    @Override
    public int getMaxTotal() {
        return super.getMaxTotal();
    }

    public AtomicLong getReleaseCount() {
        return releaseCount;
    }

    public AtomicLong getRequestCount() {
        return requestCount;
    }

    @Override
    public Set<HttpRoute> getRoutes() {
        return super.getRoutes();
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    @Override
    public SocketConfig getSocketConfig(final HttpHost host) {
        return super.getSocketConfig(host);
    }

    @Override
    public PoolStats getStats(final HttpRoute route) {
        return super.getStats(route);
    }

    public String getTargetHost() {
        return targetHost;
    }

    @Override
    public PoolStats getTotalStats() {
        return super.getTotalStats();
    }

    @Override
    public int getValidateAfterInactivity() {
        return super.getValidateAfterInactivity();
    }

    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public void releaseConnection(final HttpClientConnection managedConn, final Object state, final long keepalive, final TimeUnit tunit) {
        if (logger.isDebugEnabled()) {
            logger.debugf("Release Connection");
            logger.debugf("    managedConn: %s", managedConn);
            logger.debugf("    state      : %s", state);
            logger.debugf("    keepAlive  : %d %s", keepalive, tunit);
        }

        // Counted before the dump and the superclass call, so a release whose superclass call
        // throws is still counted.
        releaseCount.incrementAndGet();

        this.dumpPool();

        super.releaseConnection(managedConn, state, keepalive, tunit);
    }

    @Override
    public ConnectionRequest requestConnection(final HttpRoute route, final Object state) {
        if (logger.isDebugEnabled()) {
            logger.debugf("Request Connection");
            logger.debugf("    Route: %s", route);
            logger.debugf("    State: %s", state);
        }

        // Counted when the request is made, before any connection is leased, so a request that
        // later times out or is cancelled still counts.
        requestCount.incrementAndGet();

        return super.requestConnection(route, state);
    }

    @Override
    public void routeComplete(final HttpClientConnection managedConn, final HttpRoute route, final HttpContext context) throws IOException {
        super.routeComplete(managedConn, route, context);
    }

    @Override
    public void setConnectionConfig(final HttpHost host, final ConnectionConfig connectionConfig) {
        super.setConnectionConfig(host, connectionConfig);
    }

    @Override
    public void setDefaultConnectionConfig(final ConnectionConfig defaultConnectionConfig) {
        super.setDefaultConnectionConfig(defaultConnectionConfig);
    }

    @Override
    public void setDefaultMaxPerRoute(final int max) {
        super.setDefaultMaxPerRoute(max);
    }

    @Override
    public void setDefaultSocketConfig(final SocketConfig defaultSocketConfig) {
        super.setDefaultSocketConfig(defaultSocketConfig);
    }

    @Override
    public void setMaxPerRoute(final HttpRoute route, final int max) {
        super.setMaxPerRoute(route, max);
    }

    @Override
    public void setMaxTotal(final int max) {
        super.setMaxTotal(max);
    }

    @Override
    public void setSocketConfig(final HttpHost host, final SocketConfig socketConfig) {
        super.setSocketConfig(host, socketConfig);
    }

    @Override
    public void setValidateAfterInactivity(final int ms) {
        super.setValidateAfterInactivity(ms);
    }

    @Override
    public void shutdown() {
        // The flag is set before super.shutdown, so isShutdown already returns true while the pool
        // is closing, and it stays true if the superclass throws.
        shutdown = true;
        super.shutdown();
    }

    @Override
    public String toString() {
        // Reads the default socket config from the superclass on each call, so the text reflects
        // later setDefaultSocketConfig calls.
        return this.getClass().getSimpleName() + "( #" + serialNumber + ", targetHost=[" + targetHost + "], defaultSocketConfig=" + getDefaultSocketConfig() + " )";
    }

    @Override
    public void upgrade(final HttpClientConnection managedConn, final HttpRoute route, final HttpContext context) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debugf("Upgrade");
            logger.debugf("    Managed Conn: %s", managedConn);
            logger.debugf("    Route       : %s", route);
            logger.debugf("    Context     : %s", context);
        }

        super.upgrade(managedConn, route, context);
    }

    @Override
    protected void enumAvailable(final PoolEntryCallback<HttpRoute, ManagedHttpClientConnection> callback) {
        super.enumAvailable(callback);
    }

    @Override
    protected void enumLeased(final PoolEntryCallback<HttpRoute, ManagedHttpClientConnection> callback) {
        super.enumLeased(callback);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    private void dumpPool() {
        // Returns before any reflection whenever SystemUtil.isAlwaysTrue reports true for this
        // label, so the body below runs only when that call returns false.
        if (SystemUtil.isAlwaysTrue("Don't do this")) {
            return;
        }

        // Looks up the superclass's private field named pool by reflection; a null result skips
        // the whole dump.
        final ClassUtil.UberField poolField = ClassUtil.getDeclaredField(this, "pool");

        if (poolField != null) {
            try {
                poolField.setAccessible(true);

                // Unchecked cast of the field value to the library's connection pool type, keyed
                // by route.
                AbstractConnPool<HttpRoute, ManagedHttpClientConnection, PoolEntry<HttpRoute, ManagedHttpClientConnection>> pool = (AbstractConnPool<HttpRoute, ManagedHttpClientConnection, PoolEntry<HttpRoute, ManagedHttpClientConnection>>) poolField.getValue(this);

                SystemUtil.println("XXX pool: " + pool);

                // timeToLive and tunit are read from the pool instance; if either lookup returns
                // null, the following setAccessible call throws and the catch below prints the
                // stack trace.
                final ClassUtil.UberField timeToLiveField = ClassUtil.getDeclaredField(pool, "timeToLive");

                timeToLiveField.setAccessible(true);

                final Long timeToLive = (Long) timeToLiveField.getValue(pool);

                SystemUtil.println("    timeToLive: " + timeToLive);

                final ClassUtil.UberField tunitField = ClassUtil.getDeclaredField(pool, "tunit");

                tunitField.setAccessible(true);

                final TimeUnit tunit = (TimeUnit) tunitField.getValue(pool);

                SystemUtil.println("    tunit     : " + tunit);
                final ClassUtil.UberField leasedField = ClassUtil.getDeclaredField(pool, "leased");

                leasedField.setAccessible(true);

                // Raw set of the entries currently leased from the pool; each one is printed with
                // its expiry, the time left until that expiry, and its last update time.
                final Set<PoolEntry> leased = (Set<PoolEntry>) leasedField.getValue(pool);

                SystemUtil.println("    leased    : ");
                leased.forEach(poolEntry -> {
                    SystemUtil.println("        route: " + poolEntry + " [" + poolEntry.getClass() + "]");
                    // Time left is expiry minus now, in milliseconds; for example, expiry 10000
                    // and now 4000 prints 6000, and a negative value means the entry's expiry has
                    // already passed.
                    SystemUtil.println("            expiry : " + poolEntry.getExpiry() + " // " + (poolEntry.getExpiry() - DateUtil.getCurrentTimeMillis()));
                    SystemUtil.println("            updated: " + poolEntry.getUpdated());
                });
            } catch (Exception e) {
                // Any reflection or cast failure is printed to SystemUtil's stdout and swallowed,
                // so connect and releaseConnection carry on normally.
                e.printStackTrace(SystemUtil.getStdout());
            }
        }
    }

    /**
     * The registry maps scheme names to socket factories for the superclass; the limits are
     * applied only after super() has built the pool.
     */
    public UberPoolingHttpClientConnectionManager(final Registry<ConnectionSocketFactory> factory, final String targetHost, final int defaultMaxPerRoute, final int maxTotal) {
        super(factory);

        this.targetHost = targetHost;

        // Zero disables HttpClient's stale-connection check before a pooled connection is reused;
        // the factory replaces this value afterwards when it is given a duration.
        this.setValidateAfterInactivity(0);
        this.setDefaultMaxPerRoute(defaultMaxPerRoute);
        this.setMaxTotal(maxTotal);
    }
}
