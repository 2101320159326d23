/*
 * Builds and caches one pooling connection manager per target host string, together with the HTTP
 * client context and SSL socket factory made for it. getInstance holds the class lock and returns
 * the cached FactoryResult when caching is on and the host is already known. Otherwise it
 * registers plain and SSL socket factories, builds a request config, adds preemptive basic
 * authentication when an SSL context is given, creates an UberPoolingHttpClientConnectionManager
 * with defaulted limits, and stores the result through register. Any exception inside getInstance
 * is wrapped in UberPoolingHttpClientConnectionManagerFactoryException. shutdown walks a copy of
 * the cache, and the nested socket factories count their socket operations before delegating to
 * the library.
 */
package uber.network.client.core.servlet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import uber.prime.exceptions.UberException;
import uber.prime.exceptions.UberLocationException;
import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;
import uber.prime.types.UberDuration;
import uber.prime.utils.CollectionUtil;
import uber.prime.utils.NetworkUtil;
import uber.prime.utils.PropertiesUtil;
import uber.prime.utils.SystemUtil;
import uber.prime.utils.ValidateUtils;

/**
 * This class is responsible for returning PoolingHttpClientConnectionManager's
 * for specific target hosts.
 */
public final class UberPoolingHttpClientConnectionManagerFactory {
    /**
     * Read once at class load from the property named after this class plus .cacheEnabled,
     * defaulting to true; when false, every getInstance call builds a new manager and nothing is
     * stored in the map.
     */
    private final static boolean CACHE_ENABLED = PropertiesUtil.getProperty(UberPoolingHttpClientConnectionManagerFactory.class.getName() + ".cacheEnabled", true);
    private final static ModernLogger LOGGER = LoggerFacade.getInstanceByClassName(UberPoolingHttpClientConnectionManagerFactory.class, "uber-pooling-http-client-connection-manager-factory");
    /**
     * Maps target host to its FactoryResult; every read and write goes through a static
     * synchronized method, so the class lock guards the map.
     */
    private static final Map<String, FactoryResult> knownConnectionManagers = CollectionUtil.newMap("Known Connection Managers", String.class);

    /**
     * This will return a safe copy of the known connection managers.
     *
     * @return The known connection managers.
     */
    public static synchronized Collection<FactoryResult> cloneManagers() {
        // Copies the values under the class lock, so callers can iterate without holding it while
        // other threads register or unregister.
        return new ArrayList<FactoryResult>(knownConnectionManagers.values());
    }

