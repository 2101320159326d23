/*
 * Sends HTTP requests through one Apache HttpClient per instance, built once in the constructor
 * from the outer Builder's socket, timeout, proxy, SSL, cookie and pooling settings. Callers get a
 * method-specific request builder from a newGet/newPost/... factory, set headers, query fields and
 * body, and build a request that is bound to this client. The request's execute walks its list of
 * URLs in order, creating and configuring a fresh Apache request for each attempt. Roll-over
 * statuses move on to the next URL, retry statuses sleep and repeat when handleRetries is on, and
 * three connection failures fail over to the next URL. Responses are wrapped so their body is read
 * once and cached, then parsed as JSON or XML by content type. The only state shared across
 * clients is the static proxy settings and the request serial counter.
 */
package uber.network.client.core.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ConnectionBackoffStrategy;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.concurrent.Cancellable;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.HttpClientConnectionOperator;
import org.apache.http.conn.HttpConnectionFactory;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.NoopUserTokenHandler;
import org.apache.http.impl.conn.DefaultHttpClientConnectionOperator;
import org.apache.http.impl.conn.ManagedHttpClientConnectionFactory;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.IgnoreSpecProvider;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import uber.core.servlet.RequestMethod;
import uber.core.sql.RecordEditor;
import uber.core.utils.UriUtil;
import uber.core.utils.UrlCollection;
import uber.network.client.core.servlet.ServletProxyBuilder;
import uber.network.client.core.servlet.UberHttpRequestExecutor;
import uber.network.client.core.servlet.UberPoolingHttpClientConnectionManagerFactory;
import uber.prime.builder.UberBuilder;
import uber.prime.exceptions.UberLocationException;
import uber.prime.exceptions.UberRuntimeException;
import uber.prime.logger.LoggerProvider;
import uber.prime.types.CharacterSet;
import uber.prime.types.JsonContent;
import uber.prime.types.MimeType;
import uber.prime.types.UberDuration;
import uber.prime.types.UberStringBuilder;
import uber.prime.types.XmlContent;
import uber.prime.utils.BASE64Util;
import uber.prime.utils.CollectionUtil;
import uber.prime.utils.DateUtil;
import uber.prime.utils.HashUtil;
import uber.prime.utils.NetworkUtil;
import uber.prime.utils.PropertiesUtil;
import uber.prime.utils.SystemUtil;
import uber.prime.utils.TextUtil;
import uber.prime.utils.UberOptional;
import uber.prime.utils.UrlUtil;
import uber.prime.utils.ValidateUtils;
import uber.prime.utils.jaxb.JAXBUtil;
import uber.prime.utils.json.JsonUtil;

/**
 * Wraps an Apache HttpClient with multi-URL failover, status-based retries and request builders.
 * Each instance owns its client, and with connectionManagerShared the pool is not closed together
 * with it. A basic manager that the client builds itself is always closed with it.
 */
public final class UberHttpClient extends LoggerProvider implements AutoCloseable {

    /**
     * Default charset for new builders. computeCharacterSet also falls back to it when a response
     * declares no charset, so changing it affects both request bodies and response decoding.
     */
    public static final CharacterSet DEFAULT_CHARACTER_SET = CharacterSet.UTF8;

    /**
     * Property keys read by getProxyHost and getProxyPort on first use. createClient consults them
     * only when the builder's useProxy flag is set, and a port of 0 means no proxy is configured.
     */
    public static final String UBER_HTTP_PROXY_HOST = "uber.http.proxyHost";
    public static final String UBER_HTTP_PROXY_PORT = "uber.http.proxyPort";
    /**
     * Shared by every client in the JVM. Each UberHttpRequest calls incrementAndGet in its
     * constructor, so the first request is numbered 1 and numbers stay unique across clients; the
     * number appears in debug lines and in the request's toString.
     */
    static final AtomicLong NEXT_REQUEST_SERIAL_NUMBER = new AtomicLong(0L);
    /**
     * The letters of form text that are percent-encoded as UTF-8 before the text is parsed.
     */
    private static final Pattern NON_ASCII = Pattern.compile("[^\\x00-\\x7F]+");


    /**
     * Null means not loaded yet. The synchronized getters fill these from properties on first
     * call, and the setters overwrite them. Clients read them only inside createClient, so a
     * change affects clients built afterwards and not those already running.
     */
    private static String proxyHost = null;
    private static Integer proxyPort = null;

    /**
     * Each call returns a new Builder. Its constructor reads the call stack to name the caller in
     * the default user agent, so calling builder() from a helper method names the helper's class.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Loads the value once under the class lock, defaulting to the empty string. createClient
     * tests the host only for null, so an empty host does not by itself switch the proxy off; the
     * zero-port test does that.
     */
    public static synchronized String getProxyHost() {
        if (proxyHost == null) {
            proxyHost = PropertiesUtil.getProperty(UBER_HTTP_PROXY_HOST, "");
        }
        return proxyHost;
    }

    /**
     * Defaults to 0 when the property is absent, which createClient treats as "no proxy".
     */
    public static synchronized int getProxyPort() {
        if (proxyPort == null) {
            proxyPort = PropertiesUtil.getProperty(UBER_HTTP_PROXY_PORT, 0);
        }
        return proxyPort;
    }

    /**
     * Passing null makes the next getProxyHost re-read the property, because null is the
     * not-loaded marker.
     */
    public static synchronized void setProxyHost(final String newProxyHost) {
        proxyHost = newProxyHost;
    }

    /**
     * Takes effect only for clients built after the call; a port of 0 turns the proxy off for
     * them.
     */
    public static synchronized void setProxyPort(final int newProxyPort) {
        proxyPort = newProxyPort;
    }

    /**
     * Exact equality with APPLICATION_JSON. Null and every other type, UNKNOWN included, give
     * false, which sends bodies and responses down the non-JSON branches.
     */
    static boolean isJson(
            final MimeType mimeType) {
        if (mimeType == null) {
            return false;
        }
        return mimeType.equals(MimeType.APPLICATION_JSON);
    }

    /**
     * Accepts either of the two XML types. unmarshall checks it before JSON, and configure uses it
     * to choose JAXB marshalling.
     */
    static boolean isXml(
            final MimeType mimeType) {
        if (mimeType == null) {
            return false;
        }
        return mimeType.equals(MimeType.APPLICATION_XML) ||
                mimeType.equals(MimeType.TEXT_XML);
    }

    /**
     * The fields of a form content object, read as form text such as {@code a=1&b=2}; letters outside ASCII are
     * taken as UTF-8.
     */
    private static List<NameValue> formFields(
            final Object content) {
        // Null content gives an empty list, so the form branches of configure then send an empty
        // body.
        final List<NameValue> result = new ArrayList<>();
        if (content != null) {
            // Each run of non-ASCII characters is percent-encoded as UTF-8 first, because parse
            // decodes percent sequences with the given charset; for "name=é" the run is turned
            // into its UTF-8 percent form, and parse turns it back into the pair ("name", "é").
            // Percent sequences already present in the text are decoded by parse as well.
            final String text = NON_ASCII.matcher(content.toString())
                    .replaceAll((match) -> URLEncoder.encode(match.group(), StandardCharsets.UTF_8));
            URLEncodedUtils.parse(text, StandardCharsets.UTF_8)
                    .forEach((pair) -> result.add(new NameValue(pair.getName(), pair.getValue())));
        }
        return result;
    }

    // Keeps credentials out of the logs when headers are dumped.
    private static String loggableHeaderValue(
            final String name,
            final String value) {
        // The name comparison ignores case, so "authorization" and "AUTHORIZATION" are masked too;
        // every other header passes its value through unchanged.
        return "Authorization".equalsIgnoreCase(name) ? "********" : value;
    }

    /**
     * Raw credential from the builder, stored as "" when null was given. getAuthorization returns
     * it when username and password are not both set, and configure then prefixes it with "Bearer
     * " if needed.
     */
    private final String authorization;
    private final CharacterSet charSet;
    private final CloseableHttpClient client;
    /**
     * Not final because createClient assigns it from inside the constructor. It holds whichever
     * manager was chosen there: pooling, supplied by the builder, or built locally.
     */
    private HttpClientConnectionManager connectionManager;
    /**
     * Builder flag. createClient passes it on only for pooled or supplied managers.
     */
    private final boolean connectionManagerShared;
    private final UberDuration connectionTimeout;
    /**
     * Holds the cookies from the builder. The Apache client uses this same store only when
     * enableCookies was set. Otherwise getCookies, clearCookies and setOrAddCookie work on a store
     * that requests neither read nor update.
     */
    private final UberBasicCookieStore cookieStore;
    private final RecordEditor editor;
    /**
     * Set only by setupPoolingConnectionManager, so it stays null unless pooling is on. When
     * present, the execute overrides of GET, HEAD, OPTIONS, PATCH and POST, and PUT's put(), pass
     * it to every call, so those requests share one context. volatile makes the value assigned
     * during construction visible to other threads.
     */
    private volatile HttpClientContext httpClientContext;
    private final boolean httpRequestLogging;
    private final boolean httpResponseLogging;
    private final boolean logContent;
    private final boolean logContentToStdout;
    private final int logMaxCharacters;
    private final String password;
    private final boolean pooling;
    private final boolean prettyPrint;
    /**
     * Statuses that make execute sleep for retryDelay and try the same URL again, but only for
     * requests with handleRetries on.
     */
    private final Set<Integer> retryCodes;
    /**
     * Statuses that make execute drop the response and move on to the request's next URL, whether
     * or not handleRetries is set.
     */
    private final Set<Integer> rollOverCodes;
    /**
     * Copied from the builder; it is also the bracketed prefix handed to LoggerProvider.
     */
    private final long serialNumber;
    private final UberDuration socketTimeout;
    private final String targetHost;
    private final String title;
    private final String username;

    /**
     * Every field is copied before createClient runs, because createClient reads
     * connectionTimeout, socketTimeout, title, targetHost, cookieStore and connectionManagerShared
     * from this object. Calling it earlier would hand it unassigned values (null or false).
     */
    UberHttpClient(
            final Builder builder) {
        super(builder.getLoggingClass(), builder.getLogginComponent(), "[" + builder.getSerialNumber() + "]");
        this.authorization = builder.getAuthorization();
        this.charSet = builder.getCharSet();
        this.connectionManagerShared = builder.isConnectionManagerShared();
        this.connectionTimeout = builder.getConnectTimeout();
        this.cookieStore = builder.getCookieStore();
        this.editor = builder.getEditor();
        this.httpRequestLogging = builder.isHttpRequestLogging();
        this.httpResponseLogging = builder.isHttpResponseLogging();
        this.logContent = builder.isLogContent();
        this.logContentToStdout = builder.isLogContentToStdout();
        this.logMaxCharacters = builder.getLogMaxCharacters();
        this.password = builder.getPassword();
        this.pooling = builder.isPooling();
        this.prettyPrint = builder.isPrettyPrint();
        this.serialNumber = builder.getSerialNumber();
        this.socketTimeout = builder.getSocketTimeout();
        this.targetHost = builder.getTargetHost();
        this.title = builder.getTitle();
        this.username = builder.getUsername();
        // Built once per client and not changed afterwards. With handleRetries on, any of these
        // five statuses is retried on the same URL until the retry window ends.
        this.retryCodes = CollectionUtil.newSet("Retry Codes", Integer.class);
        this.retryCodes.add(HttpStatus.SC_REQUEST_TIMEOUT);   // Request Timeout
        this.retryCodes.add(HttpStatus.SC_EXPECTATION_FAILED);   // Expectation Failed
        this.retryCodes.add(HttpStatus.SC_GATEWAY_TIMEOUT);   // Gateway Timeout
        this.retryCodes.add(HttpStatus.SC_TOO_MANY_REQUESTS);   // Too many requests
        this.retryCodes.add(418);   // I'm a teapot
        // 503 is the single roll-over status. execute consumes its body and tries the next URL.
        this.rollOverCodes = CollectionUtil.newSet("Roll Over Codes", Integer.class);
        this.rollOverCodes.add(HttpStatus.SC_SERVICE_UNAVAILABLE);  // Service Unavailable
        // Kept last, as noted at the constructor. Any failure here surfaces as
        // UberRuntimeException, so no half-built client escapes.
        this.client = createClient(builder);
    }

    /**
     * Empties the wrapper's store. This affects requests only when that store was attached through
     * enableCookies.
     */
    public void clearCookies() {
        this.cookieStore.clear();
    }

    @Override
    public void close() throws IOException {
        if (this.client != null) {
            this.client.close();
        }
    }

    /**
     * These three pass straight to the Apache client. They skip URL failover, retries, header
     * setup, cross-origin checks and response wrapping, and the caller owns the returned response
     * and must close it.
     */
    public CloseableHttpResponse execute(
            final HttpHost target,
            final HttpRequest request,
            final HttpContext context) throws IOException, ClientProtocolException {
        return this.client.execute(target, request, context);
    }

    public CloseableHttpResponse execute(
            final HttpRequestBase request) throws ClientProtocolException, IOException {
        return this.client.execute(request);
    }

    /**
     * Same pass-through. A null context lets the Apache client supply its own.
     */
    public CloseableHttpResponse execute(
            final HttpUriRequest request,
            final HttpContext context) throws IOException, ClientProtocolException {
        return this.client.execute(request, context);
    }

    /**
     * Returns the manager createClient chose, which is the one passed to Builder.connectionManager
     * only when pooling is off.
     */
    public HttpClientConnectionManager getConnectionManager() {
        return this.connectionManager;
    }

    /**
     * Converts every stored cookie. A stored cookie without an expiry date comes back with
     * DateUtil.FAR_IN_THE_FUTURE.
     */
    public Collection<UberCookie> getCookies() {
        return this.cookieStore.getCookies()
                .stream()
                .map(UberCookie::new)
                .collect(Collectors.toList());
    }