    /**
     * Returns the cached result for the target host, or creates and registers a new one.
     *
     * @param sslContext                The Context for SSL connections, or null for the default.
     * @param provider                  The Credentials Provider for this connection.
     * @param targetHost                A String that represents the target host.
     * @param contentCompressionEnabled Whether content compression is enabled.
     * @param redirectsEnabled          Whether redirects are followed.
     * @param socketTimeout             The socket timeout.
     * @param maxConnectionsTotal       The maximum total connections; values below 1 use the default.
     * @param defaultMaxPerRoute        The maximum connections per route; values below 1 use the default.
     * @param validateAfterInactivity   The inactivity period after which connections are validated.
     * @return The factory result for the target host.
     * @throws UberPoolingHttpClientConnectionManagerFactoryException On error.
     */
    public static synchronized FactoryResult getInstance(final SSLContext sslContext,
                                                         final CredentialsProvider provider,
                                                         final String targetHost,
                                                         final boolean contentCompressionEnabled,
                                                         final boolean redirectsEnabled,
                                                         final int socketTimeout,
                                                         final int maxConnectionsTotal,
                                                         final int defaultMaxPerRoute,
                                                         final UberDuration validateAfterInactivity) throws UberPoolingHttpClientConnectionManagerFactoryException {
        try {
            // A cache hit returns the earlier result unchanged, so the SSL context, provider,
            // timeouts and limits passed in this call are ignored for a host already seen.
            if (containsTarget(targetHost)) {
                return knownConnectionManagers.get(targetHost);
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debugf("Create Connection Factory");
                LOGGER.debugf("    Target Host                : %s", targetHost);
                LOGGER.debugf("    SSL Context                : %s", sslContext);
                LOGGER.debugf("    Provider                   : %s", provider);
                LOGGER.debugf("    Content Compression Enabled: %s", contentCompressionEnabled);
                LOGGER.debugf("    Redirects Enabled          : %s", redirectsEnabled);
                LOGGER.debugf("    Socket Timeout             : %d", socketTimeout);
                LOGGER.debugf("    Max Connections Total      : %d", maxConnectionsTotal);
                LOGGER.debugf("    Default Max Per Route      : %d", defaultMaxPerRoute);
                LOGGER.debugf("    Validate After Inactivity  : %s", validateAfterInactivity);
            }

            // An empty host is reported with a printed message and the call location, but creation
            // still proceeds; the check further down applies to it only when an SSL context was
            // supplied.
            if (targetHost.isEmpty()) {
                SystemUtil.println("UberPoolingHttpClientConnectionManagerFactory received a taget host that is the empty string.  Please tell Robin.");
                SystemUtil.printLocation();
            }

            // With no context given, the JVM default SSLContext is used; SSLContext.getDefault can
            // throw NoSuchAlgorithmException, which the catch below wraps.
            final UberSSLConnectionSocketFactory sslSocketFactory = new UberSSLConnectionSocketFactory((sslContext == null) ? SSLContext.getDefault() : sslContext);
            // The registry maps URI scheme names to socket factories: http uses the shared plain
            // singleton, while https gets the new counting SSL factory built above.
            final Registry<ConnectionSocketFactory> factory = RegistryBuilder.<ConnectionSocketFactory>create().
                                                                  register("http", UberPlainConnectionSocketFactory.getSocketFactory()).
                                                                  register("https", sslSocketFactory).
                                                                  build();
            // Only compression, redirects and socket timeout are set on the request config;
            // connect and connection-request timeouts keep the RequestConfig defaults.
            final HttpClientContext httpClientContext = HttpClientContext.create();
            final RequestConfig.Builder requestConfigBuilder = RequestConfig.custom().
                    setContentCompressionEnabled(contentCompressionEnabled).
                    setRedirectsEnabled(redirectsEnabled).
                    setSocketTimeout(socketTimeout);

            httpClientContext.setRequestConfig(requestConfigBuilder.build());

            // Credentials and the auth cache are attached only when a custom SSL context is given;
            // with a null context the provider argument is not used at all.
            if (sslContext != null) {
                // Checks that the host is not empty before it is used to build the https HttpHost
                // below.
                ValidateUtils.isFalse(targetHost.isEmpty(), "The caller configured SSL but did not set the Target Host.");

                final AuthCache authCache = new BasicAuthCache();
                // Port 443 and scheme https are fixed, so the cached BasicScheme, which sends
                // basic credentials without waiting for a challenge, matches requests to this host
                // on the default https port only; other ports or plain http get no preemptive
                // auth.
                final HttpHost httpHost = new HttpHost(targetHost, 443, "https");

                authCache.put(httpHost, new BasicScheme());

                httpClientContext.setCredentialsProvider(provider);
                httpClientContext.setAuthCache(authCache);
            }

            // Limits below 1 fall back to 32 per route and 1024 in total; for example,
            // defaultMaxPerRoute 0 and maxConnectionsTotal 200 give 32 per route and 200 in total.
            final PoolingHttpClientConnectionManager manager = new UberPoolingHttpClientConnectionManager(factory, targetHost, (defaultMaxPerRoute < 1) ? 32 : defaultMaxPerRoute, (maxConnectionsTotal < 1) ? 1024 : maxConnectionsTotal);

            if (validateAfterInactivity != null) {
                // Converts the duration to milliseconds for the library, replacing the zero the
                // manager's constructor set.
                manager.setValidateAfterInactivity((int) validateAfterInactivity.asMilliseconds());
            }else if (!NetworkUtil.isOmeyBox()) {
                // Without a duration the manager keeps the constructor's zero; the missing timer
                // is logged as a warning with the call location unless NetworkUtil.isOmeyBox()
                // returns true.
                LOGGER.warnf(new UberLocationException(), "This connection manager was invoked without an Inactivity timer.  Please tell Robin.");
            }

            // register runs under the same class lock as the lookup above, so with caching on, two
            // threads asking for one new host cannot both store a manager.
            return register(targetHost, sslSocketFactory, httpClientContext, manager);
        } catch (Exception exception) {
            // Checked and runtime exceptions alike are wrapped, including failures from the
            // validation and SSL setup above.
            throw new UberPoolingHttpClientConnectionManagerFactoryException(exception);
        }
    }

    /**
     * This will shutdown all known connection managers.
     */
    public static void shutdown() {
        // Not synchronized itself: it iterates a snapshot, so entries registered after the copy is
        // taken are neither removed nor shut down by this call.
        cloneManagers().forEach(result -> {
            // Removes the manager from the cache before shutting it down, so a concurrent
            // getInstance never receives a manager that is already shut down.
            unregister(result);

            result.getConnectionManager().shutdown();
        });
    }

    private static synchronized boolean containsTarget(final String targetHost) {
        // Always false when caching is disabled, which makes getInstance build a fresh manager on
        // each call.
        return (CACHE_ENABLED && knownConnectionManagers.containsKey(targetHost));
    }

    private static synchronized FactoryResult register(final String targetHost,
                                                       final UberSSLConnectionSocketFactory sslSocketFactory,
                                                       final HttpClientContext httpClientContext,
                                                       final PoolingHttpClientConnectionManager connectionManager) {
        // The diagnostic printout runs only if SystemUtil.isAlwaysFalse returns true for this
        // label.
        if (SystemUtil.isAlwaysFalse("Use this for debugging the race condition.")) {
            System.out.println("XXX Register");
            System.out.println("    Target Host              : " + targetHost);
            System.out.println("    SSL Socket Factory       : " + sslSocketFactory);
            System.out.println("    HTTP Client Context      : " + httpClientContext);
            System.out.println("    Connection Manager       : " + connectionManager);
            System.out.println("    Known Connection Managers: " + knownConnectionManagers.keySet());
        }

        if (CACHE_ENABLED) {
            // Checks that no result is already stored for this host before a second one is put;
            // getInstance has already checked containsTarget under the same lock.
            ValidateUtils.isFalse(knownConnectionManagers.containsKey(targetHost), "Something has gone horribly wrong with %s", targetHost);
        }

        final FactoryResult result = new FactoryResult(httpClientContext, sslSocketFactory, targetHost, connectionManager);

        if (CACHE_ENABLED) {
            LOGGER.debugf("Register [%s] =[%s]", result.getTargetHost(), result);

            // Keyed by the result's host, which is the same targetHost string that getInstance
            // looked up.
            knownConnectionManagers.put(result.getTargetHost(), result);
        }

        return result;
    }

    /**
     * Removes by host key rather than by identity, and does nothing when caching is disabled.
     */
    private static synchronized void unregister(final FactoryResult result) {
        if (CACHE_ENABLED) {
            LOGGER.debugf("Unregister [%s]", result.getTargetHost());

            knownConnectionManagers.remove(result.getTargetHost());
        }
    }

    /**
     * This class contains the results of our connection factory.
     */
    public static class FactoryResult {
        /**
         * Shared by every result, so serial numbers run 1, 2, 3 across hosts in creation order.
         */
        private static final AtomicLong NEXT_SERIAL_NUMBER = new AtomicLong(0);
        final private PoolingHttpClientConnectionManager connectionManager;
        final private HttpClientContext httpClientContext;
        final private long serialNumber;
        final private String targetHost;

        /**
         * Sole constructor.
         *
         * @param httpClientContext The HTTP Client Context.
         * @param sslSocketFactory  A non-null SSL Socket Factory.
         * @param targetHost        The target host for this Factory.
         * @param connectionManager The connection manager for the target host.
         */
        FactoryResult(final HttpClientContext httpClientContext, final UberSSLConnectionSocketFactory sslSocketFactory, final String targetHost, final PoolingHttpClientConnectionManager connectionManager) {
            this.connectionManager = connectionManager;
            this.httpClientContext = httpClientContext;

            serialNumber = NEXT_SERIAL_NUMBER.incrementAndGet();
            this.targetHost = targetHost;
        }

        /**
         * Declared as the library type; when built by getInstance it is an
         * UberPoolingHttpClientConnectionManager.
         */
        public PoolingHttpClientConnectionManager getConnectionManager() {
            return connectionManager;
        }

        /**
         * @return The HttpClient context.
         */
        public HttpClientContext getHttpClientContext() {
            return httpClientContext;
        }