    public RecordEditor getEditor() {
        return this.editor;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isHttpRequestLogging() {
        return this.httpRequestLogging;
    }

    public boolean isHttpResponseLogging() {
        return this.httpResponseLogging;
    }

    public boolean isPooling() {
        return this.pooling;
    }

    /**
     * A single string URL is validated by the builder: a '?' or '&' in it fails, so query
     * parameters must be added with queryField.
     */
    public UberHttpDeleteBuilder newDelete(final String url) {
        return new UberHttpDeleteBuilder(url);
    }

    public UberHttpDeleteBuilder newDelete(final String protocol, final String hostname, final int port, final String root, final String... paths) {
        return newDelete(constructUrl(protocol, hostname, port, root, paths));
    }

    public UberHttpDeleteBuilder newDelete(
            final URL url) {
        return new UberHttpDeleteBuilder(url);
    }

    /**
     * A UrlCollection skips the '?' and '&' check.
     */
    public UberHttpDeleteBuilder newDelete2(final UrlCollection urls) {
        return new UberHttpDeleteBuilder(urls);
    }

    /**
     * Unlike newDelete, a single string here is checked only when the two-argument form passes
     * true.
     */
    public UberHttpGetBuilder newGet(
            final String url) {
        return new UberHttpGetBuilder(url, false);
    }

    public UberHttpGetBuilder newGet(
            final String url,
            final boolean validateUrl) {
        return new UberHttpGetBuilder(url, validateUrl);
    }

    public UberHttpGetBuilder newGet(final String hostname, final int port) {
        return newGet(hostname, port, "");
    }

    public UberHttpGetBuilder newGet(final String hostname, final int port, final String root) {
        return newGet(hostname, port, root, "");
    }

    /**
     * Always uses the http scheme; the five-argument form takes the scheme explicitly.
     */
    public UberHttpGetBuilder newGet(final String hostname, final int port, final String root, final String... paths) {
        return newGet("http", hostname, port, root, paths);
    }

    /**
     * root is parsed into a URL first and then joined with paths by the URL overload of
     * constructUrl.
     */
    public UberHttpGetBuilder newGet(final String root, final String... paths) {
        return newGet(constructUrl(root, paths));
    }

    public UberHttpGetBuilder newGet(final String protocol, final String hostname, final int port, final String root, final String... paths) {
        return newGet(constructUrl(protocol, hostname, port, root, paths));
    }

    /**
     * UriUtil.toUrl turns the URI into a URL, which is then used as a string without the '?' and
     * '&' check.
     */
    public UberHttpGetBuilder newGet(
            final URI uri) {
        return new UberHttpGetBuilder(uri);
    }

    public UberHttpGetBuilder newGet(
            final URL url) {
        return new UberHttpGetBuilder(url);
    }

    public UberHttpGetBuilder newGet(final URL root, final String... paths) {
        return newGet(constructUrl(root, paths));
    }

    /**
     * Each string becomes one entry of the failover list, tried in order by execute.
     */
    public UberHttpGetBuilder newGet2(
            final Collection<String> urls) {
        return new UberHttpGetBuilder(urls);
    }

    public UberHttpGetBuilder newGet2(
            final String... urls) {
        return new UberHttpGetBuilder(urls);
    }

    public UberHttpGetBuilder newGet2(
            final UrlCollection urls) {
        return new UberHttpGetBuilder(urls);
    }

    /**
     * A single string is validated, as for newDelete and newPost.
     */
    public UberHttpHeadBuilder newHead(
            final String url) {
        return new UberHttpHeadBuilder(url);
    }

    /**
     * With a single path argument, Java picks the exact String overload of newHead over the
     * varargs one; both produce the same URL.
     */
    public UberHttpHeadBuilder newHead(final String hostname, final int port, final String root, final String path) {
        return newHead("http", hostname, port, root, path);
    }

    public UberHttpHeadBuilder newHead(final String protocol, final String hostname, final int port, final String root, final String... paths) {
        return newHead(constructUrl(protocol, hostname, port, root, paths));
    }

    public UberHttpHeadBuilder newHead(final String protocol, final String hostname, final int port, final String root, final String path) {
        return newHead(constructUrl(protocol, hostname, port, root, path));
    }

    public UberHttpHeadBuilder newHead(
            final URL url) {
        return new UberHttpHeadBuilder(url);
    }

    /**
     * These lists are not validated.
     */
    public UberHttpHeadBuilder newHead2(
            final String... urls) {
        return new UberHttpHeadBuilder(urls);
    }

    public UberHttpHeadBuilder newHead2(
            final UrlCollection urls) {
        return new UberHttpHeadBuilder(urls);
    }

    /**
     * The string form is validated. doCheckCrossOrigin uses the URL form, which is not, so a
     * preflight can target a URL that already carries a query.
     */
    public UberHttpOptionsBuilder newOptions(
            final String url) {
        return new UberHttpOptionsBuilder(url);
    }

    public UberHttpOptionsBuilder newOptions(
            final URL url) {
        return new UberHttpOptionsBuilder(url);
    }

    /**
     * PATCH is created here only from a UrlCollection, without validation.
     */
    public UberHttpPatchBuilder newPatch(
            final UrlCollection urls) {
        return new UberHttpPatchBuilder(urls);
    }

    /**
     * A single string is validated, as described for newDelete.
     */
    public UberHttpPostBuilder newPost(
            final String url) {
        return new UberHttpPostBuilder(url);
    }

    /**
     * This overload fixes the scheme to http.
     */
    public UberHttpPostBuilder newPost(final String hostname, final int port, final String root, final String... paths) {
        return newPost("http", hostname, port, root, paths);
    }

    public UberHttpPostBuilder newPost(final String protocol, final String hostname, final int port, final String root, final String... paths) {
        return newPost(constructUrl(protocol, hostname, port, root, paths));
    }

    public UberHttpPostBuilder newPost(
            final URL url) {
        return new UberHttpPostBuilder(url);
    }

    /**
     * Builds a failover list; none of the entries are validated.
     */
    public UberHttpPostBuilder newPost2(
            final Collection<String> urls) {
        return new UberHttpPostBuilder(urls);
    }

    public UberHttpPostBuilder newPost2(
            final String... urls) {
        return new UberHttpPostBuilder(urls);
    }

    public UberHttpPostBuilder newPost2(
            final UrlCollection urls) {
        return new UberHttpPostBuilder(urls);
    }

    /**
     * A single string is validated.
     */
    public UberHttpPutBuilder newPut(
            final String url) {
        return new UberHttpPutBuilder(url);
    }

    public UberHttpPutBuilder newPut(final String protocol, final String hostname, final int port, final String root, final String... paths) {
        return newPut(constructUrl(protocol, hostname, port, root, paths));
    }

    /**
     * Not validated.
     */
    public UberHttpPutBuilder newPut2(
            final String... urls) {
        return new UberHttpPutBuilder(urls);
    }

    public UberHttpPutBuilder newPut2(
            final UrlCollection urls) {
        return new UberHttpPutBuilder(urls);
    }

    /**
     * Replaces the value of the cookie whose name matches exactly, keeping that stored cookie's
     * comment, domain, path and other attributes. When no name matches, it adds a cookie with the
     * given attributes. The store is then rebuilt with the updated cookie first and then every
     * cookie whose name differs, so all stored cookies sharing the name collapse into one, even
     * across domains or paths. Example: a store holding session=a (domain x) and theme=dark, after
     * setting session=b, holds session=b (domain x) and then theme=dark.
     */
    public void setOrAddCookie(
            final UberCookie uberCookie) {
        final List<Cookie> cookies = this.cookieStore.getCookies();
        // findAny on a sequential stream; if several cookies share the name, the one found
        // supplies the attributes that are kept.
        final Cookie targetCookie = cookies.stream()
                .filter(cookie -> cookie.getName().equals(uberCookie.getName()))
                .findAny()
                .orElse(null);
        // A stored expiry date is copied into a new Calendar, and a missing one becomes null. Only
        // name, value, comment, domain and path survive convert() on the way back into the store.
        final UberCookie updatedCookie = UberCookie.builder()
                .comment(targetCookie != null ? targetCookie.getComment() : uberCookie.getComment())
                .commentUrl(targetCookie != null ? targetCookie.getCommentURL() : uberCookie.getCommentUrl())
                .domain(targetCookie != null ? targetCookie.getDomain() : uberCookie.getDomain())
                .expiryDate(targetCookie != null
                        ? targetCookie.getExpiryDate() != null
                        ? DateUtil.newInstance(targetCookie.getExpiryDate())
                        : null
                        : uberCookie.getExpiryDate())
                .name(uberCookie.getName())
                .path(targetCookie != null ? targetCookie.getPath() : uberCookie.getPath())
                .persistent(targetCookie != null ? targetCookie.isPersistent() : uberCookie.isPersistent())
                .value(uberCookie.getValue())
                .version(targetCookie != null ? targetCookie.getVersion() : uberCookie.getVersion())
                .build();
        // Cleared so the store is refilled in a known order, with the updated cookie first.
        this.cookieStore.clear();
        this.cookieStore.addCookie(updatedCookie.convert());
        for (final Cookie cookie : cookies) {
            if (!cookie.getName().equals(updatedCookie.getName())) {
                this.cookieStore.addCookie(cookie);
            }
        }
    }

    /**
     * Like close(), but wraps the IOException in UberHttpClientException; there is no null test on
     * client here.
     */
    public void shutdown() throws UberHttpClientException {
        try {
            this.client.close();
        } catch (final IOException e) {
            throw new UberHttpClientException(e);
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() +
                "( " +
                "#" +
                this.serialNumber +
                ", title=" + this.title +
                " )";
    }

    /**
     * Builds HTTP Basic credentials when both username and password are non-empty: "user:pass" is
     * BASE64-encoded and prefixed with "Basic ". Otherwise it returns the builder's raw
     * authorization, which configure then turns into a Bearer value.
     */
    protected String getAuthorization() {
        if (!this.username.isEmpty() && !this.password.isEmpty()) {
            final UberStringBuilder buffer = new UberStringBuilder();
            buffer.append(this.username);
            buffer.append(":");
            buffer.append(this.password);
            return "Basic " + BASE64Util.encode(buffer);
        }
        return this.authorization;
    }

    protected CloseableHttpClient getClient() {
        return this.client;
    }

    protected HttpClientContext getHttpClientContext() {
        return this.httpClientContext;
    }

    protected String getPassword() {
        return this.password;
    }

    protected String getUsername() {
        return this.username;
    }

    /**
     * Tests status membership only. Whether a retry actually happens also depends on the request's
     * handleRetries.
     */
    protected boolean isRetryCode(final UberHttpResponseInUberHttpClient response) {
        return this.retryCodes.contains(response.getStatusCode());
    }

    protected boolean isRollOverCode(final UberHttpResponseInUberHttpClient response) {
        return this.rollOverCodes.contains(response.getStatusCode());
    }

    /**
     * Assembles the Apache client. The connection manager is chosen in this order: a pooling
     * manager when pooling is set, else the manager supplied to the builder, else a basic manager
     * built here. Any exception is logged and rethrown as UberRuntimeException, so no client is
     * built without its inner client.
     */
    CloseableHttpClient createClient(final Builder builder) {
        try {
            // Socket-level settings for new connections; the same socket timeout is set again on
            // the request config below. The int casts hold millisecond values up to
            // Integer.MAX_VALUE, about 24.8 days.
            final SocketConfig socketConfig = SocketConfig.custom()
                    .setSoKeepAlive(builder.isSoKeepAlive())
                    .setSoLinger(builder.getSoLinger())
                    .setSoTimeout((int) builder.getSocketTimeout().asMilliseconds())
                    .setTcpNoDelay(builder.isTcpNoDelay())
                    .build();
            // An explicit InetAddress wins. Otherwise bindToAddress is resolved; an unresolvable
            // name throws UnknownHostException, which the catch below turns into
            // UberRuntimeException. Null leaves the local address to the operating system.
            final InetAddress localAddress;
            if (builder.getBindNicCard() != null) {
                localAddress = builder.getBindNicCard();
            } else {
                localAddress = builder.getBindToAddress() != null ? InetAddress.getByName(builder.getBindToAddress()) : null;
            }
            final RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
                    .setLocalAddress(localAddress);
            // The connection timeout bounds both opening the socket and waiting for a connection
            // from the manager; the one-minute default applies to each of them separately.
            requestConfigBuilder.setConnectTimeout((int) this.connectionTimeout.asMilliseconds());
            requestConfigBuilder.setConnectionRequestTimeout((int) this.connectionTimeout.asMilliseconds());
            requestConfigBuilder.setSocketTimeout((int) this.socketTimeout.asMilliseconds());
            requestConfigBuilder.setRedirectsEnabled(builder.isRedirectsEnabled());
            // The proxy applies only with useProxy on and a non-zero port from getProxyPort. The
            // values are read now, so later setProxyHost or setProxyPort calls do not reach this
            // client.
            if (builder.isUseProxy()) {
                if ((getProxyHost() != null) && (getProxyPort() != 0)) {
                    requestConfigBuilder.setProxy(new HttpHost(getProxyHost(), getProxyPort()));
                }
            }
            // Pooling takes precedence over a manager passed to the builder, which is then
            // ignored. The defaults are 5 and 30, so these checks fail only when a caller sets a
            // limit to 0.
            if (builder.isPooling()) {
                if (builder.getMaxConnectionsPerRoute() == 0) {
                    throw new UberRuntimeException("When pooling you MUST specify the maxConnectionsPerRoute in the builder.");
                }
                if (builder.getMaxConnectionsTotal() == 0) {
                    throw new UberRuntimeException("When pooling you MUST specify the maxConnectionsTotal in the builder.");
                }
                // Also sets httpClientContext as a side effect.
                this.connectionManager = setupPoolingConnectionManager(builder);
            } else if (builder.getConnectionManager() != null) {
                this.connectionManager = builder.getConnectionManager();
            } else {
                // The basic manager's https socket factory comes from the builder's SSLContext
                // when one was given, and otherwise from the JVM default for HttpsURLConnection.
                final SSLSocketFactory sslSocketFactory = builder.isSslContextEmpty() ?
                        HttpsURLConnection.getDefaultSSLSocketFactory() :
                        builder.getSslContext().getSocketFactory();
                this.connectionManager = setupConnectionManager(sslSocketFactory, socketConfig);
            }
            // A separate Apache SSL socket factory for the client builder, following the same
            // SSLContext choice.
            final SSLConnectionSocketFactory sslConnectionSocketFactory = builder.isSslContextEmpty() ?
                    SSLConnectionSocketFactory.getSocketFactory() :
                    new UberPoolingHttpClientConnectionManagerFactory.UberSSLConnectionSocketFactory(builder.getSslContext());
            // Builder values that are null, such as the backoff strategy, DNS resolver and
            // keep-alive strategy, are passed through unchanged. A retry handler from the builder
            // replaces UberDefaultHttpRequestRetryHandler, and the user agent is the builder's
            // RecordEditor in displayable form.
            final HttpClientBuilder clientBuilder = ServletProxyBuilder.UberHttpClientBuilder.builder()
                    .setConnectionBackoffStrategy(builder.getConnectionBackoffStrategy())
                    .setConnectionReuseStrategy(new UberDefaultConnectionReuseStrategy())
                    .setConnectionManager(this.connectionManager)
                    .setConnectionManagerShared(this.connectionManagerShared && (builder.isPooling() || (builder.getConnectionManager() != null)))
                    .setConnectionTimeToLive(builder.getConnectionTimeToLive().asMilliseconds(), TimeUnit.MILLISECONDS)
                    .setDnsResolver(builder.getDnsResolver())
                    .setDefaultRequestConfig(requestConfigBuilder.build())
                    .setDefaultSocketConfig(socketConfig)
                    .setKeepAliveStrategy(builder.getKeepAliveStrategy())
                    .setMaxConnPerRoute(builder.getMaxConnectionsPerRoute())
                    .setMaxConnTotal(builder.getMaxConnectionsTotal())
                    .setSSLSocketFactory(sslConnectionSocketFactory)
                    .setUserTokenHandler(new NoopUserTokenHandler())
                    .setRetryHandler(builder.getRetryHandler() != null ? builder.getRetryHandler() : new UberDefaultHttpRequestRetryHandler())
                    .setRequestExecutor(new UberHttpRequestExecutor())
                    .setUserAgent(builder.getUserAgent().toDisplayable());
            // A registry set on the client builder replaces its cookie specs, so one is built only
            // when at least one provider was registered; otherwise the client keeps its own specs.
            boolean registered = false;
            final RegistryBuilder<CookieSpecProvider> registryBuilder = RegistryBuilder.create();
            if (builder.isIgnoreCookies()) {
                registryBuilder.register("ignoreCookies", new IgnoreSpecProvider());
                registered = true;
            }
            if (builder.getCookieSpecProvider() != null) {
                registryBuilder.register("default", builder.getCookieSpecProvider());
                registered = true;
            }
            if (registered) {
                clientBuilder.setDefaultCookieSpecRegistry(registryBuilder.build());
            }
            // Builder interceptors are added after the client's own, in the order they were given
            // to the Builder.
            builder.getRequestInterceptors().forEach((interceptor) -> clientBuilder.addInterceptorLast(interceptor));
            builder.getResponseInterceptors().forEach((interceptor) -> clientBuilder.addInterceptorLast(interceptor));
            // When an SSLContext was set, it is passed a second time, to the client builder
            // itself.
            if (!builder.isSslContextEmpty()) {
                clientBuilder.setSSLContext(builder.getSslContext());
            }
            if (builder.getDefaultCredentialsProvider() != null) {
                clientBuilder.setDefaultCredentialsProvider(builder.getDefaultCredentialsProvider());
            }
            if (builder.isDisableRedirectHandling()) {
                clientBuilder.disableRedirectHandling();
            }
            if (!builder.isContentCompressionsEnabled()) {
                clientBuilder.disableContentCompression();
            }
            // Without enableCookies the client keeps its cookies apart from this.cookieStore, so
            // cookies given to the Builder are not sent.
            if (builder.isEnableCookies()) {
                clientBuilder.setDefaultCookieStore(this.cookieStore);
            }
            // Switches off Apache's own I/O retries only. The status-based retries and URL
            // failover in UberHttpRequest.execute are not affected.
            if (builder.isDisableAutomaticRetries()) {
                clientBuilder.disableAutomaticRetries();
            }
            return clientBuilder.build();
        } catch (final Exception e) {
            this.errorf(e, "We were unable to crank up the HTTP client");
            throw new UberRuntimeException(e, "We were unable to crank up the HTTP client");
        }
    }

    CharacterSet getCharSet() {
        return this.charSet;
    }

    UberDuration getConnectionTimeout() {
        return this.connectionTimeout;
    }

    int getLogMaxCharacters() {
        return this.logMaxCharacters;
    }

    boolean isLogContent() {
        return this.logContent;
    }

    boolean isLogContentToStdout() {
        return this.logContentToStdout;
    }

    boolean isPrettyPrint() {
        return this.prettyPrint;
    }

    /**
     * root must parse as a URL; joining then follows the URL overload below.
     */
    private String constructUrl(final String root, final String... paths) {
        return constructUrl(UrlUtil.newInstance(root), paths);
    }

    private String constructUrl(final String protocol, final String hostname, final int port, final String root, final String... paths) {
        final UberStringBuilder buffer = new UberStringBuilder();
        buffer.append(protocol);
        buffer.append("://");
        buffer.append(hostname);
        buffer.append(":");
        buffer.append(port);
        if (!root.startsWith("/")) {
            buffer.append("/");
        }
        if (root.endsWith("/") && (paths.length != 0) && !paths[0].isEmpty()) {
            buffer.append(root.substring(0, root.length() - 1));
        } else {
            buffer.append(root);
        }
        for (final String path : paths) {
            if (!path.isEmpty()) {
                if (!path.startsWith("/")) {
                    buffer.append("/");
                }
                buffer.append(path);
            }
        }
        return buffer.toString();
    }

    /**
     * Applies the same joining rules to the URL's own string: a root ending in "/" followed by "x"
     * gives ".../x".
     */
    private String constructUrl(final URL root, final String... paths) {
        final UberStringBuilder buffer = new UberStringBuilder();
        final String rootUrl = root.toString();
        if (rootUrl.endsWith("/") && (paths.length != 0) && !paths[0].isEmpty()) {
            buffer.append(rootUrl.substring(0, rootUrl.length() - 1));
        } else {
            buffer.append(rootUrl);
        }
        for (final String path : paths) {
            if (!path.isEmpty()) {
                if (!path.startsWith("/")) {
                    buffer.append("/");
                }
                buffer.append(path);
            }
        }
        return buffer.toString();
    }

    /**
     * Builds the non-pooling manager, with plain sockets for http and, for https, the given SSL
     * factory checked by the library's default hostname verifier. Any failure is rethrown as
     * IOException, which createClient wraps again.
     */
    private HttpClientConnectionManager setupConnectionManager(final SSLSocketFactory sslSocketFactory, final SocketConfig socketConfig)
            throws IOException {
        try {
            final RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
            registryBuilder.register("http", PlainConnectionSocketFactory.getSocketFactory());
            final SSLConnectionSocketFactory sslFactory = new SSLConnectionSocketFactory(
                    sslSocketFactory,
                    SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            registryBuilder.register("https", sslFactory);
            final Registry<ConnectionSocketFactory> socketFactoryRegistry = registryBuilder.build();
            // The two nulls leave port and DNS resolution to the operator's own defaults. The
            // Builder's dnsResolver goes to the client builder, not to this operator.
            final HttpClientConnectionOperator httpClientConnectionOperator = new DefaultHttpClientConnectionOperator(
                    socketFactoryRegistry,
                    null,
                    null);
            final HttpConnectionFactory<HttpRoute, ManagedHttpClientConnection> connFactory = ManagedHttpClientConnectionFactory.INSTANCE;
            final UberHttpClientConnectionManager newConnectionManager = new UberHttpClientConnectionManager(
                    this.title,
                    httpClientConnectionOperator,
                    connFactory);
            // Gives connections opened by this manager the socket config from createClient:
            // SO_TIMEOUT, linger, keep-alive and no-delay.
            newConnectionManager.setSocketConfig(socketConfig);

            return newConnectionManager;
        } catch (final Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The only path that sets httpClientContext, which the request classes read on each execute.
     * The pool is sized from maxConnectionsTotal and defaultConnectionsPerRoute (1024 by default),
     * while maxConnectionsPerRoute only passes the non-zero check and goes to the client builder.
     * Redirects are reported as enabled only when handling is not disabled and redirectsEnabled is
     * true.
     */
    private HttpClientConnectionManager setupPoolingConnectionManager(final Builder builder) throws IOException {
        try {
            final UberPoolingHttpClientConnectionManagerFactory.FactoryResult result = UberPoolingHttpClientConnectionManagerFactory.getInstance(
                    builder.getSslContext(),
                    builder.getDefaultCredentialsProvider(),
                    this.targetHost,
                    builder.isContentCompressionsEnabled(),
                    !builder.isDisableRedirectHandling() && builder.isRedirectsEnabled(),
                    (int) builder.getSocketTimeout().asMilliseconds(),
                    builder.getMaxConnectionsTotal(),
                    builder.getDefaultConnectionsPerRoute(),
                    builder.getValidateAfterInactivity());
            this.httpClientContext = result.getHttpClientContext();
            return result.getConnectionManager();
        } catch (final Exception e) {
            throw new IOException("Failed to create the Pooling Connection Manager", e);
        }
    }


    /**
     * Collects client settings. Each build() creates a new UberHttpClient with its own Apache
     * client, and the constructor reads every setting once.
     */
    public static class Builder implements UberBuilder<UberHttpClient> {

        /**
         * Counter for the whole process; each Builder takes the next value when created, starting
         * at 1.
         */
        private static final AtomicLong NEXT_SERIAL_NUMBER = new AtomicLong(0L);

        private String authorization = "";
        private InetAddress bindNicCard = null;
        private String bindToAddress = null;  // either a hostname or ip address
        private CharacterSet charSet = DEFAULT_CHARACTER_SET;
        private boolean compressionEnabled = true;
        /**
         * When false, createClient disables content compression, and the pooling factory also
         * receives false.
         */
        private boolean contentCompressionsEnabled = true;
        private UberDuration connectTimeout = UberDuration.C_1_MINUTE;
        private UberDuration connectionTimeToLive = UberDuration.C_10_MINUTES;
        private ConnectionBackoffStrategy connectionBackoffStrategy = null;
        private HttpClientConnectionManager connectionManager = null;   // Will not work if pooling.
        /**
         * True by default, but createClient honours it only for pooled or supplied managers.
         */
        private boolean connectionManagerShared = true;
        /**
         * Used only when no cookieStore was given; getCookieStore converts these cookies into the
         * store.
         */
        private final List<UberCookie> cookies = new ArrayList<>();
        private CookieSpecProvider cookieSpecProvider;
        private UberBasicCookieStore cookieStore;
        /**
         * Per-route limit handed only to the pooling factory.
         */
        private int defaultConnectionsPerRoute = 1024;
        private CredentialsProvider defaultCredentialsProvider = null;
        private boolean disableAutomaticRetries = false;
        private boolean disableRedirectHandling = false;
        private DnsResolver dnsResolver = null;
        /**
         * Sent as the X-RecordEditor header on each configured request; editor(null) stops
         * configure from adding it.
         */
        private RecordEditor editor = RecordEditor.newInstance();
        private boolean enableCookies = false;
        private ConnectionKeepAliveStrategy keepAliveStrategy = null;
        private boolean httpRequestLogging = false;
        private boolean httpResponseLogging = false;
        private boolean ignoreCookies = false;

        private boolean logContent = false;
        private boolean logContentToStdout = false;
        private Class<?> loggingClass = UberHttpClient.class;
        private String logginComponent = "uber-http-client";
        private int logMaxCharacters = 0; // 0 means no limit
        private int maxConnectionsPerRoute = 5;
        private int maxConnectionsTotal = 30;
        private String password = "";
        private boolean pooling = false;
        private boolean prettyPrint = false;
        private boolean redirectsEnabled = true;
        private final List<HttpRequestInterceptor> requestInterceptors = new ArrayList<>();
        private final List<HttpResponseInterceptor> responseInterceptors = new ArrayList<>();
        private HttpRequestRetryHandler retryHandler;
        /**
         * Taken when the Builder is created, not at build(), so building the same Builder twice
         * gives two clients with the same serial number.
         */
        private final long serialNumber = Builder.NEXT_SERIAL_NUMBER.incrementAndGet();
        private SSLContext sslContext = null;
        private UberDuration socketTimeout = UberDuration.C_1_MINUTE;
        private boolean soKeepAlive = true;
        /**
         * SO_LINGER value for the socket config, in seconds.
         */
        private int soLinger = 1;
        private boolean tcpNoDelay = true;
        /**
         * Passed to the pooling factory as the target identifier; empty by default.
         */
        private String targetHost = "";
        private String title = "undefined";
        private boolean useProxy = true;
        private RecordEditor userAgent;
        private String username = "";
        /**
         * Idle time handed to the pooling factory for revalidating connections; it is read only on
         * the pooling path.
         */
        private UberDuration validateAfterInactivity = UberDuration.C_2_MINUTES;

        /**
         * The default user agent names the code that asked for the builder. With the trace
         * starting in this constructor, frame 1 is normally UberHttpClient.builder() and frame 2
         * its caller, so a caller class org.example.Fetcher gives
         * "UberHttpClient[org.example.Fetcher]". A trace of three frames or fewer gives
         * "UberHttpClient[UNKNOWN]".
         */
        Builder(){
            final UberLocationException ex = new UberLocationException();
            if ((ex.getStackTrace() != null) && (ex.getStackTrace().length > 2)) {
                this.userAgent = RecordEditor.newInstance(UberHttpClient.class.getSimpleName() + "[" + ex.getStackTrace()[2].getClassName() + "]");
            } else {
                this.userAgent = RecordEditor.newInstance(UberHttpClient.class.getSimpleName() + "[UNKNOWN]");
            }
        }

        public Builder authorization(
                final String newAuthorization) {
            // Null is stored as "", which getAuthorization and configure treat as "no token".
            this.authorization = newAuthorization != null ? newAuthorization : "";
            return this;
        }

        public Builder bindNicCard(
                final InetAddress newBindNicCard) {
            this.bindNicCard = newBindNicCard;
            return this;
        }

        public Builder bindToAddress(
                final String newBindToAddress) {
            this.bindToAddress = newBindToAddress;
            return this;
        }

        /**
         * Each call builds a separate client with its own Apache client. The Builder is not reset
         * and can be built again.
         */
        @Override
        public UberHttpClient build() {
            return new UberHttpClient(this);
        }

        public Builder charSet(
                final CharacterSet newCharSet) {
            this.charSet = newCharSet;
            return this;
        }

        public Builder compressionEnabled(
                final boolean newCompressionEnabled) {
            this.compressionEnabled = newCompressionEnabled;
            return this;
        }

        public Builder connectionBackoffStrategy(
                final ConnectionBackoffStrategy newConnectionBackoffStrategy) {
            this.connectionBackoffStrategy = newConnectionBackoffStrategy;
            return this;
        }

        public Builder connectionManager(
                final HttpClientConnectionManager newConnectionManager) {
            this.connectionManager = newConnectionManager;
            return this;
        }

        public Builder connectionManagerShared(
                final boolean newConnectionManagerShared) {
            this.connectionManagerShared = newConnectionManagerShared;
            return this;
        }

        /**
         * The value is discarded; createClient uses the connection timeout as the
         * connection-request timeout.
         */
        @Deprecated
        public Builder connectionRequestTimeout(
                final UberDuration newConnectionRequestTimeout) {
            return this;
        }

        public Builder connectionTimeout(
                final UberDuration newConnectionTimeout) {
            this.connectTimeout = newConnectionTimeout;
            return this;
        }

        public Builder connectionTimeToLive(
                final UberDuration newConnectionTimeToLive) {
            this.connectionTimeToLive = newConnectionTimeToLive;
            return this;
        }

        public Builder contentCompressionsEnabled(
                final boolean newContentCompressionEnabled) {
            this.contentCompressionsEnabled = newContentCompressionEnabled;
            return this;
        }

        /**
         * Creates a cookie with empty domain and path; once in the store, it keeps only name,
         * value and those empty strings.
         */
        public Builder cookie(
                final String name,
                final String value) {
            return cookie(new UberCookie(name, value));
        }

        public Builder cookie(
                final UberCookie cookie) {
            this.cookies.add(cookie);
            return this;
        }

        public Builder cookieSpecProvider(
                final CookieSpecProvider newCookieSpecProvider) {
            this.cookieSpecProvider = newCookieSpecProvider;
            return this;
        }

        /**
         * Takes a converted snapshot of the given store now, so later changes to that store are
         * not seen; null keeps whatever was set before. Once a store is set, cookies added with
         * cookie(...) are not used.
         */
        public Builder cookieStore(
                final CookieStore newCookieStore) {
            if (newCookieStore != null) {
                this.cookieStore = new UberBasicCookieStore(
                        newCookieStore.getCookies()
                                .stream()
                                .map(UberCookie::new)
                                .collect(Collectors.toList()));
            }
            return this;
        }

        public Builder defaultConnectionsPerRoute(
                final int newDefaultConnectionsPerRoute) {
            this.defaultConnectionsPerRoute = newDefaultConnectionsPerRoute;
            return this;
        }

        public Builder defaultCredentialsProvider(
                final CredentialsProvider newDefaultCredentialsProvider) {
            this.defaultCredentialsProvider = newDefaultCredentialsProvider;
            return this;
        }

        public Builder disableAutomaticRetries(
                final boolean newDisableAutomaticRetries) {
            this.disableAutomaticRetries = newDisableAutomaticRetries;
            return this;
        }

        public Builder disableRedirectHandling(
                final boolean newDisableRedirectHandling) {
            this.disableRedirectHandling = newDisableRedirectHandling;
            return this;
        }

        public Builder dnsResolver(
                final DnsResolver newDnsResolver) {
            this.dnsResolver = newDnsResolver;
            return this;
        }

        public Builder editor(
                final RecordEditor newEditor) {
            this.editor = newEditor;
            return this;
        }

        public Builder enableCookies(
                final boolean newEnableCookies) {
            this.enableCookies = newEnableCookies;
            return this;
        }

        public Builder httpRequestLogging(
                final boolean newHttpRequestLogging) {
            this.httpRequestLogging = newHttpRequestLogging;
            return this;
        }

        public Builder httpResponseLogging(
                final boolean newHttpResponseLogging) {
            this.httpResponseLogging = newHttpResponseLogging;
            return this;
        }

        public Builder ignoreCookies(
                final boolean newIgnoreCookies) {
            this.ignoreCookies = newIgnoreCookies;
            return this;
        }

        public Builder keepAliveStrategy(
                final ConnectionKeepAliveStrategy newKeepAliveStrategy) {
            this.keepAliveStrategy = newKeepAliveStrategy;
            return this;
        }

        public Builder logContent(
                final boolean newLogContent) {
            this.logContent = newLogContent;
            return this;
        }

        public Builder logContentToStdout(
                final boolean newLogContentToStdout) {
            this.logContentToStdout = newLogContentToStdout;
            return this;
        }

        /**
         * Class handed to LoggerProvider for this client's log lines.
         */
        public Builder loggingClass(
                final Class<?> newLoggingClass) {
            this.loggingClass = newLoggingClass;
            return this;
        }

        public Builder loggingComponent(
                final String newLogginComponent) {
            this.logginComponent = newLogginComponent;
            return this;
        }

        /**
         * 0 means unlimited. Otherwise content printed to stdout is cut to this many characters
         * and followed by " ...".
         */
        public Builder logMaxCharacters(
                final int newLogMaxCharacters) {
            this.logMaxCharacters = newLogMaxCharacters;
            return this;
        }

        /**
         * Must be non-zero when pooling, or createClient throws.
         */
        public Builder maxConnectionsPerRoute(
                final int newMmaxConnectionsPerRoute) {
            this.maxConnectionsPerRoute = newMmaxConnectionsPerRoute;
            return this;
        }

        /**
         * Must also be non-zero when pooling. It goes both to the pooling factory and to the
         * client builder.
         */
        public Builder maxConnectionsTotal(
                final int newMaxConnectionsTotal) {
            this.maxConnectionsTotal = newMaxConnectionsTotal;
            return this;
        }

        public Builder password(
                final String newPassword) {
            this.password = newPassword;
            return this;
        }

        /**
         * With pooling, helpers such as get(callback) leave the response open after the callback,
         * and both connection limits must be non-zero.
         */
        public Builder pooling(
                final boolean newPooling) {
            this.pooling = newPooling;
            return this;
        }

        public Builder prettyPrint(
                final boolean newPrettyPrint) {
            this.prettyPrint = newPrettyPrint;
            return this;
        }

        /**
         * Combined with disableRedirectHandling: the pooling factory sees redirects as on only
         * when this is true and handling is not disabled.
         */
        public Builder redirectsEnabled(
                final boolean newRedirectsEnabled) {
            this.redirectsEnabled = newRedirectsEnabled;
            return this;
        }

        /**
         * Interceptors accumulate, and the Builder offers no way to remove one.
         */
        public Builder requestInterceptor(
                final HttpRequestInterceptor requestInterceptor) {
            this.requestInterceptors.add(requestInterceptor);
            return this;
        }

        public Builder responseInterceptor(
                final HttpResponseInterceptor resonseInterceptor) {
            this.responseInterceptors.add(resonseInterceptor);
            return this;
        }

        public Builder retryHandler(final HttpRequestRetryHandler newRetryHandler) {
            this.retryHandler = newRetryHandler;
            return this;
        }

        /**
         * Used alike for the socket config, the request config and the pooling factory.
         */
        public Builder socketTimeout(
                final UberDuration newSocketTimeout) {
            this.socketTimeout = newSocketTimeout;
            return this;
        }

        public Builder soKeepAlive(
                final boolean newSoKeepAlive) {
            this.soKeepAlive = newSoKeepAlive;
            return this;
        }

        public Builder soLinger(
                final int newSoLinger) {
            this.soLinger = newSoLinger;
            return this;
        }

        /**
         * Null keeps the JVM default SSL sockets. A non-null context is used by the basic manager,
         * the client builder and the pooling factory.
         */
        public Builder sslContext(
                final SSLContext newSslContext) {
            this.sslContext = newSslContext;
            return this;
        }

        /**
         * Uses the class's simple name as the target host label.
         */
        public Builder targetHost(
                final Class<?> clazz) {
            return targetHost(clazz.getSimpleName());
        }

        public Builder targetHost(
                final String newTargetHost) {
            this.targetHost = newTargetHost;
            return this;
        }

        /**
         * An empty string leaves targetHost unchanged. Otherwise only the host part of the parsed
         * URL is kept, without scheme, port or path.
         */
        public Builder targetHostUrl(final String targetHostUrl) {
            if (targetHostUrl.isEmpty()) {
                return this;
            }
            final URL url = UrlUtil.newInstance(targetHostUrl);
            return targetHost(url.getHost());
        }

        public Builder tcpNoDelay(
                final boolean newTcpNoDelay) {
            this.tcpNoDelay = newTcpNoDelay;
            return this;
        }

        public Builder title(
                final String newTitle) {
            this.title = newTitle;
            return this;
        }

        public Builder useProxy(
                final boolean newUseProxy) {
            this.useProxy = newUseProxy;
            return this;
        }

        /**
         * Builds a RecordEditor from a Class; its displayable form becomes the User-Agent header.
         */
        public Builder userAgent(
                final Class<?> newUserAgent) {
            return userAgent(RecordEditor.newInstance(newUserAgent));
        }

        public Builder userAgent(
                final RecordEditor newUserAgent) {
            this.userAgent = newUserAgent;
            return this;
        }

        @Deprecated
        public Builder userAgent(
                final String newUserAgent) {
            return userAgent(RecordEditor.newInstance(newUserAgent));
        }

        public Builder username(
                final String newUsername) {
            this.username = newUsername;
            return this;
        }

        public Builder validateAfterInactivity(
                final UberDuration newValidateAfterInactivity) {
            this.validateAfterInactivity = newValidateAfterInactivity;
            return this;
        }


        String getAuthorization() {
            return this.authorization;
        }

        InetAddress getBindNicCard() {
            return this.bindNicCard;
        }

        String getBindToAddress() {
            return this.bindToAddress;
        }

        CharacterSet getCharSet() {
            return this.charSet;
        }

        ConnectionBackoffStrategy getConnectionBackoffStrategy() {
            return this.connectionBackoffStrategy;
        }

        HttpClientConnectionManager getConnectionManager() {
            return this.connectionManager;
        }

        UberDuration getConnectionTimeToLive() {
            return this.connectionTimeToLive;
        }

        UberDuration getConnectTimeout() {
            return this.connectTimeout;
        }

        /**
         * Returns the live list, not a copy.
         */
        @Deprecated
        Collection<UberCookie> getCookies() {
            return this.cookies;
        }

        CookieSpecProvider getCookieSpecProvider() {
            return this.cookieSpecProvider;
        }

        /**
         * Without an explicit store, each call builds a new UberBasicCookieStore from cookies; the
         * client constructor calls it once.
         */
        UberBasicCookieStore getCookieStore() {
            if (this.cookieStore == null) {
                return new UberBasicCookieStore(this.cookies);
            } else {
                return this.cookieStore;
            }
        }

        int getDefaultConnectionsPerRoute() {
            return this.defaultConnectionsPerRoute;
        }

        CredentialsProvider getDefaultCredentialsProvider() {
            return this.defaultCredentialsProvider;
        }

        DnsResolver getDnsResolver() {
            return this.dnsResolver;
        }

        RecordEditor getEditor() {
            return this.editor;
        }

        ConnectionKeepAliveStrategy getKeepAliveStrategy() {
            return this.keepAliveStrategy;
        }

        String getLogginComponent() {
            return this.logginComponent;
        }

        Class<?> getLoggingClass() {
            return this.loggingClass;
        }

        int getLogMaxCharacters() {
            return this.logMaxCharacters;
        }

        int getMaxConnectionsPerRoute() {
            return this.maxConnectionsPerRoute;
        }

        int getMaxConnectionsTotal() {
            return this.maxConnectionsTotal;
        }

        String getPassword() {
            return this.password;
        }

        List<HttpRequestInterceptor> getRequestInterceptors() {
            return this.requestInterceptors;
        }

        List<HttpResponseInterceptor> getResponseInterceptors() {
            return this.responseInterceptors;
        }

        HttpRequestRetryHandler getRetryHandler() {
            return this.retryHandler;
        }

        long getSerialNumber() {
            return this.serialNumber;
        }

        UberDuration getSocketTimeout() {
            return this.socketTimeout;
        }

        int getSoLinger() {
            return this.soLinger;
        }

        SSLContext getSslContext() {
            return this.sslContext;
        }

        String getTargetHost() {
            return this.targetHost;
        }

        String getTitle() {
            return this.title;
        }

        RecordEditor getUserAgent() {
            return this.userAgent;
        }

        String getUsername() {
            return this.username;
        }

        UberDuration getValidateAfterInactivity() {
            return this.validateAfterInactivity;
        }

        boolean isCompressionEnabled() {
            return this.compressionEnabled;
        }

        boolean isConnectionManagerShared() {
            return this.connectionManagerShared;
        }

        boolean isContentCompressionsEnabled() {
            return this.contentCompressionsEnabled;
        }

        boolean isDisableAutomaticRetries() {
            return this.disableAutomaticRetries;
        }

        boolean isDisableRedirectHandling() {
            return this.disableRedirectHandling;
        }

        boolean isEnableCookies() {
            return this.enableCookies;
        }

        boolean isHttpRequestLogging() {
            return this.httpRequestLogging;
        }

        boolean isHttpResponseLogging() {
            return this.httpResponseLogging;
        }

        boolean isIgnoreCookies() {
            return this.ignoreCookies;
        }

        boolean isLogContent() {
            return this.logContent;
        }

        boolean isLogContentToStdout() {
            return this.logContentToStdout;
        }

        boolean isPooling() {
            return this.pooling;
        }

        boolean isPrettyPrint() {
            return this.prettyPrint;
        }

        boolean isRedirectsEnabled() {
            return this.redirectsEnabled;
        }

        boolean isSoKeepAlive() {
            return this.soKeepAlive;
        }

        /**
         * True means no custom SSL, which makes createClient fall back to the JVM and library
         * defaults.
         */
        boolean isSslContextEmpty() {
            return this.sslContext == null;
        }

        boolean isTcpNoDelay() {
            return this.tcpNoDelay;
        }

        boolean isUseProxy() {
            return this.useProxy;
        }
    }

    /**
     * Thin subclass that also accepts a URL by turning it into a string. The Apache constructor
     * parses that string into a URI and throws IllegalArgumentException when it does not parse.
     */
    public static class LocalHttpDelete extends HttpDelete {

        LocalHttpDelete(
                final String uri) {
            super(uri);
        }

        LocalHttpDelete(
                final URL uri) {
            super(UrlUtil.toString(uri));
        }
    }

    /**
     * Every override only calls super, so it behaves exactly as HttpGet. Unlike the other Local
     * classes, it is an inner class and keeps a reference to its UberHttpClient.
     */
    public class LocalHttpGet extends HttpGet {

        LocalHttpGet(
                final String uri) {
            super(uri);
        }

        LocalHttpGet(
                final URL uri) {
            super(UrlUtil.toString(uri));
        }

        @Override
        public void abort() {
            super.abort();
        }

        @Override
        public void addHeader(
                final Header header) {
            super.addHeader(header);
        }

        @Override
        public void addHeader(
                final String name,
                final String value) {
            super.addHeader(name, value);
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public void completed() {
            super.completed();
        }

        @Override
        public boolean containsHeader(
                final String name) {
            return super.containsHeader(name);
        }

        @Override
        public Header[] getAllHeaders() {
            return super.getAllHeaders();
        }

        @Override
        public RequestConfig getConfig() {
            return super.getConfig();
        }

        @Override
        public Header getFirstHeader(
                final String name) {
            return super.getFirstHeader(name);
        }

        @Override
        public Header[] getHeaders(
                final String name) {
            return super.getHeaders(name);
        }

        @Override
        public Header getLastHeader(
                final String name) {
            return super.getLastHeader(name);
        }

        @Override
        public String getMethod() {
            return super.getMethod();
        }

        @Override
        public ProtocolVersion getProtocolVersion() {
            return super.getProtocolVersion();
        }

        @Override
        public RequestLine getRequestLine() {
            return super.getRequestLine();
        }

        @Override
        public URI getURI() {
            return super.getURI();
        }

        @Override
        public HeaderIterator headerIterator() {
            return super.headerIterator();
        }

        @Override
        public HeaderIterator headerIterator(
                final String name) {
            return super.headerIterator(name);
        }

        @Override
        public boolean isAborted() {
            return super.isAborted();
        }

        @Override
        public void releaseConnection() {
            super.releaseConnection();
        }

        @Override
        public void removeHeader(
                final Header header) {
            super.removeHeader(header);
        }

        @Override
        public void removeHeaders(
                final String name) {
            super.removeHeaders(name);
        }

        @Override
        public void reset() {
            super.reset();
        }

        @Override
        public void setCancellable(
                final Cancellable cancellable) {
            super.setCancellable(cancellable);
        }

        @Override
        public void setConfig(
                final RequestConfig config) {
            super.setConfig(config);
        }

        @Override
        public void setHeader(
                final Header header) {
            super.setHeader(header);
        }

        @Override
        public void setHeader(
                final String name,
                final String value) {
            super.setHeader(name, value);
        }

        @Override
        public void setHeaders(
                final Header[] headers) {
            super.setHeaders(headers);
        }

        @Override
        public void setProtocolVersion(
                final ProtocolVersion version) {
            super.setProtocolVersion(version);
        }

        @Override
        public void setURI(
                final URI uri) {
            super.setURI(uri);
        }

        @Override
        public void started() {
            super.started();
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Same shape as LocalHttpDelete, for HEAD.
     */
    public static class LocalHttpHead extends HttpHead {

        LocalHttpHead(
                final String uri) {
            super(uri);
        }

        LocalHttpHead(
                final URL uri) {
            super(UrlUtil.toString(uri));
        }
    }

    public static class LocalHttpOptions extends HttpOptions {

        LocalHttpOptions(
                final String uri) {
            super(uri);
        }

        LocalHttpOptions(
                final URL uri) {
            super(UrlUtil.toString(uri));
        }
    }

    public static class LocalHttpPatch extends HttpPatch {

        LocalHttpPatch(
                final String uri) {
            super(uri);
        }

        LocalHttpPatch(
                final URL uri) {
            super(UrlUtil.toString(uri));
        }
    }

    /**
     * Same shape as LocalHttpDelete, for POST. The body is attached later by
     * UberHttpPost.configure.
     */
    public static class LocalHttpPost extends HttpPost {

        LocalHttpPost(
                final String uri) {
            super(uri);
        }

        LocalHttpPost(
                final URL uri) {
            super(UrlUtil.toString(uri));
        }
    }

    public static class LocalHttpPut extends HttpPut {

        LocalHttpPut(
                final String uri) {
            super(uri);
        }

        LocalHttpPut(
                final URL uri) {
            super(UrlUtil.toString(uri));
        }
    }

    /**
     * Immutable cookie value used to move cookies into and out of the store. The three
     * constructors differ in their expiry default: the builder uses FAR_IN_THE_FUTURE, the
     * name/value constructor ZERO_CALENDAR, and the Cookie constructor maps a missing expiry to
     * FAR_IN_THE_FUTURE.
     */
    public static class UberCookie {

        public static Builder builder() {
            return new UberCookie.Builder();
        }

        private final String comment;
        private final String commentUrl;
        private final String domain;
        private final Calendar expiryDate;
        private final String name;
        private final String path;
        private final boolean persistent;
        private final String value;
        private final int version;

        UberCookie(
                final Builder builder) {
            this.comment = builder.getComment();
            this.commentUrl = builder.getCommentUrl();
            this.expiryDate = builder.getExpiryDate();
            this.domain = builder.getDomain();
            this.name = builder.getName();
            this.path = builder.getPath();
            this.persistent = builder.isPersistent();
            this.value = builder.getValue();
            this.version = builder.getVersion();
        }

        UberCookie(
                final Cookie cookie) {
            this.comment = cookie.getComment();
            this.commentUrl = cookie.getCommentURL();
            // A session cookie, one with no expiry, reads back as expiring far in the future, so
            // null cannot be used here to recognise session cookies.
            this.expiryDate = (cookie.getExpiryDate() != null) ? DateUtil.newInstance(cookie.getExpiryDate()) : DateUtil.FAR_IN_THE_FUTURE;
            this.domain = cookie.getDomain();
            this.name = cookie.getName();
            this.path = cookie.getPath();
            this.persistent = cookie.isPersistent();
            this.value = cookie.getValue();
            this.version = cookie.getVersion();
        }

        UberCookie(
                final String name,
                final String value) {
            this.comment = "";
            this.commentUrl = "";
            // ZERO_CALENDAR marks cookies made from a plain name and value; convert() does not
            // carry it into the store.
            this.expiryDate = DateUtil.ZERO_CALENDAR;
            this.domain = "";
            this.name = name;
            this.path = "";
            this.persistent = false;
            this.value = value;
            this.version = 0;
        }

        /**
         * Only name, value, comment, domain and path reach the BasicClientCookie. Expiry,
         * persistence, version and comment URL stay on this object, so a converted cookie has no
         * expiry date.
         */
        public Cookie convert() {
            final BasicClientCookie result = new BasicClientCookie(this.name, this.value);
            result.setComment(this.comment);
            result.setDomain(this.domain);
            result.setPath(this.path);
            return result;
        }

        public String getComment() {
            return this.comment;
        }

        public String getCommentUrl() {
            return this.commentUrl;
        }

        public String getDomain() {
            return this.domain;
        }

        public Calendar getExpiryDate() {
            return this.expiryDate;
        }

        public String getName() {
            return this.name;
        }

        public String getPath() {
            return this.path;
        }

        public String getValue() {
            return this.value;
        }

        public int getVersion() {
            return this.version;
        }

        public boolean isPersistent() {
            return this.persistent;
        }

        /**
         * Defaults are empty strings, version 0, non-persistent and FAR_IN_THE_FUTURE expiry; the
         * setters store null as given.
         */
        public static class Builder implements UberBuilder<UberCookie> {
            private String comment = "";
            private String commentUrl = "";
            private String domain = "";
            private Calendar expiryDate = DateUtil.FAR_IN_THE_FUTURE;
            private String name = "";
            private String path = "";
            private boolean persistent = false;
            private String value = "";
            private int version = 0;

            Builder() {
            }

            @Override
            public UberCookie build() {
                return new UberCookie(this);
            }

            public Builder comment(
                    final String newComment) {
                this.comment = newComment;
                return this;
            }

            public Builder commentUrl(
                    final String newCommentUrl) {
                this.commentUrl = newCommentUrl;
                return this;
            }

            public Builder domain(
                    final String newDomain) {
                this.domain = newDomain;
                return this;
            }

            public Builder expiryDate(
                    final Calendar newExpiryDate) {
                this.expiryDate = newExpiryDate;
                return this;
            }

            public Builder name(
                    final String newName) {
                this.name = newName;
                return this;
            }

            public Builder path(
                    final String newPath) {
                this.path = newPath;
                return this;
            }

            public Builder persistent(
                    final boolean newPersistent) {
                this.persistent = newPersistent;
                return this;
            }

            public Builder value(
                    final String newValue) {
                this.value = newValue;
                return this;
            }

            public Builder version(
                    final int newVersion) {
                this.version = newVersion;
                return this;
            }

            String getComment() {
                return this.comment;
            }

            String getCommentUrl() {
                return this.commentUrl;
            }

            String getDomain() {
                return this.domain;
            }

            Calendar getExpiryDate() {
                return this.expiryDate;
            }

            String getName() {
                return this.name;
            }

            String getPath() {
                return this.path;
            }

            String getValue() {
                return this.value;
            }

            int getVersion() {
                return this.version;
            }

            boolean isPersistent() {
                return this.persistent;
            }
        }
    }

    /**
     * Has no execute override, so it does not pass the pooling HttpClientContext; delete() runs
     * the base execute with a null context.
     */
    public class UberHttpDelete extends UberHttpRequest {

        /**
         * Last response from delete(); close() releases it.
         */
        private UberHttpResponseInUberHttpClient response = null;

        UberHttpDelete(
                final UberHttpDeleteBuilder builder) {
            super(builder, "DELETE");
        }

        @Override
        public void close() throws Exception {
            if (this.response != null) {
                this.response.close();
            }
        }

        /**
         * Runs the request through URL failover, hands the response to the callback and, when the
         * client is not pooling, closes it afterwards. Any exception from execution or the
         * callback is wrapped in UberHttpClientException, and an exception while closing in the
         * finally block replaces one already thrown. With pooling, the response stays open until
         * close() is called on this request.
         */
        public void delete(
                final Callback callback) throws UberHttpClientException {
            try {
                try {
                    this.response = execute();
                    callback.invoke(this.response);
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            } finally {
                try {
                    if (!UberHttpClient.this.isPooling()) {
                        close();
                    }
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            }
        }

        @Override
        protected HttpRequestBase createRequest(
                final URL targetUrl) {
            return new LocalHttpDelete(targetUrl);
        }
    }

    /**
     * The overrides only narrow the return type, so chained calls keep the DELETE builder type.
     */
    public class UberHttpDeleteBuilder extends UberHttpRequestBuilder
            implements UberBuilder<UberHttpDelete> {

        UberHttpDeleteBuilder(
                final String url) {
            // true turns on the '?' and '&' check for this single URL.
            super(url, true);
        }

        UberHttpDeleteBuilder(
                final URL url) {
            super(url);
        }

        UberHttpDeleteBuilder(
                final UrlCollection urls) {
            super(urls, false);
        }

        @Override
        public UberHttpDeleteBuilder accessControlAllowMethods(
                final List<RequestMethod> newAccessControlAllowMethods) {
            super.accessControlAllowMethods(newAccessControlAllowMethods);
            return this;
        }

        @Override
        public UberHttpDeleteBuilder accessControlRequestHeaders(
                final List<String> newAccessControlRequestHeaders) {
            super.accessControlRequestHeaders(newAccessControlRequestHeaders);
            return this;
        }

        @Override
        public UberHttpDelete build() {
            return new UberHttpDelete(this);
        }

        @Override
        public UberHttpDeleteBuilder crossOrigin(
                final boolean newCrossOrigin) {
            super.crossOrigin(newCrossOrigin);
            return this;
        }

        @Override
        public UberHttpDeleteBuilder header(
                final String name,
                final String value) {
            super.header(name, value);
            return this;
        }

        @Override
        public UberHttpDeleteBuilder httpRequestLogging(
                final boolean newHttpRequestLogging) {
            super.httpRequestLogging(newHttpRequestLogging);
            return this;
        }

        @Override
        public UberHttpDeleteBuilder httpResponseLogging(
                final boolean newHttpResponseLogging) {
            super.httpResponseLogging(newHttpResponseLogging);
            return this;
        }

        @Override
        public UberHttpDeleteBuilder origin(
                final String newOrigin) {
            super.origin(newOrigin);
            return this;
        }

        @Override
        public UberHttpDeleteBuilder queryField(
                final String name,
                final String value) {
            super.queryField(name, value);
            return this;
        }
    }

    /**
     * GET request. Its two execute overrides route through the pooling context when the client has
     * one.
     */
    public class UberHttpGet extends UberHttpRequest {

        /**
         * Holds only the latest response from execute or get; close() releases that one.
         */
        private UberHttpResponseInUberHttpClient response = null;

        UberHttpGet(
                final UberHttpGetBuilder builder) {
            super(builder, "GET");
        }

        @Override
        public void close() throws Exception {
            if (this.response != null) {
                this.response.close();
            }
        }

        /**
         * Uses the pooling context when one exists, and otherwise the base path with a null
         * context. Every exception, the request's own UberHttpClientException included, comes back
         * wrapped in a new UberHttpClientException.
         */
        @Override
        public UberHttpResponseInUberHttpClient execute() throws UberHttpClientException {
            try {
                if (UberHttpClient.this.getHttpClientContext() != null) {
                    this.response = execute(UberHttpClient.this.getHttpClientContext());
                } else {
                    this.response = super.execute();
                }
                return this.response;
            } catch (final Exception e) {
                throw new UberHttpClientException(this, e);
            }
        }

        /**
         * Public override of the base class's protected execute(HttpContext). The base execute()
         * also dispatches here, so super.execute() in get() ends up in this method with a null
         * context.
         */
        @Override
        public UberHttpResponseInUberHttpClient execute(
                final HttpContext context) throws UberHttpClientException {
            try {
                this.response = super.execute(context);
                return this.response;
            } catch (final Exception e) {
                throw new UberHttpClientException(this, e);
            }
        }

        /**
         * Same flow as execute, then the callback. When the client is not pooling, the response is
         * closed in finally, so the callback must read everything it needs before returning.
         */
        public void get(
                final Callback callback) throws UberHttpClientException {
            try {
                try {
                    if (UberHttpClient.this.getHttpClientContext() != null) {
                        this.response = execute(UberHttpClient.this.getHttpClientContext());
                    } else {
                        this.response = super.execute();
                    }
                    callback.invoke(this.response);
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            } finally {
                try {
                    if (!UberHttpClient.this.isPooling()) {
                        close();
                    }
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            }
        }

        @Override
        protected HttpRequestBase createRequest(
                final URL targetUrl) {
            return new LocalHttpGet(targetUrl);
        }
    }

    public class UberHttpGetBuilder extends UberHttpRequestBuilder
            implements UberBuilder<UberHttpGet> {

        UberHttpGetBuilder(
                final Collection<String> urls) {
            super(urls);
        }

        UberHttpGetBuilder(
                final String... urls) {
            super(urls);
        }

        UberHttpGetBuilder(
                final String url,
                final boolean validate) {
            super(url, validate);
        }

        UberHttpGetBuilder(
                final URI uri) {
            super(uri);
        }

        UberHttpGetBuilder(
                final URL url) {
            super(url);
        }

        UberHttpGetBuilder(
                final UrlCollection urls) {
            // Builders made from a UrlCollection skip validation.
            super(urls, false);
        }

        @Override
        public UberHttpGetBuilder accept(
                final MimeType... newAccept) {
            super.accept(newAccept);
            return this;
        }

        @Override
        public UberHttpGetBuilder accept(
                final String... newAccept) {
            super.accept(newAccept);
            return this;
        }

        @Override
        public UberHttpGetBuilder accessControlAllowMethods(
                final List<RequestMethod> newAccessControlAllowMethods) {
            super.accessControlAllowMethods(newAccessControlAllowMethods);
            return this;
        }

        @Override
        public UberHttpGetBuilder accessControlRequestHeaders(
                final List<String> newAccessControlRequestHeaders) {
            super.accessControlRequestHeaders(newAccessControlRequestHeaders);
            return this;
        }

        /**
         * Replaces every earlier field of the same name instead of appending; see the base builder
         * for the reordering this causes.
         */
        @Override
        public UberHttpGetBuilder addOrReplaceQueryField(
                final String name,
                final boolean value) {
            super.addOrReplaceQueryField(name, value);
            return this;
        }

        @Override
        public UberHttpGetBuilder addOrReplaceQueryField(
                final String name,
                final int value) {
            super.addOrReplaceQueryField(name, value);
            return this;
        }

        @Override
        public UberHttpGetBuilder addOrReplaceQueryField(
                final String name,
                final long value) {
            super.addOrReplaceQueryField(name, value);
            return this;
        }

        @Override
        public UberHttpGetBuilder addOrReplaceQueryField(
                final String name,
                final String value) {
            super.addOrReplaceQueryField(name, value);
            return this;
        }

        @Override
        public UberHttpGet build() {
            return new UberHttpGet(this);
        }

        @Override
        public UberHttpGetBuilder contentType(
                final MimeType newContentType) {
            super.contentType(newContentType);
            return this;
        }

        @Override
        public UberHttpGetBuilder crossOrigin(
                final boolean newCrossOrigin) {
            super.crossOrigin(newCrossOrigin);
            return this;
        }

        /**
         * Only the GET builder exposes the retry settings publicly. Other request types can switch
         * retries on through setHandleRetries on the built request.
         */
        @Override
        public UberHttpGetBuilder handleRetries(
                final boolean newHandleRetries) {
            super.handleRetries(newHandleRetries);
            return this;
        }

        @Override
        public UberHttpGetBuilder header(
                final String name,
                final String value) {
            super.header(name, value);
            return this;
        }

        @Override
        public UberHttpGetBuilder httpRequestLogging(
                final boolean newHttpRequestLogging) {
            super.httpRequestLogging(newHttpRequestLogging);
            return this;
        }

        @Override
        public UberHttpGetBuilder httpResponseLogging(
                final boolean newHttpResponseLogging) {
            super.httpResponseLogging(newHttpResponseLogging);
            return this;
        }

        @Override
        public UberHttpGetBuilder origin(
                final String newOrigin) {
            super.origin(newOrigin);
            return this;
        }

        @Override
        public UberHttpGetBuilder queryField(
                final String name,
                final boolean value) {
            super.queryField(name, value);
            return this;
        }

        @Override
        public UberHttpGetBuilder queryField(
                final String name,
                final int value) {
            super.queryField(name, value);
            return this;
        }

        @Override
        public UberHttpGetBuilder queryField(
                final String name,
                final long value) {
            super.queryField(name, value);
            return this;
        }

        @Override
        public UberHttpGetBuilder queryField(
                final String name,
                final String value) {
            super.queryField(name, value);
            return this;
        }

        /**
         * Pause between attempts after a retry status; 5 seconds by default.
         */
        @Override
        public UberHttpGetBuilder retryDelay(
                final UberDuration newRetryDelay) {
            super.retryDelay(newRetryDelay);
            return this;
        }

        /**
         * Length of the retry window, counted from each URL's first attempt; 30 seconds by
         * default.
         */
        @Override
        public UberHttpGetBuilder retryDuration(
                final UberDuration newRetryDuration) {
            super.retryDuration(newRetryDuration);
            return this;
        }
    }

    /**
     * HEAD request; its execute overrides mirror GET's use of the pooling context.
     */
    public class UberHttpHead extends UberHttpRequest {

        private UberHttpResponseInUberHttpClient response = null;

        UberHttpHead(
                final UberHttpHeadBuilder builder) {
            super(builder, "HEAD");
        }

        @Override
        public void close() throws Exception {
            if (this.response != null) {
                this.response.close();
            }
        }

        @Override
        public UberHttpResponseInUberHttpClient execute() throws UberHttpClientException {
            try {
                if (UberHttpClient.this.getHttpClientContext() != null) {
                    this.response = execute(UberHttpClient.this.getHttpClientContext());
                } else {
                    this.response = super.execute();
                }
                return this.response;
            } catch (final Exception e) {
                throw new UberHttpClientException(this, e);
            }
        }

        @Override
        public UberHttpResponseInUberHttpClient execute(
                final HttpContext context) throws ClientProtocolException, IOException, UberHttpClientException {
            try {
                this.response = super.execute(context);
                return this.response;
            } catch (final Exception e) {
                throw new UberHttpClientException(this, e);
            }
        }

        /**
         * Same flow as get(callback): execute, callback, then close unless pooling.
         */
        public void head(
                final Callback callback) throws UberHttpClientException {
            try {
                try {
                    this.response = execute();
                    callback.invoke(this.response);
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            } finally {
                try {
                    if (!UberHttpClient.this.isPooling()) {
                        close();
                    }
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            }
        }

        @Override
        protected HttpRequestBase createRequest(
                final URL targetUrl) {
            return new LocalHttpHead(targetUrl);
        }
    }

    public class UberHttpHeadBuilder extends UberHttpRequestBuilder
            implements UberBuilder<UberHttpHead> {

        UberHttpHeadBuilder(
                final String url) {
            // A single string is validated through the base constructor chain.
            super(url);
        }

        UberHttpHeadBuilder(
                final String... urls) {
            super(urls);
        }

        UberHttpHeadBuilder(
                final URL url) {
            super(url);
        }

        UberHttpHeadBuilder(
                final UrlCollection urls) {
            super(urls);
        }

        @Override
        public UberHttpHeadBuilder accessControlAllowMethods(
                final List<RequestMethod> newAccessControlAllowMethods) {
            super.accessControlAllowMethods(newAccessControlAllowMethods);
            return this;
        }

        @Override
        public UberHttpHeadBuilder accessControlRequestHeaders(
                final List<String> newAccessControlRequestHeaders) {
            super.accessControlRequestHeaders(newAccessControlRequestHeaders);
            return this;
        }

        @Override
        public UberHttpHead build() {
            return new UberHttpHead(this);
        }

        @Override
        public UberHttpHeadBuilder crossOrigin(
                final boolean newCrossOrigin) {
            super.crossOrigin(newCrossOrigin);
            return this;
        }

        @Override
        public UberHttpHeadBuilder header(
                final String name,
                final String value) {
            super.header(name, value);
            return this;
        }

        @Override
        public UberHttpHeadBuilder httpRequestLogging(
                final boolean newHttpRequestLogging) {
            super.httpRequestLogging(newHttpRequestLogging);
            return this;
        }

        @Override
        public UberHttpHeadBuilder httpResponseLogging(
                final boolean newHttpResponseLogging) {
            super.httpResponseLogging(newHttpResponseLogging);
            return this;
        }

        @Override
        public UberHttpHeadBuilder origin(
                final String newOrigin) {
            super.origin(newOrigin);
            return this;
        }

        @Override
        public UberHttpHeadBuilder queryField(
                final String name,
                final boolean value) {
            // Turns the boolean into "true" or "false" and passes it through the String overload.
            return queryField(name, Boolean.toString(value));
        }

        @Override
        public UberHttpHeadBuilder queryField(
                final String name,
                final String value) {
            super.queryField(name, value);
            return this;
        }
    }

    /**
     * Used directly by callers and by doCheckCrossOrigin for preflights. Its builder leaves
     * crossOrigin false, so a preflight never starts one of its own.
     */
    public class UberHttpOptions extends UberHttpRequest {

        private UberHttpResponseInUberHttpClient response = null;

        UberHttpOptions(
                final UberHttpOptionsBuilder builder) {
            super(builder, "OPTIONS");
        }

        @Override
        public void close() throws Exception {
            if (this.response != null) {
                this.response.close();
            }
        }

        @Override
        public UberHttpResponseInUberHttpClient execute() throws UberHttpClientException {
            try {
                if (UberHttpClient.this.getHttpClientContext() != null) {
                    this.response = execute(UberHttpClient.this.getHttpClientContext());
                } else {
                    this.response = super.execute();
                }
                return this.response;
            } catch (final Exception e) {
                throw new UberHttpClientException(this, e);
            }
        }

        @Override
        public UberHttpResponseInUberHttpClient execute(
                final HttpContext context) throws ClientProtocolException, IOException, UberHttpClientException {
            try {
                this.response = super.execute(context);
                return this.response;
            } catch (final Exception e) {
                throw new UberHttpClientException(this, e);
            }
        }

        /**
         * Same flow as get(callback). doCheckCrossOrigin relies on it to close the preflight
         * response when the client is not pooling.
         */
        public void options(
                final Callback callback) throws UberHttpClientException {
            try {
                try {
                    this.response = execute();
                    callback.invoke(this.response);
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            } finally {
                try {
                    if (!UberHttpClient.this.isPooling()) {
                        close();
                    }
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            }
        }

        @Override
        protected HttpRequestBase createRequest(
                final URL targetUrl) {
            return new LocalHttpOptions(targetUrl);
        }
    }

    public class UberHttpOptionsBuilder extends UberHttpRequestBuilder
            implements UberBuilder<UberHttpOptions> {

        UberHttpOptionsBuilder(
                final String url) {
            super(url);
        }

        UberHttpOptionsBuilder(
                final URL url) {
            super(url);
        }

        @Override
        public UberHttpOptions build() {
            return new UberHttpOptions(this);
        }

        @Override
        public UberHttpOptionsBuilder crossOrigin(
                final boolean newCrossOrigin) {
            super.crossOrigin(newCrossOrigin);
            return this;
        }

        @Override
        public UberHttpOptionsBuilder header(
                final String name,
                final String value) {
            super.header(name, value);
            return this;
        }

        @Override
        public UberHttpOptionsBuilder httpRequestLogging(
                final boolean newHttpRequestLogging) {
            super.httpRequestLogging(newHttpRequestLogging);
            return this;
        }

        @Override
        public UberHttpOptionsBuilder httpResponseLogging(
                final boolean newHttpResponseLogging) {
            super.httpResponseLogging(newHttpResponseLogging);
            return this;
        }

        @Override
        public UberHttpOptionsBuilder origin(
                final String newOrigin) {
            super.origin(newOrigin);
            return this;
        }

        @Override
        public UberHttpOptionsBuilder queryField(
                final String name,
                final String value) {
            super.queryField(name, value);
            return this;
        }
    }

    /**
     * Request with a body. configure picks the body from form fields, content and content type
     * each time the request is attempted.
     */
    public class UberHttpPatch extends UberHttpRequest {

        private Object content;
        private MimeType contentType;
        /**
         * Form fields for this request, starting with the builder's. Any entry makes configure
         * send a form body and ignore content.
         */
        private final List<NameValue> nameValues;
        private UberHttpResponseInUberHttpClient response;

        UberHttpPatch(
                final UberHttpPatchBuilder builder) {
            super(builder, "PATCH");
            this.content = builder.getContent();
            this.contentType = builder.getContentType();
            this.nameValues = CollectionUtil.newArrayList("nameValues", builder.getNameValues());
            this.response = null;
        }

        /**
         * Adds a form field after build; the next attempt sends it.
         */
        public void add(
                final String name,
                final String value) {
            this.nameValues.add(new NameValue(name, value));
        }

        @Override
        public void close() throws Exception {
            if (this.response != null) {
                this.response.close();
            }
        }

        @Override
        public UberHttpResponseInUberHttpClient execute() throws UberHttpClientException {
            try {
                if (UberHttpClient.this.getHttpClientContext() != null) {
                    this.response = execute(UberHttpClient.this.getHttpClientContext());
                } else {
                    this.response = super.execute();
                }
                return this.response;
            } catch (final Exception e) {
                throw new UberHttpClientException(this, e);
            }
        }

        @Override
        public UberHttpResponseInUberHttpClient execute(
                final HttpContext context) throws ClientProtocolException, IOException, UberHttpClientException {
            try {
                this.response = super.execute(context);
                return this.response;
            } catch (final Exception e) {
                throw new UberHttpClientException(this, e);
            }
        }

        public void patch(
                final Callback callback) throws UberHttpClientException {
            try {
                try {
                    this.response = execute();
                    callback.invoke(this.response);
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            } finally {
                try {
                    if (!UberHttpClient.this.isPooling()) {
                        close();
                    }
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            }
        }

        /**
         * Replaces the body set at build time. Because configure runs on every attempt, the change
         * applies from the next one.
         */
        public void setContent(
                final Object content,
                final MimeType contentType) {
            this.content = content;
            this.contentType = contentType;
        }

        /**
         * Bodies are chosen in a fixed order, and each branch returns once it has set an entity:
         * name/values, then form-encoded content, then JSON, XML and plain text. A null content
         * type leaves the request without a body even when content is set, and any other type is
         * an error.
         */
        @Override
        protected void configure(
                final HttpRequestBase request) throws UberHttpClientException {
            super.configure(request);
            final HttpPatch patch = (HttpPatch) request;
            if (UberHttpClient.this.isDebugEnabled()) {
                UberHttpClient.this.debugf("    Configure Request.");
                UberHttpClient.this.debugf("        Content Type   : %s", this.contentType);
                UberHttpClient.this.debugf("        Content        : %s", this.content);
                UberHttpClient.this.debugf("        Request Logging: %s", UberHttpClient.this.isHttpRequestLogging());
            }

            if (!this.nameValues.isEmpty()) {
                UberHttpClient.this.debugf("        We have Name/Values");
                try {
                    final List<NameValuePair> nvps = this.nameValues
                            .stream()
                            .map((nameValue) -> new BasicNameValuePair(nameValue.getName(), nameValue.getValue()))
                            .collect(Collectors.toList());
                    UberHttpClient.this.debugf("            NVPS: %s", nvps);
                    // The form entity uses the client's charset.
                    patch.setEntity(makeUrlEncodedFormEntity(nvps));
                    return;
                } catch (final UnsupportedEncodingException e) {
                    throw new UberHttpClientException(this, e);
                }
            }

            // Identity comparison with the constant. Example: content "a=1&b=x y" parses to (a,
            // "1") and (b, "x y") and is re-encoded as "a=1&b=x+y", since URLEncoder writes a
            // space as '+'. The result is plain ASCII, so the StringEntity's default charset
            // cannot alter it.
            if (this.contentType == MimeType.APPLICATION_X_WWW_FORM_URL_ENCODED) {
                UberHttpClient.this.debugf("        Encode the Name/Values as [%s]", this.contentType);
                try {
                    final UberStringBuilder patchData = new UberStringBuilder();
                    for (final NameValue nameValue : formFields(this.content)) {
                        if (patchData.length() != 0) {
                            patchData.append('&');
                        }
                        patchData.append(URLEncoder.encode(nameValue.getName(), "UTF-8"));
                        patchData.append('=');
                        patchData.append(URLEncoder.encode(String.valueOf(nameValue.getValue()), "UTF-8"));
                    }
                    // The String overload maps back to a MimeType, and addHeader removes any
                    // Content-Type set earlier in configure.
                    setContentType(request, MimeType.APPLICATION_X_WWW_FORM_URL_ENCODED.getMimeType());
                    patch.setEntity(new StringEntity(patchData.toString()));
                    return;
                } catch (final UnsupportedEncodingException e) {
                    throw new UberHttpClientException(this, e);
                }
            }

            // The header is set only when configure has not already set one from the builder's
            // content type. A String is taken as finished JSON text, JsonContent and JSONObject
            // are used directly, and any other object is marshalled with JsonUtil.
            if (UberHttpClient.isJson(this.contentType)) {
                try {
                    if (isContentTypeMissing(request)) {
                        setContentType(request, this.contentType);
                    }
                    final JsonContent finalContent;
                    if (this.content instanceof String) {
                        finalContent = new JsonContent((String) this.content);
                    } else if (this.content instanceof JsonContent) {
                        finalContent = (JsonContent) this.content;
                    } else if (this.content instanceof JSONObject) {
                        finalContent = new JsonContent((JSONObject) this.content);
                    } else {
                        finalContent = marshallJson(request, this.content);
                    }
                    if (UberHttpClient.this.isDebugEnabled() && UberHttpClient.this.isHttpRequestLogging()) {
                        UberHttpClient.this.debugfMultiLine("            XML Content: %s", finalContent, "                   : %s");
                    }
                    patch.setEntity(makeStringEntity(finalContent, this.contentType));
                    return;
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            }

            // Here the Content-Type header is always replaced. XmlContent passes through as it is,
            // and other objects are marshalled with JAXB.
            if (UberHttpClient.isXml(this.contentType)) {
                try {
                    setContentType(request, this.contentType);
                    final XmlContent finalContent = marshallXml(request, this.content);
                    if (UberHttpClient.this.isDebugEnabled() && UberHttpClient.this.isHttpRequestLogging()) {
                        UberHttpClient.this.debugfMultiLine("            XML Content: %s", finalContent, "                   : %s");
                    }
                    patch.setEntity(makeStringEntity(finalContent, this.contentType));
                    return;
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            }

            // content is sent as its toString(). Null content fails there and comes back as
            // UberHttpClientException.
            if (this.contentType == MimeType.TEXT_PLAIN) {
                try {
                    setContentType(request, this.contentType);
                    if (UberHttpClient.this.isDebugEnabled() && UberHttpClient.this.isHttpRequestLogging()) {
                        UberHttpClient.this.debugfMultiLine("            XML Content: %s", this.content.toString(), "                   : %s");
                    }
                    patch.setEntity(makeStringEntity(this.content, this.contentType));
                    return;
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            }

            // Content given with a null type is not sent.
            if (this.contentType == null) {
                return;
            }

            // Reached for any other type, for example an HTML MimeType.
            throw new UberHttpClientException("We were unable to attach the PATCH content, content type = %s", this.contentType);
        }

        @Override
        protected HttpRequestBase createRequest(
                final URL targetUrl) {
            return new LocalHttpPatch(targetUrl);
        }
    }

    public class UberHttpPatchBuilder extends UberHttpRequestBuilder
            implements UberBuilder<UberHttpPatch> {

        private Object content = null;
        private MimeType contentType = null;
        private final List<NameValue> nameValues = CollectionUtil.newArrayList("namedValues");

        UberHttpPatchBuilder(
                final Collection<String> urls) {
            super(urls);
        }

        UberHttpPatchBuilder(
                final String... urls) {
            super(urls);
        }

        UberHttpPatchBuilder(
                final String url) {
            super(url);
        }

        UberHttpPatchBuilder(
                final URL url) {
            // Delegates to the String constructor and so validates '?' and '&', unlike the URL
            // constructors of the GET, HEAD and DELETE builders.
            this(UrlUtil.toString(url));
        }

        UberHttpPatchBuilder(
                final UrlCollection urls) {
            super(urls);
        }

        @Override
        public UberHttpPatchBuilder accept(
                final MimeType... newAccept) {
            super.accept(newAccept);
            return this;
        }

        @Override
        public UberHttpPatchBuilder accept(
                final String... newAccept) {
            super.accept(newAccept);
            return this;
        }

        @Override
        public UberHttpPatchBuilder accessControlAllowMethods(
                final List<RequestMethod> newAccessControlAllowMethods) {
            super.accessControlAllowMethods(newAccessControlAllowMethods);
            return this;
        }

        @Override
        public UberHttpPatchBuilder accessControlRequestHeaders(
                final List<String> newAccessControlRequestHeaders) {
            super.accessControlRequestHeaders(newAccessControlRequestHeaders);
            return this;
        }

        @Override
        public UberHttpPatch build() {
            return new UberHttpPatch(this);
        }

        /**
         * Type and content are set together; the type decides which branch of configure sends the
         * content.
         */
        public UberHttpPatchBuilder content(
                final MimeType newContentType,
                final Object newContent) {
            this.contentType = newContentType;
            this.content = newContent;
            return this;
        }

        @Override
        public UberHttpPatchBuilder crossOrigin(
                final boolean newCrossOrigin) {
            super.crossOrigin(newCrossOrigin);
            return this;
        }

        /**
         * Convenience overloads that turn the value into a string before adding the header.
         */
        public UberHttpPatchBuilder header(
                final String name,
                final boolean value) {
            return header(name, Boolean.toString(value));
        }

        public UberHttpPatchBuilder header(
                final String name,
                final int value) {
            return header(name, Integer.toString(value));
        }

        public UberHttpPatchBuilder header(
                final String name,
                final long value) {
            return header(name, Long.toString(value));
        }

        @Override
        public UberHttpPatchBuilder header(
                final String name,
                final String value) {
            super.header(name, value);
            return this;
        }

        @Override
        public UberHttpPatchBuilder httpRequestLogging(
                final boolean newHttpRequestLogging) {
            super.httpRequestLogging(newHttpRequestLogging);
            return this;
        }

        @Override
        public UberHttpPatchBuilder httpResponseLogging(
                final boolean newHttpResponseLogging) {
            super.httpResponseLogging(newHttpResponseLogging);
            return this;
        }

        /**
         * Accumulates form fields; any field takes precedence over content.
         */
        public UberHttpPatchBuilder nameValue(
                final String name,
                final String value) {
            this.nameValues.add(new NameValue(name, value));
            return this;
        }

        @Override
        public UberHttpPatchBuilder origin(
                final String newOrigin) {
            super.origin(newOrigin);
            return this;
        }

        @Override
        public UberHttpPatchBuilder queryField(
                final String name,
                final String value) {
            super.queryField(name, value);
            return this;
        }

        Object getContent() {
            return this.content;
        }

        @Override
        MimeType getContentType() {
            return this.contentType;
        }

        Collection<NameValue> getNameValues() {
            return this.nameValues;
        }
    }

    /**
     * POST request with the same body rules as UberHttpPatch.
     */
    public class UberHttpPost extends UberHttpRequest {

        private Object content;
        private MimeType contentType;
        private final List<NameValue> nameValues;
        private UberHttpResponseInUberHttpClient response;

        UberHttpPost(
                final UberHttpPostBuilder builder) {
            super(builder, "POST");
            this.content = builder.getContent();
            this.contentType = builder.getContentType();
            // Starts from the builder's form fields; add() can extend the list after build.
            this.nameValues = CollectionUtil.newArrayList("nameValues", builder.getNameValues());
            this.response = null;
        }

        public void add(
                final String name,
                final String value) {
            this.nameValues.add(new NameValue(name, value));
        }

        @Override
        public void close() throws Exception {
            if (this.response != null) {
                this.response.close();
            }
        }

        @Override
        public UberHttpResponseInUberHttpClient execute() throws UberHttpClientException {
            try {
                if (UberHttpClient.this.getHttpClientContext() != null) {
                    this.response = execute(UberHttpClient.this.getHttpClientContext());
                } else {
                    this.response = super.execute();
                }
                return this.response;
            } catch (final Exception e) {
                throw new UberHttpClientException(this, e);
            }
        }

        @Override
        public UberHttpResponseInUberHttpClient execute(
                final HttpContext context) throws ClientProtocolException, IOException, UberHttpClientException {
            try {
                this.response = super.execute(context);
                return this.response;
            } catch (final Exception e) {
                throw new UberHttpClientException(this, e);
            }
        }

        /**
         * Same flow as get(callback).
         */
        public void post(
                final Callback callback) throws UberHttpClientException {
            try {
                try {
                    this.response = execute();
                    callback.invoke(this.response);
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            } finally {
                try {
                    if (!UberHttpClient.this.isPooling()) {
                        close();
                    }
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            }
        }

        public void setContent(
                final Object content,
                final MimeType contentType) {
            this.content = content;
            this.contentType = contentType;
        }

        /**
         * Same branch order as the PATCH configure: form fields, form content, JSON, XML, plain
         * text, then no body for a null type.
         */
        @Override
        protected void configure(
                final HttpRequestBase request) throws UberHttpClientException {
            super.configure(request);
            final HttpPost post = (HttpPost) request;
            if (UberHttpClient.this.isDebugEnabled()) {
                UberHttpClient.this.debugf("    Configure Request.");
                UberHttpClient.this.debugf("        Content Type   : %s", this.contentType);
                UberHttpClient.this.debugf("        Content        : %s", this.content);
                UberHttpClient.this.debugf("        Request Logging: %s", UberHttpClient.this.isHttpRequestLogging());
            }

            if (!this.nameValues.isEmpty()) {
                UberHttpClient.this.debugf("        We have Name/Values");
                try {
                    final List<NameValuePair> nvps = this.nameValues
                            .stream()
                            .map((nameValue) -> new BasicNameValuePair(nameValue.getName(), nameValue.getValue()))
                            .collect(Collectors.toList());
                    UberHttpClient.this.debugf("            NVPS: %s", nvps);
                    post.setEntity(makeUrlEncodedFormEntity(nvps));
                    return;
                } catch (final UnsupportedEncodingException e) {
                    throw new UberHttpClientException(this, e);
                }
            }

            // For example, content "q=a b" is sent as "q=a+b".
            if (this.contentType == MimeType.APPLICATION_X_WWW_FORM_URL_ENCODED) {
                UberHttpClient.this.debugf("        Encode the Name/Values as [%s]", this.contentType);
                try {
                    final UberStringBuilder postData = new UberStringBuilder();
                    for (final NameValue nameValue : formFields(this.content)) {
                        if (postData.length() != 0) {
                            postData.append('&');
                        }
                        postData.append(URLEncoder.encode(nameValue.getName(), "UTF-8"));
                        postData.append('=');
                        postData.append(URLEncoder.encode(String.valueOf(nameValue.getValue()), "UTF-8"));
                    }
                    setContentType(request, MimeType.APPLICATION_X_WWW_FORM_URL_ENCODED.getMimeType());
                    post.setEntity(new StringEntity(postData.toString()));
                    return;
                } catch (final UnsupportedEncodingException e) {
                    throw new UberHttpClientException(this, e);
                }
            }

            if (UberHttpClient.isJson(this.contentType)) {
                try {
                    if (isContentTypeMissing(request)) {
                        setContentType(request, this.contentType);
                    }
                    final JsonContent finalContent;
                    if (this.content instanceof String) {
                        finalContent = new JsonContent((String) this.content);
                    } else if (this.content instanceof JsonContent) {
                        finalContent = (JsonContent) this.content;
                    } else if (this.content instanceof JSONObject) {
                        finalContent = new JsonContent((JSONObject) this.content);
                    } else {
                        finalContent = marshallJson(request, this.content);
                    }
                    if (UberHttpClient.this.isDebugEnabled() && UberHttpClient.this.isHttpRequestLogging()) {
                        UberHttpClient.this.debugfMultiLine("            XML Content: %s", finalContent, "                   : %s");
                    }
                    post.setEntity(makeStringEntity(finalContent, this.contentType));
                    return;
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            }

            if (UberHttpClient.isXml(this.contentType)) {
                try {
                    setContentType(request, this.contentType);
                    final XmlContent finalContent = marshallXml(request, this.content);
                    if (UberHttpClient.this.isDebugEnabled() && UberHttpClient.this.isHttpRequestLogging()) {
                        UberHttpClient.this.debugfMultiLine("            XML Content: %s", finalContent, "                   : %s");
                    }
                    post.setEntity(makeStringEntity(finalContent, this.contentType));
                    return;
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            }

            if (this.contentType == MimeType.TEXT_PLAIN) {
                try {
                    setContentType(request, this.contentType);
                    if (UberHttpClient.this.isDebugEnabled() && UberHttpClient.this.isHttpRequestLogging()) {
                        UberHttpClient.this.debugfMultiLine("            XML Content: %s", this.content.toString(), "                   : %s");
                    }
                    post.setEntity(makeStringEntity(this.content, this.contentType));
                    return;
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            }

            if (this.contentType == null) {
                return;
            }

            throw new UberHttpClientException("We were unable to attach the POST content, content type = %s", this.contentType);
        }

        @Override
        protected HttpRequestBase createRequest(
                final URL targetUrl) {
            return new LocalHttpPost(targetUrl);
        }
    }

    public class UberHttpPostBuilder extends UberHttpRequestBuilder
            implements UberBuilder<UberHttpPost> {

        private Object content = null;
        private MimeType contentType = null;
        private final List<NameValue> nameValues = CollectionUtil.newArrayList("namedValues");

        UberHttpPostBuilder(
                final Collection<String> urls) {
            super(urls);
        }

        UberHttpPostBuilder(
                final String... urls) {
            super(urls);
        }

        UberHttpPostBuilder(
                final String url) {
            super(url);
        }

        UberHttpPostBuilder(
                final URL url) {
            // Delegates to the String constructor, so the URL is validated.
            this(UrlUtil.toString(url));
        }

        UberHttpPostBuilder(
                final UrlCollection urls) {
            super(urls);
        }

        @Override
        public UberHttpPostBuilder accept(
                final MimeType... newAccept) {
            super.accept(newAccept);
            return this;
        }

        @Override
        public UberHttpPostBuilder accept(
                final String... newAccept) {
            super.accept(newAccept);
            return this;
        }

        @Override
        public UberHttpPostBuilder accessControlAllowMethods(
                final List<RequestMethod> newAccessControlAllowMethods) {
            super.accessControlAllowMethods(newAccessControlAllowMethods);
            return this;
        }

        @Override
        public UberHttpPostBuilder accessControlRequestHeaders(
                final List<String> newAccessControlRequestHeaders) {
            super.accessControlRequestHeaders(newAccessControlRequestHeaders);
            return this;
        }

        @Override
        public UberHttpPost build() {
            return new UberHttpPost(this);
        }

        public UberHttpPostBuilder content(
                final MimeType newContentType,
                final Object newContent) {
            this.contentType = newContentType;
            this.content = newContent;
            return this;
        }

        @Override
        public UberHttpPostBuilder crossOrigin(
                final boolean newCrossOrigin) {
            super.crossOrigin(newCrossOrigin);
            return this;
        }

        public UberHttpPostBuilder header(
                final String name,
                final boolean value) {
            return header(name, Boolean.toString(value));
        }

        public UberHttpPostBuilder header(
                final String name,
                final int value) {
            return header(name, Integer.toString(value));
        }

        public UberHttpPostBuilder header(
                final String name,
                final long value) {
            return header(name, Long.toString(value));
        }

        @Override
        public UberHttpPostBuilder header(
                final String name,
                final String value) {
            super.header(name, value);
            return this;
        }

        @Override
        public UberHttpPostBuilder httpRequestLogging(
                final boolean newHttpRequestLogging) {
            super.httpRequestLogging(newHttpRequestLogging);
            return this;
        }

        @Override
        public UberHttpPostBuilder httpResponseLogging(
                final boolean newHttpResponseLogging) {
            super.httpResponseLogging(newHttpResponseLogging);
            return this;
        }

        public UberHttpPostBuilder nameValue(
                final String name,
                final String value) {
            this.nameValues.add(new NameValue(name, value));
            return this;
        }

        @Override
        public UberHttpPostBuilder origin(
                final String newOrigin) {
            super.origin(newOrigin);
            return this;
        }

        @Override
        public UberHttpPostBuilder queryField(
                final String name,
                final String value) {
            super.queryField(name, value);
            return this;
        }

        Object getContent() {
            return this.content;
        }

        @Override
        MimeType getContentType() {
            return this.contentType;
        }

        Collection<NameValue> getNameValues() {
            return this.nameValues;
        }
    }

    /**
     * Differs from POST in three ways: there is no execute override, so put() picks the pooling
     * context itself; configure logs nothing; and form fields are sent with UrlEncodedFormEntity
     * without the client's charset argument.
     */
    public class UberHttpPut extends UberHttpRequest {

        private Object content;
        private MimeType contentType;
        private final List<NameValue> nameValues;
        private UberHttpResponseInUberHttpClient response;

        UberHttpPut(
                final UberHttpPutBuilder builder) {
            super(builder, "PUT");
            this.content = builder.getContent();
            this.contentType = builder.getContentType();
            this.nameValues = CollectionUtil.newArrayList("nameValues", builder.getNameValues());
            this.response = null;
        }

        @Override
        public void close() throws Exception {
            if (this.response != null) {
                this.response.close();
            }
        }

        public void nameValue(
                final String name,
                final String value) {
            this.nameValues.add(new NameValue(name, value));
        }

        /**
         * Chooses the pooling context when there is one; otherwise execute() runs with a null
         * context. After the callback, the response is closed unless pooling.
         */
        public void put(
                final Callback callback) throws UberHttpClientException {
            try {
                try {
                    if (UberHttpClient.this.getHttpClientContext() != null) {
                        this.response = execute(UberHttpClient.this.getHttpClientContext());
                    } else {
                        this.response = execute();
                    }
                    callback.invoke(this.response);
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            } finally {
                try {
                    if (!UberHttpClient.this.isPooling()) {
                        close();
                    }
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            }
        }

        public void setContent(
                final Object content,
                final MimeType contentType) {
            this.content = content;
            this.contentType = contentType;
        }

        @Override
        protected void configure(
                final HttpRequestBase request) throws UberHttpClientException {
            super.configure(request);
            final HttpPut put = (HttpPut) request;

            if (!this.nameValues.isEmpty()) {
                try {
                    final List<NameValuePair> nvps = this.nameValues
                            .stream()
                            .map((nameValue) -> new BasicNameValuePair(nameValue.getName(), nameValue.getValue()))
                            .collect(Collectors.toList());
                    // The charset argument is left out here, so the library's default applies
                    // rather than the client's charSet.
                    put.setEntity(new UrlEncodedFormEntity(nvps));
                    return;
                } catch (final UnsupportedEncodingException e) {
                    throw new UberHttpClientException(this, e);
                }
            }

            if (this.contentType == MimeType.APPLICATION_X_WWW_FORM_URL_ENCODED) {
                try {
                    final UberStringBuilder postData = new UberStringBuilder();
                    for (final NameValue nameValue : formFields(this.content)) {
                        if (postData.length() != 0) {
                            postData.append('&');
                        }
                        postData.append(URLEncoder.encode(nameValue.getName(), "UTF-8"));
                        postData.append('=');
                        postData.append(URLEncoder.encode(String.valueOf(nameValue.getValue()), "UTF-8"));
                    }
                    // Uses the MimeType overload directly; the header again replaces any earlier
                    // Content-Type.
                    setContentType(request, MimeType.APPLICATION_X_WWW_FORM_URL_ENCODED);
                    put.setEntity(new StringEntity(postData.toString()));
                    return;
                } catch (final UnsupportedEncodingException e) {
                    throw new UberHttpClientException(this, e);
                }
            }

            // The same JSON handling as POST, without the debug logging of the body.
            if (UberHttpClient.isJson(this.contentType)) {
                try {
                    if (isContentTypeMissing(request)) {
                        setContentType(request, this.contentType);
                    }
                    final JsonContent finalContent;
                    if (this.content instanceof String) {
                        finalContent = new JsonContent((String) this.content);
                    } else if (this.content instanceof JsonContent) {
                        finalContent = (JsonContent) this.content;
                    } else if (this.content instanceof JSONObject) {
                        finalContent = new JsonContent((JSONObject) this.content);
                    } else {
                        finalContent = marshallJson(request, this.content);
                    }
                    put.setEntity(makeStringEntity(finalContent, this.contentType));
                    return;
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            }

            if (UberHttpClient.isXml(this.contentType)) {
                try {
                    setContentType(request, this.contentType);
                    final XmlContent finalContent = marshallXml(request, this.content);
                    put.setEntity(makeStringEntity(finalContent, this.contentType));
                    return;
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            }

            if (this.contentType == MimeType.TEXT_PLAIN) {
                try {
                    setContentType(request, this.contentType);
                    put.setEntity(makeStringEntity(this.content, this.contentType));
                    return;
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            }

            if (this.contentType == null) {
                return;
            }

            throw new UberHttpClientException("We were unable to attach the POST content, content type = %s", this.contentType);
        }

        @Override
        protected HttpRequestBase createRequest(
                final URL targetUrl) {
            return new LocalHttpPut(targetUrl);
        }
    }

    public class UberHttpPutBuilder extends UberHttpRequestBuilder
            implements UberBuilder<UberHttpPut> {

        private Object content = null;
        private MimeType contentType = null;
        private final List<NameValue> nameValues = CollectionUtil.newArrayList("namedValues");

        UberHttpPutBuilder(
                final Collection<String> urls) {
            super(urls);
        }

        UberHttpPutBuilder(
                final String... urls) {
            super(urls);
        }

        UberHttpPutBuilder(
                final String url) {
            super(url);
        }

        UberHttpPutBuilder(
                final URL url) {
            this(UrlUtil.toString(url));
        }

        UberHttpPutBuilder(
                final UrlCollection urls) {
            super(urls);
        }

        @Override
        public UberHttpPutBuilder accept(
                final MimeType... newAccept) {
            super.accept(newAccept);
            return this;
        }

        @Override
        public UberHttpPutBuilder accept(
                final String... newAccept) {
            super.accept(newAccept);
            return this;
        }

        @Override
        public UberHttpPutBuilder accessControlAllowMethods(
                final List<RequestMethod> newAccessControlAllowMethods) {
            super.accessControlAllowMethods(newAccessControlAllowMethods);
            return this;
        }

        @Override
        public UberHttpPutBuilder accessControlRequestHeaders(
                final List<String> newAccessControlRequestHeaders) {
            super.accessControlRequestHeaders(newAccessControlRequestHeaders);
            return this;
        }

        @Override
        public UberHttpPut build() {
            return new UberHttpPut(this);
        }

        public UberHttpPutBuilder content(
                final MimeType newContentType,
                final Object newContent) {
            this.contentType = newContentType;
            this.content = newContent;
            return this;
        }

        @Override
        public UberHttpPutBuilder crossOrigin(
                final boolean newCrossOrigin) {
            super.crossOrigin(newCrossOrigin);
            return this;
        }

        public UberHttpPutBuilder header(
                final String name,
                final boolean value) {
            return header(name, Boolean.toString(value));
        }

        public UberHttpPutBuilder header(
                final String name,
                final int value) {
            return header(name, Integer.toString(value));
        }

        public UberHttpPutBuilder header(
                final String name,
                final long value) {
            return header(name, Long.toString(value));
        }

        @Override
        public UberHttpPutBuilder header(
                final String name,
                final String value) {
            super.header(name, value);
            return this;
        }

        @Override
        public UberHttpPutBuilder httpRequestLogging(
                final boolean newHttpRequestLogging) {
            super.httpRequestLogging(newHttpRequestLogging);
            return this;
        }

        @Override
        public UberHttpPutBuilder httpResponseLogging(
                final boolean newHttpResponseLogging) {
            super.httpResponseLogging(newHttpResponseLogging);
            return this;
        }

        public UberHttpPutBuilder nameValue(
                final String name,
                final String value) {
            this.nameValues.add(new NameValue(name, value));
            return this;
        }

        @Override
        public UberHttpPutBuilder origin(
                final String newOrigin) {
            super.origin(newOrigin);
            return this;
        }

        @Override
        public UberHttpPutBuilder queryField(
                final String name,
                final String value) {
            super.queryField(name, value);
            return this;
        }

        Object getContent() {
            return this.content;
        }

        @Override
        MimeType getContentType() {
            return this.contentType;
        }

        Collection<NameValue> getNameValues() {
            return this.nameValues;
        }
    }

    /**
     * Base of all request types. It holds the final URL list and per-request headers and settings,
     * and its execute drives failover, retries, roll-over and cross-origin checks, calling
     * createRequest and configure on every attempt.
     */
    public abstract class UberHttpRequest implements AutoCloseable {

        /**
         * Entries for the Accept header, joined by toString(Collection) in configure.
         */
        private final List<MimeTypeWeighted> accepts;
        private final List<RequestMethod> accessControlAllowMethods;
        private final List<String> accessControlRequestHeaders;
        private final MimeType contentType;
        private final boolean crossOrigin;
        /**
         * URI of the latest attempt, updated in execute before sending.
         */
        private URI currentURI;
        private boolean handleRetries;
        /**
         * Headers from the builder and from setHeader; configure applies them after the built-in
         * ones.
         */
        private final List<HttpHeader> httpHeaders;
        private final boolean httpRequestLogging;
        private final boolean httpResponseLogging;
        private final String method;
        private final String origin;
        private final List<UrlQueryField> queryFields;
        private final long requestSerialNumber;
        private UberDuration retryDelay;
        private UberDuration retryDuration;
        /**
         * Final URLs, with query fields already appended, in failover order.
         */
        private final UrlCollection urls;

        protected UberHttpRequest(
                final UberHttpRequestBuilder builder,
                final String method) {
            this.accepts = CollectionUtil.newArrayList("accepts", builder.getAccepts());
            // The two access-control lists are the builder's own list objects, so later changes
            // through the builder show up here.
            this.accessControlRequestHeaders = builder.getAccessControlRequestHeaders();
            this.accessControlAllowMethods = builder.getAccessControlAllowMethods();
            this.contentType = builder.getContentType();
            this.crossOrigin = builder.isCrossOrigin();
            this.handleRetries = builder.isHandleRetries();
            this.httpHeaders = CollectionUtil.newArrayList("httpHeaders", builder.getHttpHeaders());
            this.httpRequestLogging = builder.isHttpRequestLogging();
            this.httpResponseLogging = builder.isHttpResponseLogging();
            this.method = method;
            this.origin = builder.getOrigin();
            // Must be assigned before the URL mapping below, because assembleUrl reads
            // queryFields. The query is therefore fixed when the request is built.
            this.queryFields = CollectionUtil.newArrayList("queryFields", builder.getQueryFields());
            this.retryDelay = builder.getRetryDelay();
            this.retryDuration = builder.getRetryDuration();
            // Checks the builder's list; the second check guards the assembled list.
            ValidateUtils.isNotEmpty(builder.getUrls(), "You must supply us with at least one URL in the Builder");
            this.urls = new UrlCollection(builder.getUrls()
                    .getUrls()
                    .stream()
                    .map(this::assembleUrl)
                    .collect(Collectors.toList()));
            ValidateUtils.isNotEmpty(this.urls, "You must supply us with at least one URL");
            this.requestSerialNumber = UberHttpClient.NEXT_REQUEST_SERIAL_NUMBER.incrementAndGet();
        }

        /**
         * A null context lets the Apache client create a fresh context for each call.
         */
        public UberHttpResponseInUberHttpClient execute() throws Exception {
            return execute(null);
        }

        public List<RequestMethod> getAccessControlAllowMethods() {
            return this.accessControlAllowMethods;
        }

        public List<String> getAccessControlRequestHeaders() {
            return this.accessControlRequestHeaders;
        }

        public URI getCurrentURI() {
            return this.currentURI;
        }

        /**
         * Exact, case-sensitive match over this request's own headers, not the response's. The
         * first entry added wins, and null means absent.
         */
        public String getFirstHeader(
                final String name) {
            final HttpHeader header = this.httpHeaders.stream()
                    .filter((h) -> h.getName().equals(name))
                    .findFirst()
                    .orElse(null);
            if (header == null) {
                return null;
            }
            return header.getValue();
        }

        public String getMethod() {
            return this.method;
        }

        public void setHandleRetries(
                final boolean handleRetries) {
            this.handleRetries = handleRetries;
        }

        /**
         * Adds another entry even when the name exists, only warning about it. configure later
         * applies the entries in order through addHeader, which removes the old value, so the last
         * one wins: setHeader("X","1") then setHeader("X","2") sends "X: 2".
         */
        public void setHeader(
                final String name,
                final String value) {
            final HttpHeader hdr = this.httpHeaders.stream()
                    .filter((h) -> h.getName().equals(name))
                    .findFirst()
                    .orElse(null);
            if (hdr != null) {
                UberHttpClient.this.warnf("        %s#setHeader called with a second instance of [%s] as [%s]", this.getClass().getSimpleName(), name, loggableHeaderValue(name, value));
                this.httpHeaders.forEach((h) -> {
                    UberHttpClient.this.warnf("    %-30.30s = %s", h.getName(), loggableHeaderValue(h.getName(), h.getValue()));
                });
                if (NetworkUtil.isMartyBoxActual()) {
                    UberHttpClient.this.warnf(new UberLocationException(), "How did we get in here?");
                }
            }
            this.httpHeaders.add(new HttpHeader(name, value));
            if (UberHttpClient.this.isDebugEnabled()) {
                UberHttpClient.this.debugf("                Current Headers:");
                this.httpHeaders.forEach((header) -> {
                    UberHttpClient.this.debugf("                    [%-30.30s] = [%s]", header.getName(), loggableHeaderValue(header.getName(), header.getValue()));
                });
            }
        }

        public void setRetryDelay(
                final UberDuration retryDelay) {
            this.retryDelay = retryDelay;
        }

        public void setRetryDuration(
                final UberDuration retryDuration) {
            this.retryDuration = retryDuration;
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() +
                    "( " +
                    "#" + this.requestSerialNumber +
                    ", urls=" + this.urls +
                    " )";
        }

        protected void addHeader(
                final HttpRequestBase request,
                final String name,
                final String value) {
            // Removing first leaves each name with one value, so later calls in configure override
            // earlier ones; for example, an "Accept" entry in httpHeaders replaces the one built
            // from accepts.
            request.removeHeaders(name);
            for (final Header header : request.getAllHeaders()) {
                if (header.getName().equals(name)) {
                    UberHttpClient.this.warnf("%s#addHeader called with a second instance of [%s] as [%s]", this.getClass().getSimpleName(), name, value);
                    if (SystemUtil.isAlwaysFalse("This dumps out the current headers.")) {
                        Arrays.asList(request.getAllHeaders()).forEach((h) -> {
                            UberHttpClient.this.warnf("    %-30.30s = %s", h.getName(), h.getValue());
                        });
                    }
                    if (NetworkUtil.isMartyBoxActual()) {
                        UberHttpClient.this.warnf(new UberLocationException(), "How did we get in here?");
                    }
                }
            }
            if (SystemUtil.isAlwaysFalse("This dumps out the current headers.")) {
                UberHttpClient.this.debugf("        %s#addHeader: header [%-30.30s] = [%s]", this.getClass().getSimpleName(), name, value);
            }
            // Added after the removal, so this is the only value under this name.
            request.addHeader(name, value);
            if (UberHttpClient.this.isDebugEnabled()) {
                UberHttpClient.this.debugf("            Current Headers:");
                Arrays.asList(request.getAllHeaders()).forEach((header) -> {
                    UberHttpClient.this.debugf("                [%-30.30s] = [%s]", header.getName(), loggableHeaderValue(header.getName(), header.getValue()));
                });
            }
        }

        protected URL assembleUrl(
                final URL baseUrl) {
            if (this.queryFields.isEmpty()) {
                return baseUrl;
            }
            final UberStringBuilder buffer = new UberStringBuilder(UrlUtil.toString(baseUrl));
            buffer.append("?");
            int count = 0;
            for (final UrlQueryField queryField : this.queryFields) {
                if ((count++) != 0) {
                    buffer.append("&");
                }
                buffer.append(queryField.getField());
                buffer.append("=");
                buffer.append(TextUtil.escapeUrl2(queryField.getValue()));
            }
            return UrlUtil.newInstance(buffer);
        }

        /**
         * Runs only when crossOrigin was set. Any failure, a rejected preflight included, is
         * wrapped here, so the cross-origin exception arrives as a nested cause.
         */
        protected void checkCrossOrigin(
                final HttpContext context,
                final URL url) throws UberHttpClientException {
            if (!this.crossOrigin) {
                return;
            }
            UberHttpClient.this.debugf("        XXX Execute Cross Origin");
            UberHttpClient.this.debugf("            this: %s", this);
            UberHttpClient.this.debugf("            URL : %s", url);
            try {
                doCheckCrossOrigin(context, url);
            } catch (final Exception e) {
                throw new UberHttpClientException(e);
            }
        }

        /**
         * Order matters because addHeader replaces same-named headers. Accept, Content-Type,
         * Authorization, the two logging flags and X-RecordEditor come first, and the request's
         * own headers last, so these can override any of them.
         */
        protected void configure(
                final HttpRequestBase request) throws UberHttpClientException {
            if (!this.accepts.isEmpty()) {
                addHeader(request, "Accept", toString(this.accepts));
            }
            if (this.contentType != null) {
                setContentType(request, this.contentType.getMimeType());
            }
            // Basic credentials win when both username and password are set. Otherwise a non-empty
            // authorization is sent as a Bearer token, and an empty one sends no Authorization
            // header.
            if (!UberHttpClient.this.getUsername().isEmpty() && !UberHttpClient.this.getPassword().isEmpty()) {
                addHeader(request, "Authorization", UberHttpClient.this.getAuthorization());
            } else if (!UberHttpClient.this.getAuthorization().isEmpty()) {
                addHeader(request, "Authorization", toBearer(UberHttpClient.this.getAuthorization()));
            }
            if (this.httpRequestLogging) {
                addHeader(request, "X-Request-Logging", "true");
            }
            if (this.httpResponseLogging) {
                addHeader(request, "X-Response-Logging", "true");
            }
            if (UberHttpClient.this.getEditor() != null) {
                addHeader(request, "X-RecordEditor", UberHttpClient.this.getEditor().getValue());
            }
            this.httpHeaders.forEach((header) -> {
                addHeader(request, header.getName(), header.getValue());
            });

            if (UberHttpClient.this.isDebugEnabled()) {
                UberHttpClient.this.debugf("        Initial Headers:");
                this.httpHeaders.forEach((header) -> {
                    UberHttpClient.this.debugf("            [%-30.30s] = [%s]", header.getName(), loggableHeaderValue(header.getName(), header.getValue()));
                });
            }
        }

        /**
         * Called for every attempt, so each retry and failover sends a new Apache request object
         * configured from scratch.
         */
        protected abstract HttpRequestBase createRequest(
                final URL url);

        /**
         * Sends an OPTIONS preflight to the same URL, query included, through this client. The
         * request is rejected unless the reply is 2xx and carries Access-Control-Allow-Origin,
         * -Methods and -Headers. The origin must match exactly unless the header is empty. The
         * method only needs to appear inside the methods value, so "GET, POST" accepts POST. Each
         * requested header must be listed, unless the list is empty or "*".
         */
        protected void doCheckCrossOrigin(
                final HttpContext context,
                final URL url) throws Exception {
            UberHttpClient.this.debugf("        -----------------------------------------------------------------------------------");
            UberHttpClient.this.debugf("        Do Check Cross Origin");
            UberHttpClient.this.debugf("            this                          : %s", this);
            UberHttpClient.this.debugf("            Context                       : %s", context);
            UberHttpClient.this.debugf("            Origin                        : %s", getOrigin());
            UberHttpClient.this.debugf("            Access Control Request Headers: %s", getAccessControlRequestHeaders());
            UberHttpClient.this.debugf("            Editor                        : %s", UberHttpClient.this.getEditor());
            try {
                try (final UberHttpOptions options = UberHttpClient.this.newOptions(url)
                        .header("Access-Control-Request-Method", getMethod())
                        .header("Access-Control-Request-Headers", CollectionUtil.toString(getAccessControlRequestHeaders(), ","))
                        .header("Origin", getOrigin())
                        .header("X-RecordEditor", UberHttpClient.this.getEditor().getValue())
                        .build()) {
                    UberHttpClient.this.debugf("            Options                       : %s", options);
                    options.options((response) -> {
                        UberHttpClient.this.debugf("            Response: %s", response);
                        // Thrown inside the callback, so options() wraps it and the caller sees it
                        // nested.
                        if (!response.isSuccess()) {
                            throw new UberHttpClientCrossOriginException(response.getStatusCode(), "Cross Origin check failed");
                        }
                        final UberOptional<UberHttpResponseInUberHttpClient.UberHeader> allowOrigin = response.getHeader("Access-Control-Allow-Origin");
                        if (allowOrigin.isMissing()) {
                            throw new UberHttpClientCrossOriginException(HttpStatus.SC_BAD_REQUEST, "%s header was not returned", "Access-Control-Allow-Origin");
                        }
                        UberHttpClient.this.debugf("            Allow Origin : %s", allowOrigin);
                        if (!allowOrigin.get().getValue().isEmpty()) {
                            if (!allowOrigin.get().getValue().equals(getOrigin())) {
                                throw new UberHttpClientCrossOriginException(HttpStatus.SC_BAD_REQUEST, "The %s header has the wrong value", "Access-Control-Allow-Origin");
                            }
                        }
                        final UberOptional<UberHttpResponseInUberHttpClient.UberHeader> allowMethods = response.getHeader("Access-Control-Allow-Methods");
                        if (allowMethods.isMissing()) {
                            throw new UberHttpClientCrossOriginException(HttpStatus.SC_BAD_REQUEST, "%s header was not returned", "Access-Control-Allow-Methods");
                        }
                        UberHttpClient.this.debugf("            Allow Methods: %s", allowMethods);
                        if (!allowMethods.get().getValue().contains(getMethod())) {
                            throw new UberHttpClientCrossOriginException(HttpStatus.SC_BAD_REQUEST, "%s header does not contain the expected method", "Access-Control-Allow-Methods");
                        }
                        final UberOptional<UberHttpResponseInUberHttpClient.UberHeader> allowHeaders = response.getHeader("Access-Control-Allow-Headers");
                        if (allowHeaders.isMissing()) {
                            throw new UberHttpClientCrossOriginException(HttpStatus.SC_BAD_REQUEST, "%s header was not returned", "Access-Control-Allow-Headers");
                        }
                        UberHttpClient.this.debugf("            Allow Headers: %s", allowHeaders);
                        final String value = allowHeaders.get().getValue();
                        // The header list is split on commas and the spaces around them. Example:
                        // "A, B" yields "A" and "B".
                        if (!value.isEmpty() && !"*".equals(value)) {
                            final String[] bits = value.split("\\s*,\\s*");
                            final List<String> headerValues = Arrays.asList(bits);
                            // Exact, case-sensitive comparison; with no requested headers, nothing
                            // is checked.
                            for (final String accessControlRequestHeader : getAccessControlRequestHeaders()) {
                                if (!headerValues.contains(accessControlRequestHeader)) {
                                    throw new UberHttpClientCrossOriginException(HttpStatus.SC_BAD_REQUEST, "Expected access control request header was not returned by host");
                                }
                                UberHttpClient.this.debugf("            Found %s", accessControlRequestHeader);
                            }
                        }
                    });
                }
            } finally {
                UberHttpClient.this.debugf("        -----------------------------------------------------------------------------------");
            }
        }

        /**
         * Tries each URL in order. For one URL, attempts repeat while the window lasts: a
         * roll-over status moves to the next URL, a retry status with handleRetries sleeps and
         * tries again, and any other status is returned. Exceptions of the three failover kinds
         * move to the next URL unless it was the last one; all others are rethrown at once.
         */
        protected UberHttpResponseInUberHttpClient execute(
                final HttpContext context) throws ClientProtocolException, IOException, UberHttpClientException {
            // Kept as the cause of the final exception when no URL yields a response.
            Throwable firstError = null;
            int count = 0;

            for (final URL url : this.urls.getUrls()) {
                // After this increment, count is the 1-based index of the current URL, which
                // isFloppableException compares with the list size.
                if (count++ != 0) {
                    if (NetworkUtil.isDevelopmentBoxActual()) {
                        UberHttpClient.this.warnf("Trying alternate URL [%s] [count=%d, urls=%s]", url, count, this.urls);
                    } else {
                        UberHttpClient.this.infof("Trying alternate URL [%s] [count=%d, urls=%s]", url, count, this.urls);
                    }
                }
                // This can throw an exception and cause a UberHttpClientCrossOriginException
                checkCrossOrigin(context, url);

                // Last retry-status response for this URL, returned if the window runs out.
                UberHttpResponseInUberHttpClient lastHttpResponse = null;
                try {
                    UberHttpClient.this.debugf("%s: execute - %s", this.getClass().getSimpleName(), url);
                    // Without handleRetries, the one-hour end date only bounds the loop: the body
                    // runs once, because every status except a roll-over returns. With retries,
                    // the default 30-second window and 5-second delay against a server that always
                    // answers 429 give about six or seven attempts, after which the last 429
                    // response is returned.
                    final Calendar endDate = this.handleRetries ? DateUtil.newInstance(this.retryDuration)
                            : DateUtil.newInstance(UberDuration.C_1_HOUR);
                    int retryCount = 0;
                    UberHttpClient.this.debugf("    [%06d] execute: %s %s", this.requestSerialNumber, this.method, url);
                    if (this.handleRetries) {
                        UberHttpClient.this.debugf("        Handle Retries: %s", this.handleRetries);
                        UberHttpClient.this.debugf("        Retry Duration: %s", this.retryDuration);
                        UberHttpClient.this.debugf("        Retry Delay   : %s", this.retryDelay);
                    }

                    // Tells a loop exit by roll-over apart from one caused by the window expiring.
                    boolean rolledOver = false;

                    while (DateUtil.before(endDate)) {
                        if (this.handleRetries && (retryCount != 0)) {
                            UberHttpClient.this.debugf("    Retry Count: %d", retryCount);
                        }
                        final HttpRequestBase request = createRequest(url);
                        configure(request);  // This will throw an UberHttpClientException if a problem occurs
                        // Recorded before sending so the response wrapper and callers can see
                        // which URI was attempted.
                        this.currentURI = request.getURI();
                        UberHttpClient.this.debugf("    URI: %s", this.currentURI);
                        if (UberHttpClient.this.isDebugEnabled()) {
                            UberHttpClient.this.debugf("        Request: %s", request);
                            if ((request.getAllHeaders() != null) && (request.getAllHeaders().length != 0)) {
                                UberHttpClient.this.debugf("        HTTP Request");
                                UberHttpClient.this.debugf("            Headers:");
                                for (final Header header : request.getAllHeaders()) {
                                    UberHttpClient.this.debugf("                %s=%s", header.getName(), loggableHeaderValue(header.getName(), header.getValue()));
                                }
                            }
                        }
                        // The request's context, possibly null, is passed on as it is.
                        final CloseableHttpResponse httpResponse = UberHttpClient.this.getClient().execute(request, context);
                        final UberHttpResponseInUberHttpClient response = new UberHttpResponseInUberHttpClient(getCurrentURI(), request, httpResponse);
                        logResponse(response);
                        // The body is consumed to free the connection and the loop is left, so the
                        // outer loop moves to the next URL; on the last URL this leads to the "no
                        // response" exception at the end.
                        if (UberHttpClient.this.isRollOverCode(response)) {
                            EntityUtils.consumeQuietly(response.getEntity());
                            rolledOver = true;
                            break;
                        }
                        if (UberHttpClient.this.isRetryCode(response) && this.handleRetries) {
                            // The body is read into the response's cache before sleeping, so the
                            // connection is not held for the whole retry delay and a response
                            // returned when the window runs out can still be read.
                            response.getContentAsString();
                            UberHttpClient.this.infof("We got a TOO MANY REQUESTS error code, time to do a retry [url=%s].", url);
                            lastHttpResponse = response;
                            UberHttpClient.this.debugf("    We got a TOO MANY REQUESTS error code, time to do a retry [url=%s].", url);
                            ++retryCount;
                            this.retryDelay.sleep();
                        } else {
                            if (retryCount != 0) {
                                UberHttpClient.this.debugf("WE RECOVERED FROM A 429 SITUATION!!!");
                            }
                            return response;
                        }
                    }

                    // The window expired without success: the last retry response is returned, or
                    // null when the loop never ran, as with a zero or negative retryDuration.
                    if (!rolledOver) {
                        UberHttpClient.this.debugf("We expired the retry duration timer");
                        return lastHttpResponse;
                    }
                } catch (final Exception e) {
                    // Only the first error is kept; later ones are only logged by
                    // isFloppableException.
                    if (firstError == null) {
                        firstError = e;
                    }
                    // continue moves to the next URL. The cross-origin check runs before this try
                    // block, so its failures are not retried on another URL.
                    if (isFloppableException(url, e, count)) {
                        continue;
                    } else {
                        UberHttpClient.this.debugf("Not a floppable exception, we are throwing an exception: %s [%s]", e.getMessage(), e.getClass());
                        if (NetworkUtil.isMartyBox()) {
                            System.out.println("------------------------------------------------------------------------------------");
                            System.out.println("This is only for Dana's box.");
                            System.out.println("This is not treated as a floppable exception.");
                            System.out.println("------------------------------------------------------------------------------------");
                            e.printStackTrace(System.out);
                            System.out.println("------------------------------------------------------------------------------------");
                        }
                        throw e;
                    }
                }
            }

            // Reached only when the last URL rolled over. If every URL rolled over there is no
            // error to attach; if earlier URLs failed with failover exceptions, the first of those
            // becomes the cause.
            if (firstError == null) {
                throw new UberHttpClientException("We got no response from any of the URLs: %s", this.urls);
            }
            throw new UberHttpClientException(firstError, "We got no response from any of the URLs: %s", this.urls);
        }

        protected String getOrigin() {
            return this.origin;
        }

        protected Collection<UrlQueryField> getQueryFields() {
            return this.queryFields;
        }

        protected boolean isContentTypeMissing(
                final HttpRequestBase request) {
            return (request.getHeaders("Content-Type") == null) || (request.getHeaders("Content-Type").length == 0);
        }

        /**
         * Overloads are picked by the static type at the call site: JsonContent and XmlContent
         * send their content, and any other object its toString().
         */
        protected StringEntity makeStringEntity(
                final JsonContent content,
                final MimeType contentType) {
            return makeStringEntity(content.getContent(), contentType);
        }

        protected StringEntity makeStringEntity(
                final Object content,
                final MimeType contentType) {
            return makeStringEntity(content.toString(), contentType);
        }

        protected StringEntity makeStringEntity(
                final String content,
                final MimeType contentType) {
            // The entity's content type combines the MIME type with the client's charset, which is
            // also used to encode the string.
            return new StringEntity(content, ContentType.create(contentType.getMimeType(), UberHttpClient.this.getCharSet().getCharacterSet()));
        }

        protected StringEntity makeStringEntity(
                final XmlContent content,
                final MimeType contentType) {
            return makeStringEntity(content.getContent(), contentType);
        }

        /**
         * Form entity encoded with the client's charset.
         */
        protected StringEntity makeUrlEncodedFormEntity(
                final List<NameValuePair> content) throws UnsupportedEncodingException {
            return new UrlEncodedFormEntity(content, UberHttpClient.this.getCharSet().getCharacterSet());
        }

        /**
         * JsonContent passes through without logging. Other objects are marshalled and then logged
         * according to logContent, prettyPrint and logContentToStdout.
         */
        protected JsonContent marshallJson(
                final HttpRequestBase request,
                final Object content) throws JsonUtil.JsonUtilException {
            if (content instanceof JsonContent) {
                return (JsonContent) content;
            }
            final JsonContent result = JsonUtil.marshall(content);
            if (UberHttpClient.this.isLogContent()) {
                if (UberHttpClient.this.isPrettyPrint()) {
                    UberHttpClient.this.debugfMultiLine("        content[1]: %s", result.prettyPrint(), "                  : %s");
                } else {
                    UberHttpClient.this.debugf("        content[2]: %s", result);
                }
            }

            if (UberHttpClient.this.isLogContentToStdout()) {
                logToStdout(request, result.prettyPrint());
            }

            return result;
        }

        protected XmlContent marshallXml(
                final HttpRequestBase request,
                final Object content) throws JAXBUtil.JAXBUtilsMarshallException {
            if (content instanceof XmlContent) {
                return (XmlContent) content;
            }
            final XmlContent result = JAXBUtil.marshall(content);
            if (UberHttpClient.this.isLogContent()) {
                if (UberHttpClient.this.isPrettyPrint()) {
                    UberHttpClient.this.debugfMultiLine("        content[3]: %s", result.prettyPrint(), "                  : %s");
                } else {
                    UberHttpClient.this.debugf("        content[4]: %s", result);
                }
            }

            if (UberHttpClient.this.isLogContentToStdout()) {
                logToStdout(request, result.prettyPrint());
            }

            return result;
        }

        /**
         * Appends "; " and the declaration of the client's charset after the MIME type, replacing
         * any Content-Type already on the request.
         */
        protected void setContentType(
                final HttpRequestBase request,
                final MimeType contentType) {
            addHeader(request, "Content-Type", contentType.getMimeType() + "; " + UberHttpClient.this.getCharSet().toCharSetDeclaration());
        }

        protected void setContentType(
                final HttpRequestBase request,
                final String contentType) {
            setContentType(request, MimeType.getInstance(contentType));
        }

        /**
         * Values starting with "bearer" in any case are sent as given; others get the "Bearer "
         * prefix, so "abc" becomes "Bearer abc".
         */
        private String toBearer(
                final String authorization) {
            if (authorization.toLowerCase().startsWith("bearer")) {
                return authorization;
            }
            return "Bearer " + authorization;
        }

        /**
         * Returns true only when another URL remains and the exception is a
         * NoHttpResponseException, HttpHostConnectException or UnknownHostException. With three
         * URLs, a refused connection on the first or second moves on, but on the third (count 3,
         * size 3) it is rethrown. A socket timeout fails at once on any URL.
         */
        private boolean isFloppableException(
                final URL url,
                final Exception e,
                final int count) {
            if (count >= this.urls.getSize()) {
                return false;
            }
            if (e instanceof NoHttpResponseException) {
                UberHttpClient.this.warnf("[%s] Caught HTTP Exception [%s] which we are going to RETRY: %s", url, e.getClass().getSimpleName(), e.getMessage());
            } else if (e instanceof HttpHostConnectException) {
                // Connection refused
                UberHttpClient.this.warnf("[%s] Caught HTTP Exception [%s] which we are going to RETRY: %s", url, e.getClass().getSimpleName(), e.getMessage());
            } else if (e instanceof UnknownHostException) {
                // Unknown Host
                UberHttpClient.this.warnf("[%s] Caught HTTP Exception [%s] which we are going to RETRY: %s", url, e.getClass().getSimpleName(), e.getMessage());
            } else {
                UberHttpClient.this.warnf("[%s] Caught HTTP Exception [%s] which we are going to FAIL: %s", url, e.getClass(), e.getMessage());
                return false;
            }
            return true;
        }

        /**
         * Reading the body for logging fills the response's text cache, so callers can still read
         * the body afterwards through the getContentAs methods.
         */
        private void logResponse(
                final UberHttpResponseInUberHttpClient response) throws UberHttpClientException {
            if (UberHttpClient.this.isDebugEnabled()) {
                UberHttpClient.this.debugf("        HTTP Response");
                UberHttpClient.this.debugf("            Status Code     : %d", response.getStatusCode());
                UberHttpClient.this.debugf("            Content Type    : %s", response.getContentType());
                if ((response.getContentEncoding() != null) && !response.getContentEncoding().isEmpty()) {
                    UberHttpClient.this.debugf("            Content Encoding: %s", response.getContentEncoding());
                }
                if (!response.getHeaders().isEmpty()) {
                    UberHttpClient.this.debugf("            Headers:");
                    response.getHeaders().forEach((header) -> {
                        UberHttpClient.this.debugf("                %s=%s", header.getName(), header.getValue());
                    });
                }
                if (UberHttpClient.this.isLogContent()) {
                    if (UberHttpClient.this.isPrettyPrint()) {
                        if (UberHttpClient.isJson(response.getContentType())) {
                            final JsonContent content = response.getContentAsJson();
                            UberHttpClient.this.debugfMultiLine("        Content[5]: %s", content.prettyPrint(), "                  : %s");
                        } else if (UberHttpClient.isXml(response.getContentType())) {
                            final XmlContent content = response.getContentAsXml();
                            UberHttpClient.this.debugfMultiLine("        Content[6]: %s", content.prettyPrint(), "                  : %s");
                        } else {
                            UberHttpClient.this.debugfMultiLine("        Content[7]: %s", response.getContentAsString(), "                  : %s");
                        }
                    } else {
                        UberHttpClient.this.debugfMultiLine("        Content[8]: %s", response.getContentAsString(), "                  : %s");
                    }
                }
            }
            // Always called; it checks logContentToStdout itself.
            logToStdout(response);
        }

        private void logToStdout(
                final HttpRequestBase request,
                final String content) {
            SystemUtil.println("---------- Log Request Content To Stdout --------------------");
            SystemUtil.println(request.getMethod() + " URI: " + request.getURI());
            SystemUtil.println("--------------------------------------------------------------");
            logToStdout(content);
            SystemUtil.println("--------------------------------------------------------------");
        }

        /**
         * With logMaxCharacters 10 and a 25-character text, the first 10 characters are printed
         * followed by " ..."; with 0, the whole text is printed.
         */
        private void logToStdout(
                final String content) {
            if ((UberHttpClient.this.getLogMaxCharacters() > 0) && (content.length() > UberHttpClient.this.getLogMaxCharacters())) {
                SystemUtil.printf("%s ...%n", content.substring(0, Math.min(content.length(), UberHttpClient.this.getLogMaxCharacters())));
            } else {
                SystemUtil.printf("%s%n", content);
            }
        }

        /**
         * Picks pretty-printed JSON or XML by content type. Reading fills the text cache, as in
         * logResponse.
         */
        private void logToStdout(
                final UberHttpResponseInUberHttpClient response) throws UberHttpClientException {
            if (UberHttpClient.this.isLogContentToStdout()) {
                SystemUtil.println("---------- Log Response Content To Stdout --------------------");
                SystemUtil.println(response.getRequest().getMethod() + " URI: " + response.getRequest().getURI());
                SystemUtil.println("--------------------------------------------------------------");
                if (UberHttpClient.isJson(response.getContentType())) {
                    logToStdout(response.getContentAsJson().prettyPrint());
                } else if (UberHttpClient.isXml(response.getContentType())) {
                    logToStdout(response.getContentAsXml().prettyPrint());
                } else {
                    logToStdout(response.getContentAsString());
                }
                SystemUtil.println("--------------------------------------------------------------");
            }
        }

        /**
         * Reads this.accepts for the empty and single cases and the parameter for joining;
         * configure passes that same list, so the two agree. One entry prints alone, and several
         * are joined with ", ".
         */
        private String toString(
                final Collection<MimeTypeWeighted> types) {
            if (this.accepts.isEmpty()) {
                return "";
            }
            if (this.accepts.size() == 1) {
                return CollectionUtil.getFirst(this.accepts).toString();
            }
            final UberStringBuilder buffer = new UberStringBuilder(types, ", ");
            return buffer.toString();
        }
    }

    /**
     * Builder state shared by all request types; subclasses override the setters so they return
     * their own type.
     */
    public abstract class UberHttpRequestBuilder {

        private final List<MimeTypeWeighted> accepts;
        private final List<RequestMethod> accessControlAllowMethods;
        private final List<String> accessControlRequestHeaders;
        private MimeType contentType;
        private boolean crossOrigin;
        private boolean handleRetries;
        private final List<HttpHeader> httpHeaders;
        private boolean httpRequestLogging;
        private boolean httpResponseLogging;
        private String origin;
        private final List<UrlQueryField> queryFields;
        private UberDuration retryDelay;
        private UberDuration retryDuration;
        private final UrlCollection urls;

        /**
         * A collection of strings is not checked for '?' or '&'.
         */
        protected UberHttpRequestBuilder(
                final Collection<String> urls) {
            this(new UrlCollection(urls, true), false);
        }

        /**
         * A single string is checked.
         */
        protected UberHttpRequestBuilder(
                final String url) {
            this(url, true);
        }

        /**
         * A varargs list is not checked.
         */
        protected UberHttpRequestBuilder(
                final String... urls) {
            this(new UrlCollection(urls), false);
        }

        protected UberHttpRequestBuilder(
                final String url,
                final boolean validate) {
            // Wraps the one URL in a one-element list for the common constructor.
            this(new UrlCollection(new String[]{url}), validate);
        }

        protected UberHttpRequestBuilder(
                final URI uri) {
            // UriUtil turns the URI into a URL, which then takes the unvalidated URL path.
            this(UriUtil.toUrl(uri));
        }

        protected UberHttpRequestBuilder(
                final URL url) {
            this(UrlUtil.toString(url), false);
        }

        protected UberHttpRequestBuilder(
                final UrlCollection urls) {
            this(urls, false);
        }

        /**
         * Defaults are no retries, a 30-second window, a 5-second delay, no content type, no
         * cross-origin check, and the client's request and response logging flags. With validate
         * on, any '?' or '&' in any URL fails, so query strings must come from queryField.
         */
        protected UberHttpRequestBuilder(
                final UrlCollection urls,
                final boolean validate) {
            this.urls = urls;
            this.accepts = CollectionUtil.newArrayList("accepts");
            this.accessControlAllowMethods = new ArrayList<>();
            this.accessControlRequestHeaders = new ArrayList<>();
            this.contentType = null;  // It is allowed for the content type to be null.
            this.crossOrigin = false;
            this.httpHeaders = CollectionUtil.newArrayList("httpHeaders");
            this.httpRequestLogging = UberHttpClient.this.isHttpRequestLogging();
            this.httpResponseLogging = UberHttpClient.this.isHttpResponseLogging();
            this.queryFields = CollectionUtil.newArrayList("queryFields");
            this.handleRetries = false;
            this.retryDuration = UberDuration.C_30_SECONDS;
            this.retryDelay = UberDuration.C_5_SECONDS;
            if (validate) {
                for (final URL url : this.urls.getUrls()) {
                    ValidateUtils.isFalse(UrlUtil.toString(url).contains("?"), "We don't allow '?' characters in the base URL");
                    ValidateUtils.isFalse(UrlUtil.toString(url).contains("&"), "We don't allow '&' characters in the base URL");
                }
            }
        }

        public List<RequestMethod> getAccessControlAllowMethods() {
            return this.accessControlAllowMethods;
        }

        public List<String> getAccessControlRequestHeaders() {
            return this.accessControlRequestHeaders;
        }

        public UberDuration getRetryDelay() {
            return this.retryDelay;
        }

        public UberDuration getRetryDuration() {
            return this.retryDuration;
        }

        public boolean isHandleRetries() {
            return this.handleRetries;
        }

        public boolean isHttpRequestLogging() {
            return this.httpRequestLogging;
        }

        public boolean isHttpResponseLogging() {
            return this.httpResponseLogging;
        }

        protected UberHttpRequestBuilder accept(
                final MimeType... newAccept) {
            for (final MimeType accept : newAccept) {
                this.accepts.add(MimeTypeWeighted.getInstance(accept));
            }
            return this;
        }

        /**
         * Each string is split on a comma followed by at least one space: "application/json,
         * text/plain" gives two entries, while "application/json,text/plain" stays one.
         */
        protected UberHttpRequestBuilder accept(
                final String... newAccept) {
            for (final String accept : newAccept) {
                final String[] bits = accept.split(",[ ]+");
                for (final String bit : bits) {
                    this.accepts.add(MimeTypeWeighted.getInstance(bit));
                }
            }
            return this;
        }

        /**
         * Replaces the list contents rather than appending.
         */
        protected UberHttpRequestBuilder accessControlAllowMethods(
                final List<RequestMethod> newAccessControlAllowMethods) {
            this.accessControlAllowMethods.clear();
            this.accessControlAllowMethods.addAll(newAccessControlAllowMethods);
            return this;
        }

        protected UberHttpRequestBuilder accessControlRequestHeaders(
                final List<String> newAccessControlRequestHeaders) {
            this.accessControlRequestHeaders.clear();
            this.accessControlRequestHeaders.addAll(newAccessControlRequestHeaders);
            return this;
        }

        protected UberHttpRequestBuilder addOrReplaceQueryField(
                final String name,
                final boolean value) {
            return addOrReplaceQueryField(name, Boolean.toString(value));
        }

        protected UberHttpRequestBuilder addOrReplaceQueryField(
                final String name,
                final int value) {
            return addOrReplaceQueryField(name, Integer.toString(value));
        }

        protected UberHttpRequestBuilder addOrReplaceQueryField(
                final String name,
                final long value) {
            return addOrReplaceQueryField(name, Long.toString(value));
        }

        /**
         * Removes every field with that name and appends the new one at the end, so its position
         * changes: (a,1),(b,2) followed by addOrReplace a=3 gives (b,2),(a,3).
         */
        protected UberHttpRequestBuilder addOrReplaceQueryField(
                final String name,
                final String value) {
            final List<UrlQueryField> toRemove = CollectionUtil.newArrayList("to-remove", UrlQueryField.class);
            for (final UrlQueryField field : this.queryFields) {
                if (field.getField().equals(name)) {
                    toRemove.add(field);
                }
            }
            this.queryFields.removeAll(toRemove);
            this.queryFields.add(new UrlQueryField(name, value));
            return this;
        }

        protected UberHttpRequestBuilder contentType(
                final MimeType newContentType) {
            this.contentType = newContentType;
            return this;
        }

        protected UberHttpRequestBuilder crossOrigin(
                final boolean newCrossOrigin) {
            this.crossOrigin = newCrossOrigin;
            return this;
        }

        protected UberHttpRequestBuilder handleRetries(
                final boolean newHandleRetries) {
            this.handleRetries = newHandleRetries;
            return this;
        }

        /**
         * Duplicates are kept, with a warning; configure then lets the last one win.
         */
        protected UberHttpRequestBuilder header(
                final String name,
                final String value) {
            final HttpHeader hdr = this.httpHeaders.stream()
                    .filter((h) -> h.getName().equals(name))
                    .findFirst()
                    .orElse(null);
            if (hdr != null) {
                UberHttpClient.this.warnf("%s#header called with a second instance of [%s] as [%s]", this.getClass().getSimpleName(), name, loggableHeaderValue(name, value));
                this.httpHeaders.forEach((h) -> {
                    UberHttpClient.this.warnf("    %-30.30s = %s", h.getName(), loggableHeaderValue(h.getName(), h.getValue()));
                });
                if (NetworkUtil.isMartyBoxActual()) {
                    UberHttpClient.this.warnf(new UberLocationException(), "How did we get in here?");
                }
            }
            this.httpHeaders.add(new HttpHeader(name, value));
            return this;
        }

        protected UberHttpRequestBuilder httpRequestLogging(
                final boolean newHttpRequestLogging) {
            this.httpRequestLogging = newHttpRequestLogging;
            return this;
        }

        protected UberHttpRequestBuilder httpResponseLogging(
                final boolean newHttpResponseLogging) {
            this.httpResponseLogging = newHttpResponseLogging;
            return this;
        }

        protected UberHttpRequestBuilder origin(
                final String newOrigin) {
            this.origin = newOrigin;
            return this;
        }

        protected UberHttpRequestBuilder queryField(
                final String name,
                final boolean value) {
            return queryField(name, Boolean.toString(value));
        }

        protected UberHttpRequestBuilder queryField(
                final String name,
                final int value) {
            return queryField(name, Integer.toString(value));
        }

        protected UberHttpRequestBuilder queryField(
                final String name,
                final long value) {
            return queryField(name, Long.toString(value));
        }

        /**
         * Appends even when the name already exists, so id=1 and id=2 both end up in the query.
         */
        protected UberHttpRequestBuilder queryField(
                final String name,
                final String value) {
            this.queryFields.add(new UrlQueryField(name, value));
            return this;
        }

        protected UberHttpRequestBuilder retryDelay(
                final UberDuration newRetryDelay) {
            this.retryDelay = newRetryDelay;
            return this;
        }

        protected UberHttpRequestBuilder retryDuration(
                final UberDuration newRetryDuration) {
            this.retryDuration = newRetryDuration;
            return this;
        }

        List<MimeTypeWeighted> getAccepts() {
            return this.accepts;
        }

        MimeType getContentType() {
            return this.contentType;
        }

        Collection<HttpHeader> getHttpHeaders() {
            return this.httpHeaders;
        }

        String getOrigin() {
            return this.origin;
        }

        Collection<UrlQueryField> getQueryFields() {
            return this.queryFields;
        }

        UrlCollection getUrls() {
            return this.urls;
        }

        boolean isCrossOrigin() {
            return this.crossOrigin;
        }
    }

    /**
     * Wraps one Apache response. The constructor reads the metadata, the body is read at most once
     * and cached, and close() closes the underlying response.
     */
    public class UberHttpResponseInUberHttpClient implements AutoCloseable {

        /**
         * Cache of the body text; null until the first read through getContentAsString.
         */
        private String content;
        private final String contentEncoding;
        private final long contentLength;
        private final MimeType contentType;
        private final Calendar date;
        private final Calendar expires;
        private final List<UberHeader> headers;
        private final Calendar lastModified;
        private final String originalContentType;
        private final String reasonPhrase;
        private final HttpRequestBase request;
        private final CloseableHttpResponse response;
        private final String server;
        private final int statusCode;
        private final URI uri;

        /**
         * Without an entity, content type, length and encoding come from the headers and the
         * reason phrase is left empty; with one, they come from the entity. A missing
         * Content-Length gives -1, and a non-numeric one throws NumberFormatException from here.
         */
        UberHttpResponseInUberHttpClient(
                final URI uri,
                final HttpRequestBase request,
                final CloseableHttpResponse response) {
            this.request = request;
            this.response = response;
            this.uri = uri;
            this.statusCode = response.getStatusLine().getStatusCode();
            if (this.response.getEntity() == null) {
                Header header = response.getFirstHeader("Content-Type");
                this.contentType = header == null ? MimeType.UNKNOWN : MimeType.getInstance(header.getValue());
                this.originalContentType = header == null ? "" : header.getValue();
                header = response.getFirstHeader("Content-Length");
                this.contentLength = header == null ? -1L : Long.parseLong(header.getValue());
                header = response.getFirstHeader("Content-Encoding");
                this.contentEncoding = header == null ? "" : header.getValue();
                this.reasonPhrase = "";
            } else {
                this.contentLength = response.getEntity().getContentLength();
                this.contentEncoding = response.getEntity().getContentEncoding() == null ?
                        "" :
                        response.getEntity().getContentEncoding().getValue();
                this.contentType = response.getEntity().getContentType() == null ?
                        MimeType.UNKNOWN :
                        MimeType.getInstance(response.getEntity().getContentType().getValue());
                this.originalContentType = response.getEntity().getContentType() == null ?
                        "" :
                        response.getEntity().getContentType().getValue();
                this.reasonPhrase = (response.getStatusLine().getReasonPhrase() == null) ? "" : response.getStatusLine().getReasonPhrase();
            }

            UberHttpClient.this.debugf("\t%s.<init>", this.getClass().getSimpleName());
            UberHttpClient.this.debugf("        Request                : %s", request);
            UberHttpClient.this.debugf("        Response               : %s", response);
            if (response.getEntity() != null) {
                UberHttpClient.this.debugf("        Entity Content Type    : %s", response.getEntity().getContentType());
                UberHttpClient.this.debugf("        Entity Content Encoding: %s", response.getEntity().getContentEncoding());
            }
            UberHttpClient.this.debugf("        Content Encoding       : %s", this.contentEncoding);
            UberHttpClient.this.debugf("        Content Type           : %s", this.contentType);
            UberHttpClient.this.debugf("        Original Content Type  : %s", this.originalContentType);
            UberHttpClient.this.debugf("        Char Set               : %s", UberHttpClient.this.getCharSet());
            Header header = response.getFirstHeader("Date");
            // Missing Date, Expires and Last-Modified headers become DateUtil.EPOCH_DATE rather
            // than null.
            this.date = header == null ? DateUtil.EPOCH_DATE : DateUtil.parseDate(header.getValue());
            header = response.getFirstHeader("Server");
            this.server = header == null ? "" : header.getValue();
            header = response.getFirstHeader("Expires");
            this.expires = header == null ? DateUtil.EPOCH_DATE : DateUtil.parseDate(header.getValue());
            header = response.getFirstHeader("Last-Modified");
            this.lastModified = header == null ? DateUtil.EPOCH_DATE : DateUtil.parseDate(header.getValue());

            // All headers are copied in order, including duplicates. getHeader returns the first
            // match by name, ignoring case.
            this.headers = CollectionUtil.newArrayList("headers");
            for (final Header responseHeader : response.getAllHeaders()) {
                this.headers.add(new UberHeader(responseHeader));
            }
        }

        @Override
        public void close() throws Exception {
            if (this.response != null) {
                this.response.close();
            }
        }

        /**
         * Reads the charset parameter of the entity's Content-Type. It falls back to
         * DEFAULT_CHARACTER_SET when there is no entity, no type, no parameters or no charset. For
         * "text/html; charset=ISO-8859-1", the part after the semicolon is searched ignoring case,
         * and the text after "charset=" is trimmed and looked up.
         */
        public CharacterSet computeCharacterSet() {
            if ((this.response.getEntity() == null) || (this.response.getEntity().getContentType() == null)) {
                return DEFAULT_CHARACTER_SET;
            }
            final String mimeType = this.response.getEntity().getContentType().getValue();
            if ((mimeType == null) || mimeType.isEmpty()) {
                return DEFAULT_CHARACTER_SET;
            }
            final int semicolon = mimeType.indexOf(';');
            if (semicolon == -1) {
                return DEFAULT_CHARACTER_SET;
            }
            final String parameters = mimeType.substring(semicolon + 1);
            final int charsetStart = parameters.toLowerCase().indexOf("charset=");
            if (charsetStart == -1) {
                return DEFAULT_CHARACTER_SET;
            }
            // 8 is the length of "charset=".
            final String charSetName = TextUtil.trim(parameters.substring(charsetStart + 8));
            return CharacterSet.getInstance(charSetName);
        }

        /**
         * Returns the entity's raw stream and neither uses nor fills the text cache; null when
         * there is no entity.
         */
        public InputStream getContentAsInputStream() throws UberHttpClientException {
            if (this.response.getEntity() == null) {
                return null;
            }
            try {
                return this.response.getEntity().getContent();
            } catch (final Exception e) {
                throw new UberHttpClientException(this, e);
            }
        }

        /**
         * No entity gives JsonContent.EMPTY; otherwise the cached text is parsed.
         */
        public JsonContent getContentAsJson() throws UberHttpClientException {
            if (this.response.getEntity() == null) {
                return JsonContent.EMPTY;
            }
            try {
                return new JsonContent(getContentAsString());
            } catch (final Exception e) {
                throw new UberHttpClientException(this, e);
            }
        }

        /**
         * The first call decodes the whole stream with computeCharacterSet and caches the text,
         * and later calls return the cache. No entity gives "" without caching.
         */
        public String getContentAsString() throws UberHttpClientException {
            if (this.response.getEntity() == null) {
                return "";
            }
            if (this.content != null) {
                return this.content;
            }
            try {
                try (final InputStream is = this.response.getEntity().getContent()) {
                    this.content = TextUtil.newString(is, computeCharacterSet());
                    return this.content;
                }
            } catch (final Exception e) {
                throw new UberHttpClientException(this, e);
            }
        }

        /**
         * No entity gives XmlContent.EMPTY; otherwise the cached text is parsed.
         */
        public XmlContent getContentAsXml() throws UberHttpClientException {
            if (this.response.getEntity() == null) {
                return XmlContent.EMPTY;
            }
            try {
                return new XmlContent(getContentAsString());
            } catch (final Exception e) {
                throw new UberHttpClientException(this, e);
            }
        }

        public String getContentEncoding() {
            return this.contentEncoding;
        }

        public long getContentLength() {
            return this.contentLength;
        }

        public MimeType getContentType() {
            return this.contentType;
        }

        public Calendar getDate() {
            return this.date;
        }

        public HttpEntity getEntity() {
            return this.response.getEntity();
        }

        public Calendar getExpires() {
            return this.expires;
        }

        /**
         * Names are matched ignoring case, as HTTP header names are, so "content-type" finds
         * "Content-Type".
         */
        public UberOptional<UberHeader> getHeader(
                final String name) {
            return UberOptional.ofNullable(this.headers.stream()
                    .filter((header) -> header.getName().equalsIgnoreCase(name))
                    .findFirst()
                    .orElse(null));
        }

        public Collection<UberHeader> getHeaders() {
            return this.headers;
        }

        public Calendar getLastModified() {
            return this.lastModified;
        }

        public String getOriginalContentType() {
            return this.originalContentType;
        }

        public String getReasonPhrase() {
            return this.reasonPhrase;
        }

        public HttpRequestBase getRequest() {
            return this.request;
        }

        public CloseableHttpResponse getResponse() {
            return this.response;
        }

        public String getServer() {
            return this.server;
        }

        public int getStatusCode() {
            return this.statusCode;
        }

        public URI getURI() {
            return this.uri;
        }

        /**
         * True for 200 only.
         */
        public boolean isOK() {
            return this.statusCode == HttpStatus.SC_OK;
        }

        /**
         * True for any status from 200 to 299.
         */
        public boolean isSuccess() {
            return (this.statusCode >= 200) && (this.statusCode < 300);
        }

        @Override
        public String toString() {
            return "UberHttpResponse" +
                    "( " +
                    "statusCode=" + this.statusCode +
                    ", contentType=" + this.contentType +
                    ", contentLength=" + this.contentLength +
                    " )";
        }

        /**
         * XML is checked before JSON, and any other type, UNKNOWN included, is an error.
         */
        public <T> T unmarshall(
                final Class<T> clazz) throws UberHttpClientException {
            if (UberHttpClient.isXml(getContentType())) {
                try {
                    return unmarshallXml(clazz);
                } catch (final JAXBUtil.JAXBUtilsUnmarshallException e) {
                    throw new UberHttpClientException(this, e);
                }
            }

            if (UberHttpClient.isJson(getContentType())) {
                try {
                    return unmarshallJson(clazz);
                } catch (final JsonUtil.JsonUtilException e) {
                    throw new UberHttpClientException(this, e);
                }
            }

            throw new UberHttpClientException("Unmarshall called with an unsupported Content Type: %s", getContentType());
        }

        /**
         * Closes only when the client is not pooling. A failure while closing replaces the result
         * or exception from unmarshall.
         */
        public <T> T unmarshallAndClose(
                final Class<T> clazz) throws UberHttpClientException {
            try {
                return unmarshall(clazz);
            } finally {
                try {
                    if (!UberHttpClient.this.isPooling()) {
                        close();
                    }
                } catch (final Exception e) {
                    throw new UberHttpClientException(this, e);
                }
            }
        }

        protected <T> T unmarshallJson(
                final Class<T> clazz) throws JsonUtil.JsonUtilException, UberHttpClientException {
            return JsonUtil.unmarshall(clazz, getContentAsJson());
        }

        protected <T> T unmarshallXml(
                final Class<T> clazz) throws JAXBUtil.JAXBUtilsUnmarshallException, UberHttpClientException {
            return JAXBUtil.unmarshall(clazz, getContentAsXml());
        }

        /**
         * Name and value of one response header, kept in arrival order by the enclosing response.
         */
        public class UberHeader {

            private final String name;
            private final String value;

            UberHeader(
                    final Header header) {
                this.name = header.getName();
                this.value = header.getValue();
            }

            public String getName() {
                return this.name;
            }

            public String getValue() {
                return this.value;
            }

            @Override
            public String toString() {
                return this.getClass().getSimpleName() +
                        "( " +
                        "name=" + this.name +
                        ", value=" + this.value +
                        " )";
            }
        }
    }

    /**
     * A request header pair as set on the builder or the request.
     */
    static class HttpHeader {

        private final String name;
        private final String value;

        HttpHeader(
                final String name,
                final String value) {
            this.name = name;
            this.value = value;
        }

        String getName() {
            return this.name;
        }

        String getValue() {
            return this.value;
        }
    }

    /**
     * A MIME type plus the parameter text after its first ';', used to build the Accept header.
     */
    static class MimeTypeWeighted {

        static MimeTypeWeighted getInstance(
                final MimeType mimeType) {
            return new MimeTypeWeighted(mimeType, "");
        }

        /**
         * "text/xml;q=0.5" gives weight "q=0.5"; the whole string, parameter included, goes to
         * MimeType.getInstance.
         */
        static MimeTypeWeighted getInstance(
                final String value) {
            String weight = "";
            final int semicolon = value.indexOf(';');
            if (semicolon != -1) {
                weight = value.substring(semicolon + 1);
            }
            return new MimeTypeWeighted(MimeType.getInstance(value), weight);
        }

        private final MimeType mimeType;
        private final String weight;

        MimeTypeWeighted(
                final MimeType mimeType,
                final String weight) {
            this.mimeType = mimeType;
            this.weight = weight;
        }

        /**
         * Two instances are equal when both type and weight are equal, matching hashCode.
         */
        @Override
        public boolean equals(
                final Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof MimeTypeWeighted)) {
                return false;
            }
            final MimeTypeWeighted mtw = (MimeTypeWeighted) obj;
            if (!this.mimeType.equals(mtw.mimeType)) {
                return false;
            }
            return this.weight.equals(mtw.weight);
        }

        public MimeType getMimeType() {
            return this.mimeType;
        }

        public String getWeight() {
            return this.weight;
        }

        /**
         * The usual 17/37 combination of the two field hashes.
         */
        @Override
        public int hashCode() {
            int retval = 17;
            retval = (retval * 37) + HashUtil.calculate(this.mimeType);
            retval = (retval * 37) + HashUtil.calculate(this.weight);
            return retval;
        }

        @Override
        public String toString() {
            // Without a weight only the type prints; with one, the form is "type;weight".
            if (this.weight.isEmpty()) {
                return this.mimeType.toString();
            }
            return this.mimeType.toString() +
                    ";" +
                    this.weight;
        }
    }

    static class NameValue {

        private final String name;
        private final String value;

        NameValue(
                final String name,
                final String value) {
            this.name = name;
            this.value = value;
        }

        String getName() {
            return this.name;
        }

        String getValue() {
            return this.value;
        }
    }

    /**
     * Only calls the parent, so reuse decisions are those of DefaultConnectionReuseStrategy.
     */
    static class UberDefaultConnectionReuseStrategy extends DefaultConnectionReuseStrategy {

        @Override
        public boolean keepAlive(
                final HttpResponse response,
                final HttpContext context) {
            return super.keepAlive(response, context);
        }
    }

    /**
     * Class that encapsulates an HTTP field in a URL
     */
    static class UrlQueryField {

        private final String field;
        private final String value;

        UrlQueryField(
                final String field,
                final String value) {
            this.field = field;
            this.value = value;
        }

        String getField() {
            return this.field;
        }

        String getValue() {
            return this.value;
        }
    }

    /**
     * Each UberCookie is converted on entry, so only name, value, comment, domain and path are
     * stored.
     */
    private static class UberBasicCookieStore extends BasicCookieStore {

        UberBasicCookieStore(
                final Collection<UberCookie> cookies) {
            cookies.forEach((cookie) -> addCookie(cookie.convert()));
        }
    }

    /**
     * Only calls the parent, keeping the defaults of its no-argument constructor. createClient
     * uses it when the Builder supplies no retry handler.
     */
    private static class UberDefaultHttpRequestRetryHandler extends DefaultHttpRequestRetryHandler {

        UberDefaultHttpRequestRetryHandler() {
        }

        @Override
        public boolean retryRequest(
                final IOException exception,
                final int executionCount,
                final HttpContext context) {
            return super.retryRequest(exception, executionCount, context);
        }
    }


    /**
     * Receives the response inside the request helpers. Anything it throws is wrapped in
     * UberHttpClientException, and the response may be closed right after it returns.
     */
    @FunctionalInterface
    public interface Callback {

        void invoke(
                final UberHttpResponseInUberHttpClient response) throws Exception;
    }
}