        /**
         * @return The target host for this Factory result.
         */
        public String getTargetHost() {
            return targetHost;
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() + "( #" + serialNumber + ", targetHost=" + targetHost + " )";
        }
    }

    /**
     * This Socket Factory can be used when SSL is not needed.
     */
    public static class UberPlainConnectionSocketFactory extends PlainConnectionSocketFactory {
        /**
         * This is a simple singleton implementation for this Factory.
         *
         * @return A non-null PlainConnectionSocketFactory instance.
         */
        public static PlainConnectionSocketFactory getSocketFactory() {
            // Each call returns the same instance, so its counters add up across every manager
            // this factory builds.
            return INSTANCE;
        }

        /**
         * Initialised when the class loads, before any static method can run, so getSocketFactory
         * does not return null even though the field is declared below it.
         */
        private static final UberPlainConnectionSocketFactory INSTANCE = new UberPlainConnectionSocketFactory();

        /**
         * Counts connectSocket calls; the increment comes first, so calls whose superclass call
         * throws are also counted.
         */
        final private AtomicLong connectCount = new AtomicLong(0);

        /**
         * Counts createSocket calls in the same way, before delegating.
         */
        final private AtomicLong createCount = new AtomicLong(0);

        /**
         * Sole Constructor.
         */
        UberPlainConnectionSocketFactory() {
        }

        @Override
        public Socket connectSocket(final int connectTimeout, final Socket socket, final HttpHost host, final InetSocketAddress remoteAddress, final InetSocketAddress localAddress, final HttpContext context) throws IOException {
            connectCount.incrementAndGet();

            return super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
        }

        @Override
        public Socket createSocket(final HttpContext context) throws IOException {
            createCount.incrementAndGet();

            return super.createSocket(context);
        }
    }

    /**
     * Carries the exception caught in getInstance as its cause.
     */
    public static class UberPoolingHttpClientConnectionManagerFactoryException extends UberException {
        UberPoolingHttpClientConnectionManagerFactoryException(final Exception exception) {
            super(exception);
        }
    }

    /**
     * An SSL Socket Factory that counts the socket operations it performs.
     */
    public static class UberSSLConnectionSocketFactory extends SSLConnectionSocketFactory {
        private static final AtomicLong NEXT_SERIAL_NUMBER = new AtomicLong(0);

        final private AtomicLong connectCount = new AtomicLong(0);

        final private AtomicLong createCount = new AtomicLong(0);

        final private AtomicLong createLayeredCount = new AtomicLong(0);

        final private AtomicLong prepareCount = new AtomicLong(0);
        final private long serialNumber;

        /**
         * Sole constructor.
         *
         * @param sslContext The SSL context to use.
         */
        public UberSSLConnectionSocketFactory(final SSLContext sslContext) {
            super(sslContext);

            // The serial is assigned only after super(sslContext) returns, so a failing superclass
            // constructor uses up no number.
            serialNumber = NEXT_SERIAL_NUMBER.incrementAndGet();
        }

        @Override
        public Socket connectSocket(final int connectTimeout, final Socket socket, final HttpHost host, final InetSocketAddress remoteAddress, final InetSocketAddress localAddress, final HttpContext context) throws IOException {
            connectCount.incrementAndGet();

            return super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
        }

        @Override
        public Socket createLayeredSocket(final Socket socket, final String target, final int port, final HttpContext context) throws IOException {
            // Counts layering of TLS over an existing socket, before delegating to the library.
            createLayeredCount.incrementAndGet();

            return super.createLayeredSocket(socket, target, port, context);
        }

        @Override
        public Socket createSocket(final HttpContext context) throws IOException {
            createCount.incrementAndGet();

            return super.createSocket(context);
        }

        @Override
        public String toString() {
            // Prints only the connect and create counts; the layered and prepare counts are kept
            // but not shown here.
            return this.getClass().getSimpleName() + "( #" + serialNumber + ", connectCount=" + connectCount + ", createCount=" + createCount + " )";
        }

        @Override
        protected void prepareSocket(final SSLSocket socket) throws IOException {
            // Counted before super.prepareSocket, the library hook run on each newly created SSL
            // socket before its handshake.
            prepareCount.incrementAndGet();

            super.prepareSocket(socket);
        }
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private UberPoolingHttpClientConnectionManagerFactory() {
    }
}
