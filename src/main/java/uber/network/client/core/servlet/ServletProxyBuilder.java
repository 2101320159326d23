package uber.network.client.core.servlet;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.AuthenticationStrategy;
import org.apache.http.client.CookieStore;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpExecutionAware;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.http.impl.execchain.ClientExecChain;
import org.apache.http.impl.execchain.MainClientExec;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;

import uber.core.servlet.RequestMethod;
import uber.core.servlet.UberCrossOrigin;
import uber.core.sql.RecordEditor;
import uber.core.utils.UrlCollection;
import uber.network.client.core.httpclient.UberHttpClient;
import uber.network.client.core.httpclient.UberHttpClient.UberCookie;
import uber.network.client.core.httpclient.UberHttpClient.UberHttpDelete;
import uber.network.client.core.httpclient.UberHttpClient.UberHttpGet;
import uber.network.client.core.httpclient.UberHttpClient.UberHttpHead;
import uber.network.client.core.httpclient.UberHttpClient.UberHttpPatch;
import uber.network.client.core.httpclient.UberHttpClient.UberHttpPost;
import uber.network.client.core.httpclient.UberHttpClient.UberHttpPut;
import uber.network.client.core.httpclient.UberHttpClient.UberHttpRequest;
import uber.network.client.core.httpclient.UberHttpClient.UberHttpResponseInUberHttpClient;
import uber.network.client.core.httpclient.UberHttpClient.UberHttpResponseInUberHttpClient.UberHeader;
import uber.network.client.core.httpclient.UberHttpClientCrossOriginException;
import uber.network.client.core.httpclient.UberHttpClientException;
import uber.prime.builder.UberBuilder;
import uber.prime.exceptions.UberException;
import uber.prime.exceptions.UberLocationException;
import uber.prime.exceptions.UberRuntimeException;
import uber.prime.logger.LoggerFacade;
import uber.prime.logger.LoggerProvider;
import uber.prime.logger.ModernLogger;
import uber.prime.reflection.UberDelegatorException;
import uber.prime.types.CharacterSet;
import uber.prime.types.Displayable;
import uber.prime.types.JsonContent;
import uber.prime.types.MimeType;
import uber.prime.types.UberCallResult;
import uber.prime.types.UberDuration;
import uber.prime.types.UberObject;
import uber.prime.types.UberStringBuilder;
import uber.prime.types.XmlContent;
import uber.prime.utils.BASE64Util;
import uber.prime.utils.ClassUtil;
import uber.prime.utils.ClassUtil.UberProxyInvoker;
import uber.prime.utils.CollectionUtil;
import uber.prime.utils.DateUtil;
import uber.prime.utils.ExceptionUtil;
import uber.prime.utils.HttpUtil;
import uber.prime.utils.NetworkUtil;
import uber.prime.utils.StreamUtil;
import uber.prime.utils.SystemUtil;
import uber.prime.utils.TextUtil;
import uber.prime.utils.UberOptional;
import uber.prime.utils.UrlUtil;
import uber.prime.utils.ValidateUtils;
import uber.prime.utils.jaxb.JAXBUtil;
import uber.prime.utils.json.JsonUtil;
import uber.prime.utils.json.JsonUtil.JsonUtilException;
import uber.prime.utils.xml.XmlMarshallerException;
import uber.prime.utils.xml.XmlTypeHint;
import uber.prime.utils.xml.XmlUnmarshallerException;

/**
 * 
 * !!!IMPORTANT!!!
 * 
 *  If you add/remove anything to this class you must also go through @see {@link ServletProxyBuilderSkeleton}
 *  and make the corresponding change there.  You must also update {@link Builder#Builder(ServletProxyBuilderSkeleton)} 
 *  to accept the value.
 *  
 */
public final class ServletProxyBuilder<T extends UberHttpServlet> {

    /**
     * Default for Builder.charset; the charset is later written into the Content-Type declaration
     * that configure builds and is handed to the UberHttpClient that createClient builds.
     */
    public static final CharacterSet DEFAULT_CHARACTER_SET = CharacterSet.UTF8;

    /**
     * Registry filled by build and read by getInvoker and shutdown. The key is
     * proxy.getClass().toString(), so proxies whose classes print the same share one entry, and
     * the most recent build overwrites the invoker stored for that key.
     */
    private static final Map<String, ServletProxyInvoker<?>> knownInvokers = CollectionUtil.newMap("Known Proxies", String.class, 100);

    private final List<MimeType> accepts;

    /**
     * Bearer token or complete Authorization value; empty means no token. configure sends it
     * unchanged when it already starts with 'Bearer' in any case, and prefixes 'Bearer '
     * otherwise.
     */
    private final String authorization;

    /**
     * Address of a local network interface that createClient binds outgoing connections to; the
     * empty default skips binding.
     */
    private final String bindAddress;

    /**
     * The default charset is UTF-8.
     */
    private final CharacterSet charset;

    /**
     * Passed to the connection factory and to the HTTP client; on the HttpClientBuilder path of
     * createClient it also goes into the RequestConfig.
     */
    private final boolean contentCompressionEnabled;

    /**
     * Optional custom cookie parsing; handed to the UberHttpClient builder, and on the
     * HttpClientBuilder path registered as the default cookie spec.
     */
    private final CookieSpecProvider cookieSpecProvider;

    /**
     * Cookie store given to the UberHttpClient; null by default.
     */
    private final CookieStore cookieStore;

    /**
     * Used twice in createClient: as the connection factory's per-route limit and as the client's
     * maxConnectionsPerRoute. The Builder's maxConnectionsPerRoute setter does not change it.
     */
    private final int defaultConnectionsPerRoute;

    /**
     * When true the HTTP client is told to turn off its own automatic retries.
     */
    private final boolean disableAutomaticRetries;

    /**
     * Value of the X-RecordEditor header that configure sets on every request when this is not
     * null.
     */
    private final RecordEditor editor;

    /**
     * Passed to the UberHttpClient together with cookieStore and cookieSpecProvider.
     */
    private final boolean enableCookies;

    /**
     * Handed to each request by configure together with retryDuration and retryDelay.
     */
    private final boolean handleRetries;

    /**
     * Extra name/value pairs that configure sets as headers on every request, before User-Agent
     * and Authorization.
     */
    private final List<NameValuePair> headers;

    /**
     * When true configure adds X-Request-Logging: true; httpResponseLogging does the same for
     * X-Response-Logging.
     */
    private final boolean httpRequestLogging;

    private final boolean httpResponseLogging;

    /**
     * Optional user hook. The request overload runs inside the HTTP client's request interceptor;
     * the UberHttpRequest overload runs in ServletProxyInvoker.intercept just before a body is
     * unmarshalled, for error replies too.
     */
    private final Interceptor interceptor;

    private final Class<T> interfaceClass;

    /**
     * Passed to JsonUtil.unmarshall on every JSON body; decides whether an unknown property fails
     * the unmarshalling.
     */
    private final boolean jsonFailOnUnknownProperties;

    /**
     * Keep-alive duration given to UberConnectionKeepAliveStrategy when the client is built.
     */
    private final UberDuration keepAliveDuration;

    /**
     * Asked first when JSON or XML fails to unmarshall; a true answer turns the failure into a
     * null result instead of an exception.
     */
    private final ServletProxyBuilderListener listener;

    /**
     * When false, interceptor logging masks Authorization values with formatAuthorization and
     * configure logs '********' in their place.
     */
    private final boolean logAuthorization;

    /**
     * When true the invoker logs full result text and response content; when false it logs only
     * the size.
     */
    private final boolean logContent;

    /**
     * Passed to the UberHttpClient only; the invoker itself does not read it.
     */
    private final boolean logContentToStdout;

    /**
     * Class and component name that name the invoker's logger; each invoker adds its serial number
     * in brackets as a tag.
     */
    private final Class<?> loggingClass;

    private final String loggingComponent;

    /**
     * Passed to the UberHttpClient; the Builder default is 0.
     */
    private final int logMaxCharacters;

    /**
     * Cap on pooled connections across all routes, default 1024; passed to both the connection
     * factory and the client.
     */
    private final int maxConnectionsTotal;

    /**
     * Origin header value and CORS origin for each request; the empty default sends no Origin
     * header. Must not be null, since configure calls isEmpty on it.
     */
    private final String origin;

    /**
     * Together with a non-empty username this produces a Basic Authorization header, which
     * configure writes after any bearer value.
     */
    private final String password;

    private final boolean prettyPrint;

    private final boolean redirectsEnabled;

    private final boolean requestSentRetryEnabled;

    /**
     * Retry count for UberDefaultHttpRequestRetryHandler, default 3.
     */
    private final int retryCount;

    /**
     * Delay between attempts when the request handles its own retries.
     */
    private final UberDuration retryDelay;

    /**
     * Overall time allowed for those request-level retries.
     */
    private final UberDuration retryDuration;

    /**
     * Socket read timeout in milliseconds; the Builder converts it from an UberDuration with an
     * int cast.
     */
    private final int socketTimeout;

    /**
     * When true buildUrl first strips the servlet path from each base URL with
     * UrlUtil.stripSerlvetPath, then appends the root path.
     */
    private final boolean stripUrl;

    /**
     * Base URLs; checked non-null here and non-empty when build creates the invoker.
     */
    private final UrlCollection urls;

    /**
     * Read only on the HttpClientBuilder path of createClient, where a proxy is configured when
     * UberHttpClient reports a host and a non-zero port.
     */
    private final boolean useProxy;

    /**
     * Source of the User-Agent header; the Builder default names the class that called builder().
     */
    private final RecordEditor userAgent;

    private final String username;

    /**
     * Passed to the connection factory; the Builder default is null.
     */
    private final UberDuration validateAfterInactivity;

    /**
     * Copies a Builder into final fields. Only interfaceClass and urls are validated here, so a
     * Builder with no interface fails at this point, while an empty URL list fails later when
     * build creates the invoker. accepts and headers are copied into new lists, so later Builder
     * changes to those lists do not reach this instance.
     */
    ServletProxyBuilder(final Builder<T> builder) {
        this.interfaceClass = ValidateUtils.notNull(builder.getInterfaceClass(), "The proxy requires an interface class");
        this.urls = ValidateUtils.notNull(builder.getUrls(), "The URLs cannot be null");
        this.accepts = CollectionUtil.newArrayList("accepts", builder.getAccepts());
        this.authorization = builder.getAuthorization();
        this.bindAddress = builder.getBindAddress();
        this.charset = builder.getCharset();
        this.contentCompressionEnabled = builder.isContentCompressionEnabled();
        this.cookieSpecProvider = builder.getCookieSpecProvider();
        this.defaultConnectionsPerRoute = builder.getDefaultConnectionsPerRoute();
        this.disableAutomaticRetries = builder.isDisableAutomaticRetries();
        this.editor = builder.getEditor();
        this.handleRetries = builder.isHandleRetries();
        // A new ArrayList, so headers added to the Builder after this point are not seen.
        this.headers = new ArrayList<NameValuePair>(builder.getHeaders());
        this.httpRequestLogging = builder.isHttpRequestLogging();
        this.httpResponseLogging = builder.isHttpResponseLogging();
        this.interceptor = builder.getInterceptor();
        this.jsonFailOnUnknownProperties = builder.isJsonFailOnUnknownProperties();
        this.keepAliveDuration = builder.getKeepAliveDuration();
        this.listener = builder.getListener();
        this.logAuthorization = builder.isLogAuthorization();
        this.loggingComponent = builder.getLoggingComponent();
        this.logMaxCharacters = builder.getLogMaxCharacters();
        this.logContent = builder.isLogContent();
        this.logContentToStdout = builder.isLogContentToStdout();
        this.loggingClass = builder.getLoggingClass();
        this.maxConnectionsTotal = builder.getMaxConnectionsTotal();
        this.origin = builder.getOrigin();
        this.password = builder.getPassword();
        this.prettyPrint = builder.isPrettyPrint();
        this.redirectsEnabled = builder.isRedirectsEnabled();
        this.requestSentRetryEnabled = builder.isRequestSentRetryEnabled();
        this.retryCount = builder.getRetryCount();
        this.retryDuration = builder.getRetryDuration();
        this.retryDelay = builder.getRetryDelay();
        this.socketTimeout = builder.getSocketTimeout();
        this.stripUrl = builder.isStripUrl();
        this.userAgent = builder.getUserAgent();
        this.username = builder.getUsername();
        this.useProxy = builder.isUseProxy();
        this.validateAfterInactivity = builder.getValidateAfterInactivity();
        this.cookieStore = builder.getCookieStore();
        this.enableCookies = builder.isEnableCookies();

        if ( SystemUtil.isAlwaysFalse("For debug purposes.") ) {
			SystemUtil.println("XXX ServletProxyBuilder.<init>");
			SystemUtil.println("    accepts                    : " + accepts);
			SystemUtil.println("    authorization              : " + authorization);
			SystemUtil.println("    bindAddress                : " + bindAddress);
			SystemUtil.println("    charset                    : " + charset);
			SystemUtil.println("    contentCompressionEnabled  : " + contentCompressionEnabled);
			SystemUtil.println("    defaultConnectionsPerRoute : " + defaultConnectionsPerRoute);
			SystemUtil.println("    disableAutomaticRetries    : " + disableAutomaticRetries);
			SystemUtil.println("    editor                     : " + editor);
			SystemUtil.println("    interfaceClass             : " + interfaceClass);
			SystemUtil.println("    interceptor                : " + interceptor);
			SystemUtil.println("    jsonFailOnUnknownProperties: " + jsonFailOnUnknownProperties);
			SystemUtil.println("    keepAliveDuration          : " + keepAliveDuration);
			SystemUtil.println("    listener                   : " + listener);
			SystemUtil.println("    logAuthorization           : " + logAuthorization);
			SystemUtil.println("    logContent                 : " + logContent);
			SystemUtil.println("    logContentToStdout         : " + logContentToStdout);
			SystemUtil.println("    loggingClass               : " + loggingClass);
			SystemUtil.println("    loggingComponent           : " + loggingComponent);
			SystemUtil.println("    maxConnectionsTotal        : " + maxConnectionsTotal);
			SystemUtil.println("    redirectsEnabled           : " + redirectsEnabled);
			SystemUtil.println("    requestSentRetryEnabled    : " + requestSentRetryEnabled);
			SystemUtil.println("    retryCount                 : " + retryCount);
			SystemUtil.println("    socketTimeout              : " + socketTimeout);
			SystemUtil.println("    stripUrl                   : " + stripUrl);
			SystemUtil.println("    userAgent                  : " + userAgent);
			SystemUtil.println("    useProxy                   : " + useProxy);
			SystemUtil.println("    cookieStore                : " + cookieStore);
			SystemUtil.println("    enableCookies              : " + enableCookies);
			SystemUtil.println("    headers                    : " + headers);
			SystemUtil.println("    prettyPrint                : " + prettyPrint);
			SystemUtil.println("    username                   : " + username);
			SystemUtil.println("    password                   : " + password);
			SystemUtil.println("    origin                     : " + origin);
			SystemUtil.println("    validateAfterInactivity    : " + validateAfterInactivity);
		}
        
        // Duplicate URLs are only logged with a call stack; construction continues with them.
        checkForUniqueUrls();
    }

    /**
     * Each call makes a fresh invoker with its own serial number and its own lazily created
     * client, then creates the proxy and registers the invoker. The invoker is put in the map
     * after the proxy exists because the key is derived from the proxy's class.
     */
    public T build() {
        ServletProxyInvoker<?> invoker = new ServletProxyInvoker<T>(this);
        T proxy = ClassUtil.createProxy(this.interfaceClass, invoker);
        // A later build whose proxy class prints the same string replaces this entry.
        knownInvokers.put(proxy.getClass().toString(), invoker);
        return proxy;
    }

    public CharacterSet getCharset() {
    	return this.charset;
    }
    
    public int getDefaultConnectionsPerRoute() {
        return this.defaultConnectionsPerRoute;
    }
    
    public ServletProxyBuilderListener getListener() {
    	return this.listener;
    }

    public int getMaxConnectionsTotal() {
        return this.maxConnectionsTotal;
    }
    
    public String getOrigin() {
    	return this.origin;
    }
    
    public String getPassword() {
        return this.password;
    }
    
    public UberDuration getRetryDelay() {
    	return this.retryDelay;
    }
    
    public UberDuration  getRetryDuration() {
    	return this.retryDuration;
    }
    
    public String getUsername() {
        return this.username;
    }
    
    public UberDuration getValidateAfterInactivity() {
    	return this.validateAfterInactivity;
    }
    
    public boolean isEnableCookies() {
    	return this.enableCookies;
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
    
    protected void checkForUniqueUrls() {
        Set<String> uniqueUrls = CollectionUtil.newSet("Unique URLs", String.class);
        this.urls.getUrls().forEach(url -> uniqueUrls.add(UrlUtil.toString(url)));
        // Equality is by UrlUtil.toString, so two URLs differing only in a trailing slash count as
        // distinct.
        if ( uniqueUrls.size() != this.urls.getSize() ) {
            LoggerFacade.warnf("%s.<init> detected non-unique URLs", getClass().getSimpleName());
            LoggerFacade.warnf("    URLs       : %s", urls);
            LoggerFacade.warnf("    Unique URLs: %s", uniqueUrls);
			LoggerFacade.warnf(new UberLocationException(), "Call stack");
        }
    }

    /**
     * Package-private getters below feed the ServletProxyInvoker constructor and the Builder copy
     * constructor.
     */
    List<MimeType> getAccepts() {
        return this.accepts;
    }

    String getAuthorization() {
        return this.authorization;
    }

    String getBindAddress() {
        return this.bindAddress;
    }

    CookieSpecProvider getCookieSpecProvider() {
        return this.cookieSpecProvider;
    }

    CookieStore getCookieStore() {
        return this.cookieStore;
    }

    RecordEditor getEditor() {
        return this.editor;
    }

    Collection<NameValuePair> getHeaders() {
        return this.headers;
    }

    Interceptor getInterceptor() {
        return this.interceptor;
    }

    Class<T> getInterfaceClass() {
        return this.interfaceClass;
    }

    UberDuration getKeepAliveDuration() {
        return this.keepAliveDuration;
    }

    Class<?> getLoggingClass() {
        return this.loggingClass;
    }

    String getLoggingComponent() {
        return this.loggingComponent;
    }

    int getLogMaxCharacters() {
        return this.logMaxCharacters;
    }

    int getLoMaxCharacters() {
        return this.logMaxCharacters;
    }

    int getRetryCount() {
        return this.retryCount;
    }

    int getSocketTimeout() {
        return this.socketTimeout;
    }

    UrlCollection getUrls() {
        return this.urls;
    }

    RecordEditor getUserAgent() {
        return this.userAgent;
    }

    boolean isContentCompressionEnabled() {
        return this.contentCompressionEnabled;
    }

    boolean isDisableAutomaticRetries() {
        return this.disableAutomaticRetries;
    }

    boolean isJsonFailOnUnknownProperties() {
        return this.jsonFailOnUnknownProperties;
    }

    boolean isLogAuthorization() {
        return this.logAuthorization;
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

    boolean isRedirectsEnabled() {
        return this.redirectsEnabled;
    }

    boolean isRequestSentRetryEnabled() {
        return this.requestSentRetryEnabled;
    }

    boolean isStripUrl() {
        return this.stripUrl;
    }

    boolean isUseProxy() {
        return this.useProxy;
    }

    /**
     * Starts a Builder with all defaults. The Builder constructor takes the default User-Agent
     * from stack frame 2, which for this factory is the class that called builder().
     */
    public static <T extends UberHttpServlet> Builder<T> builder() {
        return new Builder<T>();
    }
    
    /**
     * Copies another Builder's settings; the copy constructor lists which fields carry over, and
     * the rest keep their defaults.
     */
    public static <T extends UberHttpServlet> Builder<T> builder(final Builder<T> newBuilder) {
        return new Builder<T>(newBuilder);
    }
 
    /**
     * Builds from a ServletProxyBuilderSkeleton, which supplies only a subset of the settings; the
     * others keep their Builder defaults.
     */
    public static <T extends UberHttpServlet> Builder<T> builder(final ServletProxyBuilderSkeleton<?, ?, ?> newBuilder) {
    	return new Builder<T>(newBuilder);
    }

    /**
     * Looks the invoker up by the proxy's class string; the optional is empty when no invoker was
     * registered under it. A null proxy throws NullPointerException at getClass, which is why
     * shutdown checks for null first.
     */
    public static <K extends UberHttpServlet> UberOptional<ServletProxyInvoker<K>> getInvoker(final K proxy) {
        ServletProxyInvoker<K> invoker = (ServletProxyInvoker<K>) knownInvokers.get(proxy.getClass().toString());
        return UberOptional.<ServletProxyInvoker<K>>ofNullable(invoker);
    }
    
    /**
     * Returns a count only when the argument is a ServletProxyInvoker itself, for example one
     * taken from getInvoker; any other object, null included, gives 0.
     */
    public static long getJsonUnmarshallErrors(final Object client) {
    	if ( client instanceof ServletProxyInvoker ) {
    		return ((ServletProxyInvoker) client).getJsonUnmarshallErrors();
    	}

    	return 0L;
    }
    
    /**
     * Same rule as getJsonUnmarshallErrors, reading the XML failure counter.
     */
    public static long getXmlUnmarshallErrors(final Object client) {
    	if ( client instanceof ServletProxyInvoker ) {
    		return ((ServletProxyInvoker) client).getXmlUnmarshallErrors();
    	}

    	return 0L;
    }
    
    /**
     * Reaches through the proxy's invocation handler to change the invoker's logContent flag.
     */
    public static void setLogContent(final Object client, final boolean logContent) {
        // Reaches the invocation handler through Proxy.getInvocationHandler, then its getInvoker
        // method, then sets the final logContent field by reflection. Any failure is logged and
        // the setting stays unchanged.
        try {
            Object handler = Proxy.getInvocationHandler(client);
            Method method = ClassUtil.getDeclaredMethodNoException(handler.getClass(), "getInvoker");
            method.setAccessible(true);
            Object proxyInvoker = ClassUtil.invokeMethod(method, handler);
            ClassUtil.UberField logContentField = ClassUtil.getDeclaredField(proxyInvoker, "logContent");
            logContentField.setAccessible(true);
            // The invoker reads logContent on each call in invoke and createThing, so those see
            // the new value at once, but an UberHttpClient already built by makeClient received
            // the old value when it was created.
            logContentField.setValue(proxyInvoker, logContent);
        }
        catch ( Exception e ) {
            LoggerFacade.errorf(e, "ServletProxyBuilder#setLogContent: Failed to set the Log Content");
        }
    }
    
    /**
     * A null proxy, a proxy with no registered invoker, or an invoker that never made a call is
     * left alone; otherwise the invoker closes its client.
     */
    public static <K extends UberHttpServlet> void shutdown(final K proxy) {
        if ( proxy == null ) return;
        UberOptional<ServletProxyInvoker<K>> invoker = getInvoker(proxy);
        if ( invoker.isPresent() ) {
            invoker.get().shutdown();
        }
    }

    /**
     * Hooks with empty default bodies, so an implementation overrides only the stages it cares
     * about.
     */
    public interface Interceptor {
        
        /**
         * If the interceptor wants to interpret or take an action on the request it can.
         * 
         * @throws HttpException
         */
        default void intercept(final HttpRequest request) throws HttpException {
        }
        
        /**
         * If the interceptor wants to interpret or take an action on the response it can.
         */
        default void intercept(final HttpRequest request, final HttpResponse response, final String text, final MimeType type) {
        }

        /**
         * If the interceptor wants to interpret or take an action on the response it can.
         */
        default void intercept(final UberHttpRequest request, final UberHttpResponseInUberHttpClient response, final String text, final MimeType type) {
        }
    }
    
    /**
     * Checked exception for failures the invoker has already classified. httpCode carries a status
     * or error code and is 0 when built with a constructor that takes none, as with the wrappers
     * processRequest creates.
     */
    public static class ServletProxyException extends UberException {

    	private final int httpCode;
    	
    	/**
    	 * Formats the message here with TextUtil.format; the other constructors pass format and
    	 * arguments on to UberException.
    	 */
    	ServletProxyException(final int httpCode, final String format, final Object... args) {
    		super(TextUtil.format(format, args));
    		this.httpCode = httpCode;
    	}

    	/**
    	 * The long overload keeps a single numeric argument from being boxed into a varargs array.
    	 */
    	ServletProxyException(final Throwable t, final int httpCode, final String format, final long arg1) {
    		super(t, format, arg1);
    		this.httpCode = httpCode;
    	}

    	ServletProxyException(final Throwable t, final int httpCode, final String format, final Object... args) {
    		super(t, format, args);
    		this.httpCode = httpCode;
    	}

    	/**
    	 * These two constructors delegate with httpCode 0.
    	 */
    	ServletProxyException(final Throwable t, final String format, final long arg1) {
    		this(t, 0, format, arg1);
    	}

    	ServletProxyException(final Throwable t, final String format, final Object... args) {
    		this(t, 0, format, args);
    	}

    	public int getHttpCode() {
    		return httpCode;
    	}

    }

    /**
     * Thrown by processRequest when a connection is refused, times out or gets no response. doPost
     * and doPatch retry once on it, and the catch blocks in invoke and processRequest rethrow it
     * unchanged.
     */
    public static class ServletProxyHostUnreachableException extends ServletProxyRuntimeException {
        
        ServletProxyHostUnreachableException(final Exception e, final String msg, final Object... args) {
            super(e, msg, args);
        }
    }

    /**
     * Unchecked base type. handleErrorCode throws a plain instance for non-2xx replies when the
     * method does not return UberCallResult, and processRequest rewraps that as a
     * ServletProxyException.
     */
    public static class ServletProxyRuntimeException extends UberRuntimeException {
        
        ServletProxyRuntimeException(final String msg, final Object... args) {
            super(msg, args);
        }
  
		ServletProxyRuntimeException(final Throwable t, final String msg, final Object... args) {
			super(t, msg, args);
		}
        
    }

    /**
     * Subclass of the HttpClient retry handler whose overrides only forward to the superclass.
     */
    public static class UberDefaultHttpRequestRetryHandler extends DefaultHttpRequestRetryHandler {

        /**
         * newRetryCount bounds how many times the library re-executes after an IOException;
         * requestSentRetryEnabled lets it resend requests that were already fully sent.
         */
        public UberDefaultHttpRequestRetryHandler(final int newRetryCount, final boolean requestSentRetryEnabled) {
            super(newRetryCount, requestSentRetryEnabled);
        }
        
        /**
         * Constructor that has default values for super class. 
         */
        UberDefaultHttpRequestRetryHandler() {
        }
        
        @Override
        public int getRetryCount() {
            return super.getRetryCount();
        }
        
        @Override
        public boolean isRequestSentRetryEnabled() {
            return super.isRequestSentRetryEnabled();
        }
        
        @Override
        public boolean retryRequest(final IOException exception, final int executionCount, final HttpContext context) {
            return super.retryRequest(exception, executionCount, context);
        }
        
        @Override
        protected boolean handleAsIdempotent(final HttpRequest request) {
            return super.handleAsIdempotent(request);
        }
        
    }

    /**
     * HttpClientBuilder whose main execution stage is UberMainClientExec; the decorate hooks only
     * add debug logging before delegating. It is used on the HttpClientBuilder path of
     * createClient.
     */
    public static class UberHttpClientBuilder extends HttpClientBuilder {
        
        /**
         * Logger created per builder instance, so debug output depends on the
         * "uber-http-client-builder" component's level.
         */
        private final ModernLogger logger = LoggerFacade.getInstanceByClassName(UberHttpClientBuilder.class, "uber-http-client-builder");

        public static UberHttpClientBuilder builder() {
            return new UberHttpClientBuilder();
        }
        
        UberHttpClientBuilder() {
            super();
        }

        /**
         * Supplies UberMainClientExec in place of the library's MainClientExec, passing every
         * collaborator through unchanged; the debug block lists them.
         */
        protected ClientExecChain createMainExec(final HttpRequestExecutor requestExec, final HttpClientConnectionManager connManager,
           final ConnectionReuseStrategy reuseStrategy, final ConnectionKeepAliveStrategy keepAliveStrategy,
           final HttpProcessor proxyHttpProcessor,
           final AuthenticationStrategy targetAuthStrategy, final AuthenticationStrategy proxyAuthStrategy,
           final UserTokenHandler userTokenHandler) {
            if ( logger.isDebugEnabled() ) {
                logger.debugf("Create Main Exec");
                logger.debugf("    requestExec       : %s", requestExec);
                logger.debugf("    connManager       : %s", connManager);
                logger.debugf("    reuseStrategy     : %s", reuseStrategy);
                logger.debugf("    keepAliveStrategy : %s", keepAliveStrategy);
                logger.debugf("    proxyHttpProcessor: %s", proxyHttpProcessor);
                logger.debugf("    targetAuthStrategy: %s", targetAuthStrategy);
                logger.debugf("    proxyAuthStrategy : %s", proxyAuthStrategy);
                logger.debugf("    userTokenHandler  : %s", userTokenHandler);
            }
            return new UberMainClientExec(requestExec, connManager, reuseStrategy, keepAliveStrategy, proxyHttpProcessor, targetAuthStrategy, proxyAuthStrategy, userTokenHandler);
        }
        
        /* (non-Javadoc)
         * @see org.apache.http.impl.client.HttpClientBuilder#decorateMainExec(org.apache.http.impl.execchain.ClientExecChain)
         */
        @Override
        protected ClientExecChain decorateMainExec(final ClientExecChain mainExec) {
            // Returning the superclass result keeps the library's usual wrapping of the main
            // stage.
            if ( logger.isDebugEnabled() ) {
                logger.debugf("Decorate");
                logger.debugf("    mainExec: %s", mainExec);
            }
            return super.decorateMainExec(mainExec);
        }
        
        /* (non-Javadoc)
         * @see org.apache.http.impl.client.HttpClientBuilder#decorateProtocolExec(org.apache.http.impl.execchain.ClientExecChain)
         */
        @Override
        protected ClientExecChain decorateProtocolExec(final ClientExecChain protocolExec) {
            if ( logger.isDebugEnabled() ) {
                logger.debugf("Decorate Protocol Exec");
                logger.debugf("    protocolExec: %s", protocolExec);
            }
            return super.decorateProtocolExec(protocolExec);
        }
        
    }

    /**
     * MainClientExec that logs the route, request, context and execution handle at debug level
     * before each execution and otherwise behaves as the library's own.
     */
    public static class UberMainClientExec extends MainClientExec {
        
        private final ModernLogger logger = LoggerFacade.getInstanceByClassName(UberMainClientExec.class, "uber-mnain-client-exec");

        UberMainClientExec(final HttpRequestExecutor requestExecutor, final HttpClientConnectionManager connManager,
            final ConnectionReuseStrategy reuseStrategy, final ConnectionKeepAliveStrategy keepAliveStrategy,
            final HttpProcessor proxyHttpProcessor,
            final AuthenticationStrategy targetAuthStrategy, final AuthenticationStrategy proxyAuthStrategy,
            final UserTokenHandler userTokenHandler) {
            super(requestExecutor, connManager, reuseStrategy, keepAliveStrategy, proxyHttpProcessor, targetAuthStrategy, proxyAuthStrategy, userTokenHandler);
        }
        
        /* (non-Javadoc)
         * @see org.apache.http.impl.execchain.MainClientExec#execute(org.apache.http.conn.routing.HttpRoute, org.apache.http.client.methods.HttpRequestWrapper, org.apache.http.client.protocol.HttpClientContext, org.apache.http.client.methods.HttpExecutionAware)
         */
        @Override
        public CloseableHttpResponse execute(final HttpRoute route, final HttpRequestWrapper request, 
                                             final HttpClientContext context, final HttpExecutionAware execAware) throws IOException, HttpException {
            // The debug guard keeps the string formatting off the hot path when debug is off.
            if ( logger.isDebugEnabled() ) {
                logger.debugf("Execute");
                logger.debugf("    route    : %s", route);
                logger.debugf("    request  : %s", request);
                logger.debugf("    context  : %s", context);
                logger.debugf("    execAware: %s", execAware);
            }
            return super.execute(route, request, context, execAware);
        }
        
        @Override
        public String toString() {
            return String.format("%s()", getClass().getSimpleName());
        }
        
    }
    
    static class ContentTypeMismatch {
        
        private final String content;
        private final MimeType expectedContentType;
        private final String contentType;
        private final int httpCode;
        
        ContentTypeMismatch(final int httpCode, final MimeType expectedContentType, final String contentType, final String content) {
            this.httpCode = httpCode;
            this.expectedContentType = expectedContentType;
            this.contentType = contentType;
            this.content = content;
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // The content is left out of toString; getContent returns it separately.
            return getClass().getSimpleName() + "( httpCode=" + httpCode + ", expectedContentType=" + expectedContentType + ", contentType=" + contentType + " )";
        }

        public String getContent() {
            return content;
        }
        
        public String getContentType() {
            return contentType;
        }

        public MimeType getExpectedContentType() {
            return expectedContentType;
        }

        public int getHttpCode() {
            return httpCode;
        }
        
    }

    /**
     * Carries an application/problem body with a json suffix out of createThing; handleErrorCode
     * and processRequest both turn it into a 400 UberCallResult that holds the signal and its
     * type.
     */
    static class OutOfBandSignal {
        
        private final Object signal;
        private final MimeType type;
        
        OutOfBandSignal(final MimeType newType, final Object newSignal) {
            this.type = newType;
            this.signal = newSignal;
        }

        Object getSignal() {
            return signal;
        }

        MimeType getType() {
            return type;
        }
        
    }
    
    /**
     * Invocation handler behind each proxy. It keeps its own copy of the frozen settings, holds
     * the lazily created UberHttpClient in proxy and the pooled connection manager in
     * connectionManager, and counts JSON and XML unmarshalling failures in atomic counters that
     * the static getters of ServletProxyBuilder read.
     */
    static class ServletProxyInvoker<T extends UberHttpServlet> extends LoggerProvider implements UberProxyInvoker {

        /**
         * Shared by all invokers; incrementAndGet runs before use, so the first invoker gets 1.
         */
        private static final AtomicLong NEXT_SERIAL_NUMBER = new AtomicLong(0L);

        private final String authorization;
        private final String bindAddress;
        private final CharacterSet charset;

        /**
         * Set by createClient from the factory result; null until the first call that needs a
         * client.
         */
        private PoolingHttpClientConnectionManager connectionManager;

        private final boolean contentCompressionEnabled;
        private final CookieSpecProvider cookieSpecProvider;
        private final CookieStore cookieStore;
        private final List<NameValuePair> customHeaders;
        private final int defaultConnectionsPerRoute;
        private final boolean disableAutomaticRetries;

        private final RecordEditor editor;
        private final boolean enableCookies;

        /**
         * Kept from the connection factory; processRequest's debug block reads its HTTP client
         * context.
         */
        private UberPoolingHttpClientConnectionManagerFactory.FactoryResult factoryResult;

        private final boolean handleRetries;
        private final boolean httpRequestLogging;
        private final boolean httpResponseLogging;
        private final Interceptor interceptor;
        
        private final boolean jsonFailOnUnknownProperties;
        
        /**
         * Incremented in unmarshallJson on every JsonUtil failure, including failures the listener
         * later accepts.
         */
        private final AtomicLong jsonUnmarshallErrors;

        private final UberDuration keepAliveDuration;

        private final ServletProxyBuilderListener listener;

        private final boolean logAuthorization;
        private final boolean logContent;
        private final boolean logContentToStdout;
        private final Class<?> loggingClass;
        private final String loggingComponent;
        private final int logMaxCharacters;
        private final int maxConnectionsTotal;

        private final String origin;
        private final String password;
        private final boolean prettyPrint;
        /**
         * Lazily created client, assigned only inside the synchronized makeClient; shutdown closes
         * it.
         */
        private UberHttpClient proxy;
        /**
         * Source of the interface class and the accepts list, which are read from it on each call
         * rather than copied.
         */
        private final ServletProxyBuilder<?> proxyBuilder;
        private final boolean redirectsEnabled;
        private final boolean requestSentRetryEnabled;
        private final int retryCount;
        private final UberDuration retryDelay;
        private final UberDuration retryDuration;
        /**
         * Used only for the logger tag and toString.
         */
        private final long serialNumber;
        private final int socketTimeout;
        private final boolean stripUrl;
        private final UrlCollection urls;
        private final boolean useProxy;
        private final RecordEditor userAgent;
        private final String username;

        private final UberDuration validateAfterInactivity;

        /**
         * Incremented in unmarshallXml on every JAXB failure, including failures the listener
         * accepts.
         */
        private final AtomicLong xmlUnmarshallErrors;

        /**
         * The counter is incremented once, and that number is both the logger tag and the serial
         * number.
         */
        ServletProxyInvoker(final ServletProxyBuilder<T> builder) {
            this(builder, NEXT_SERIAL_NUMBER.incrementAndGet());
        }

        /**
         * The logger tag is the serial number in brackets, e.g. "[3]" for the third invoker. The
         * URLs must be non-empty here, so a Builder without URLs fails at build rather than at the
         * first call.
         */
        private ServletProxyInvoker(final ServletProxyBuilder<T> builder, final long serialNumber) {
            super(builder.getLoggingClass(), builder.getLoggingComponent(), "[" + serialNumber + "]");

            this.authorization = builder.getAuthorization();
            this.bindAddress = builder.getBindAddress();
            this.charset = builder.getCharset();

            this.contentCompressionEnabled = builder.isContentCompressionEnabled();
            this.cookieSpecProvider = builder.getCookieSpecProvider();
            // A private copy of the headers that configure reads on every request.
            this.customHeaders = new ArrayList<NameValuePair>(builder.getHeaders());

            this.defaultConnectionsPerRoute = builder.getDefaultConnectionsPerRoute();
            this.disableAutomaticRetries = builder.isDisableAutomaticRetries();

            this.editor = builder.getEditor();

            this.handleRetries = builder.isHandleRetries();

            this.httpRequestLogging = builder.isHttpRequestLogging();
            this.httpResponseLogging = builder.isHttpResponseLogging();

            this.interceptor = builder.getInterceptor();
            this.jsonFailOnUnknownProperties = builder.isJsonFailOnUnknownProperties();
            this.jsonUnmarshallErrors = new AtomicLong(0L);

            this.listener = builder.getListener();

            this.keepAliveDuration = builder.getKeepAliveDuration();

            this.logAuthorization = builder.isLogAuthorization();
            this.logContent = builder.isLogContent();
            this.logContentToStdout = builder.isLogContentToStdout();
            this.logMaxCharacters = builder.getLogMaxCharacters();
            this.loggingClass = builder.getLoggingClass();
            this.loggingComponent = builder.getLoggingComponent();

            this.maxConnectionsTotal = builder.getMaxConnectionsTotal();

            this.origin = builder.getOrigin();

            this.password = builder.getPassword();
            this.proxyBuilder = builder;

            this.prettyPrint = builder.isPrettyPrint();
            this.redirectsEnabled = builder.isRedirectsEnabled();
            this.requestSentRetryEnabled = builder.isRequestSentRetryEnabled();
            this.retryDuration = builder.getRetryDuration();
            this.retryDelay = builder.getRetryDelay();
            this.retryCount = builder.getRetryCount();
            this.serialNumber = serialNumber;
            this.socketTimeout = builder.getSocketTimeout();
            this.stripUrl = builder.isStripUrl();

            this.userAgent = builder.getUserAgent();
            this.username = builder.getUsername();
            this.useProxy = builder.isUseProxy();

            // notEmpty fails with the message shown, which reaches the caller of build.
            this.urls = ValidateUtils.notEmpty(builder.getUrls(), "The URLs cannot be empty.  You have to supply at least one URL.");
            this.xmlUnmarshallErrors = new AtomicLong(0L);

            this.cookieStore = builder.getCookieStore();
            this.enableCookies = builder.isEnableCookies();

            this.validateAfterInactivity = builder.getValidateAfterInactivity();
        }

        /**
         * Runs a whole call: read the annotations, build the URLs, get the shared client, dispatch
         * on the verb, then check the result against the declared return type. When the method
         * returns UberCallResult, failures come back as error results rather than exceptions.
         */
        public Object invoke(final Object aProxy, final Method method, final Object[] theArgs) throws Throwable {

            // toString() is answered locally, everything else becomes an HTTP call.
            if ( "toString".equals(method.getName()) ) {
                return "ServletProxyBuilder.ServletProxyInvoker( class=" + this.proxyBuilder.getInterfaceClass() + ", urls=" + this.urls.toDisplayable() + " )";
            }
            UrlCollection invokeUrls = new UrlCollection();

            try {
                // A null args array, as a proxy gets for a method without parameters, becomes an
                // empty array so the helpers can rely on args.length.
                Object[] args = theArgs == null ? new Object[0] : theArgs;
                debugf("invoke");
                debugf("    method   : %s", method);
                for ( Annotation annotation : method.getAnnotations() ) {
                    debugf("        Annotation: %s", annotation);
                }
                debugf("    charset  : %s", charset);

                debugf("    args  :");
                int count = 0;
                for ( Object arg : args ) {
                    if ( arg != null ) {
                        debugfMultiLine("        arg #" + count + ": [" + arg.getClass() + "] %s", arg, "                %s");
                    }
                    else {
                        debugfMultiLine("        arg #" + count + ": %s", arg, "                %s");
                    }
                    count++;
                }
                // produces fixes the Accept header and consumes the body encoding and
                // Content-Type; both are looked up on the method first and on the declaring
                // interface second.
                List<MimeType> produces = getProduces(method);
                debugf("    produces  : %s", produces);
                MimeType consumes = getConsumes(method);
                debugf("    consumes  : %s", consumes);

                if ( consumes.equals(MimeType.MULTIPART_FORM_DATA) ) {
                    // Multipart form data is not supported.
                    throw new UberRuntimeException("ServletProxyBuilder does not support %s at this time.  Ask Dana when he is going to add it.", consumes);
                }

                // The root @Path may sit on the interface or a supertype because
                // getAnnotationInTree is used, while the method must carry its own @Path.
                Path rootPath = ClassUtil.getAnnotationInTree(this.proxyBuilder.getInterfaceClass(), Path.class);
                ValidateUtils.notNull(rootPath, "The interface %s must have the @Path annotation", this.proxyBuilder.getInterfaceClass());
                debugf("    rootPath : %s", rootPath);
                // A method without @Path fails the check below; the catch then maps the failure
                // like any other.
                Path path = method.getAnnotation(Path.class);
                debugf("    path      : %s", path);
                ValidateUtils.notNull(path, "Method %s does not have a @Path annotation", method);
                // One invoke URL per base URL, each still holding {name} placeholders that
                // computeUrl fills in later.
                invokeUrls = buildUrls(urls, rootPath, path);
                ValidateUtils.notEmpty(invokeUrls, "The Invoke URLs are empty");
                debugf("    invokeUrls: %s", invokeUrls);
                // makeClient creates the client on this invoker's first call and returns the same
                // instance afterwards.
                UberHttpClient client = makeClient();
                debugf("    Client    : %s", client);

                Object result = null;
                // Verbs are tested in the order DELETE, GET, HEAD, POST, PATCH, PUT, so a method
                // carrying several verb annotations is sent as the first one found.
                if ( method.getAnnotation(DELETE.class) != null ) {
                    result = doDelete(client, invokeUrls, method, produces, consumes, args);
                }
                else if ( method.getAnnotation(GET.class) != null ) {
                    result = doGet(client, invokeUrls, method, produces, consumes, args);
                }
                else if ( method.getAnnotation(HEAD.class) != null ) {
                    result = doHead(client, invokeUrls, method, produces, consumes, args);
                }
                else if ( method.getAnnotation(POST.class) != null ) {
                    result = doPost(client, invokeUrls, method, produces, consumes, args);
                }
                else if ( method.getAnnotation(PATCH.class) != null ) {
                    result = doPatch(client, invokeUrls, method, produces, consumes, args);
                }
                else if ( method.getAnnotation(PUT.class) != null ) {
                    result = doPut(client, invokeUrls, method, produces, consumes, args);
                }
                else {
                    // A method with no verb annotation fails here; the catch below turns that into
                    // an error result or a ServletProxyException.
                    ValidateUtils.fail("We don't known how to process method %s", method);
                }
                debugf("    Back from the client call");
                // Null results come from 204 replies, void methods, and unmarshalling failures
                // that the listener accepted.
                if ( result == null ) {
                    debugf("    result   : null");
                    return result;
                }
                // The string form is computed only for the debug line, showing either the text or
                // its length.
                String resultString = result.toString();
                if ( logContent ) {
                    debugf("    result   : %s [%s]", resultString, result.getClass());
                }
                else {
                    debugf("    result   : %d bytes [%s]", resultString.length(), result.getClass());
                }

                //----------------------------------------------------------------------------
                // Is this an UberCallResult we are returning?
                //----------------------------------------------------------------------------

                if ( result instanceof UberCallResult ) {
                    // An UberCallResult built by processRequest or handleErrorCode reaches the
                    // caller only when the method is declared to return one.
                    if ( method.getReturnType().equals(UberCallResult.class) ) {
                        UberCallResult<?> ucr = (UberCallResult<?>) result;
                        debugf("        Payload: %s", ucr.getResult());
                        return result;
                    }
                    else {
                        debugf("    Got an UberCallResult but the caller isn't asking for one.  For now we'll turn it into an exception.");
                        UberCallResult<?> errorResult = (UberCallResult<?>) result;
                        // Thrown inside the try, so the catch sees a ServletProxyException
                        // carrying the result's error code; the return type is not UberCallResult
                        // in this branch, so the filter below rethrows it unchanged.
                        throw new ServletProxyException(errorResult.getErrorCode(), errorResult.getErrorMessage());
                    }
                }
                else {
                    return result;
                }
            }
            catch ( Throwable t ) {

                // For UberCallResult methods nothing is thrown: known cause chains map to their
                // codes in convertToCallResult, and anything else becomes a 500 error carrying the
                // exception message.
                if ( method.getReturnType() == UberCallResult.class ) {

                    UberCallResult<?> cr = convertToCallResult(t);
                    if ( cr != null ) {
                        return cr;
                    }
                    else {
                        debugf("Servlet Proxy caught an exception processing the request and we are returning it to the caller via an UberCallResult: %s", t.getMessage());
                        return UberCallResult.newError(HttpStatus.SC_INTERNAL_SERVER_ERROR, "%s", t.getMessage());
                    }

                }
                //----------------------------------------------------------------------------
                // Filter out situations where we know things are already in good shape.  These
                // are exceptions we have already processed.
                //----------------------------------------------------------------------------

                if ( t instanceof ServletProxyException ||
                     t instanceof ServletProxyHostUnreachableException ||
                     t instanceof UberDelegatorException ) {
                    // Rethrow the exception we originated
                    throw t;
                }

                // Marshalling failures keep their message in the wrapper; invokeUrls is still an
                // empty collection when the failure happened before buildUrls ran.
                if ( t instanceof XmlMarshallerException ) {
                    throw new ServletProxyException(t, "#1 Failed connecting/processing #1 [%s] - %s", invokeUrls, t.getMessage());
                }

                // Everything else is wrapped with the invoke URLs and httpCode 0.
                throw new ServletProxyException(t, "#1 Failed connecting/processing #2 [%s]", invokeUrls);
            }

        }

        @Override
        public String toString() {
            return "ServletProxyInvoker( #" + serialNumber + " )";
        }
        
        long getJsonUnmarshallErrors() {
        	return jsonUnmarshallErrors.get();
        }
        
        int getLogMaxCharacters() {
        	return logMaxCharacters;
        }
        
        long getXmlUnmarshallErrors() {
        	return xmlUnmarshallErrors.get();
        }

        boolean isEnableCookies() {
            return this.enableCookies;
        }

        void processHeaders(final UberHttpRequest request, final Method method, final Object[] args) {
            if ( args.length == 0 ) {
                return;
            }
            
            int paramCount = 0;
            for ( Parameter param : method.getParameters() ) {
                Object arg = args[paramCount];

                HeaderParam headerParam = param.getAnnotation(HeaderParam.class);
                if ( headerParam != null ) {
                    debugf("            We got a Header Param: %s = %s", headerParam, arg);
                    // The header name comes from the annotation value, e.g.
                    // @HeaderParam("X-Trace") with "abc" sets X-Trace: abc.
                    request.setHeader(headerParam.value(), arg.toString());
                }
                paramCount++;
            }
            
        }

        /**
         * Closes the client only if one was created; a close failure is logged rather than thrown.
         */
        void shutdown() {
            if ( this.proxy != null ) {
                try {
                    this.proxy.close();
                }
                catch ( IOException e ) {
                    LoggerFacade.errorf(e, "Failed to shutdown the proxy");
                }
            }
        }

        private String buildUrl(final URL url, final Path aRootPath, final Path path) {
            debugf("XXX buildUrl");
            debugf("    url      : " + url);
            debugf("    aRootPath: " + aRootPath);
            debugf("    path     : " + path);
            String rootPath = aRootPath.value();
            // A root path without a leading '/' fails validation, and that failure reaches the
            // caller through invoke's catch.
            ValidateUtils.isTrue(rootPath.startsWith("/"), "We expect root path [%s] to start with a '/'", rootPath);
            debugf("    rootPath : " + rootPath);
            
            String urlRoot;
            if ( this.stripUrl ) {
                // The stripped form depends on UrlUtil.stripSerlvetPath; the unstripped form is
                // the base URL text as given.
                urlRoot = UrlUtil.stripSerlvetPath(url, rootPath).toString();
            }
            else {
                urlRoot = url.toString();
            }
            debugf("    urlRoot  : " + urlRoot);
            // Dropping one trailing slash keeps the join from producing '//' when the root path
            // starts with '/'.
            if ( urlRoot.endsWith("/") ) {
                urlRoot = urlRoot.substring(0, urlRoot.length() - 1);
            }
            debugf("    urlRoot  : " + urlRoot);
            if ( rootPath.endsWith("/*") ) {
                rootPath = rootPath.substring(0, rootPath.length() - 2);
            }
            else if ( rootPath.endsWith("/") && path.value().startsWith("/") ) {
                rootPath = rootPath.substring(0, rootPath.length() - 1);
            }
            debugf("    rootPath : " + rootPath);
            
            if ( !urlRoot.endsWith(rootPath) ) {
                urlRoot = urlRoot + rootPath;
            }
            debugf("    urlRoot  : " + urlRoot);
            debugf("    path     : " + path);

            // The method path is appended as is, placeholders included.
            return urlRoot + path.value();
        }

        /**
         * Applies buildUrl to each base URL in order, keeping one result per base.
         */
        private UrlCollection buildUrls(final UrlCollection theUrls, final Path aRootPath, final Path path) {
            UrlCollection result = new UrlCollection();
            for ( URL url : theUrls.getUrls() ) {
                result.add(buildUrl(url, aRootPath, path));
            }
            return result;
        }

        /**
         * Returns the allowed methods of the @UberCrossOrigin annotation on the declaring interface.
         */
        private List<RequestMethod> computeAccessControlAllowMethods(final Method method) {

            // The annotation is read from the declaring interface, not from the method, unlike
            // isCrossOrigin; an interface without it gives an empty list.
            UberCrossOrigin annot = method.getDeclaringClass().getAnnotation(UberCrossOrigin.class);
            if ( annot == null ) {
                return new ArrayList<RequestMethod>();
            }
            debugf("        computeAccessControlAllowedMethods");
            debugf("            headers: %s", Arrays.asList(annot.allowedMethods()));
            return Arrays.asList(annot.allowedMethods());
        }
        
        /**
         * Returns the allowed headers of the @UberCrossOrigin annotation on the declaring interface.
         */
        private List<String> computeAccessControlRequestHeaders(final Method method) {
            
            // Same lookup as computeAccessControlAllowMethods; an interface without
            // @UberCrossOrigin gives a new empty list.
            UberCrossOrigin annot = method.getDeclaringClass().getAnnotation(UberCrossOrigin.class);
            if ( annot == null ) {
                return new ArrayList<String>();
            }
            debugf("        computeAccessControlRequestHeaders");
            debugf("            headers: %s", Arrays.asList(annot.allowedHeaders()));
            return Arrays.asList(annot.allowedHeaders());
        }
        
        /**
         * A non-empty X-ErrorMessage response header wins; otherwise the reason phrase, the status
         * text and the request's current URI are formatted into a generic message.
         */
        private String computeErrorMessage(final UberHttpRequest request, final UberHttpResponseInUberHttpClient response) {
            // Do we have an error message in the header?
            UberOptional<UberHeader> header = response.getHeader("X-ErrorMessage");
            if ( header.isPresent() && !header.get().getValue().isEmpty() ) {
                return header.get().getValue();
            }
            else {
                return TextUtil.format("API Call failed: %s [code=%s] [url=%s]", response.getReasonPhrase(), HttpUtil.toString(response.getStatusCode()), request.getCurrentURI());
            }
        }

        /**
         * The @Path might be placed on the containing class or on the method.  You may want to
         * send different parameters for different call invocations.
         * 
         * This method will discover all of the migrated parameters and append the proper elements onto
         * the query string.
         */
        private String computeUrl(final String theUrl, final Method method, final Object[] args) {

            // We have to put the query parameters one by one.  For each first one we supply a "?".  Then
            // the rest are appended with a "&".
            //
            // We can get multiple @QueryParam instances
            //
            // We also have to deal with the substitution vars in the @Path
            
            String newUrl = theUrl;
            debugf("        Compute URL");
            debugf("            url   : %s", theUrl);
            debugf("            method: %s", method);
            debugf("            args  :");
            int count = 0;
            for ( Object arg : args ) {
                debugfMultiLine("                arg #" + count + ": %s", arg, "                        %s");
                count++;
            }

            // With no arguments nothing can fill a placeholder, so any '{' left in the URL means
            // the @Path names a variable the method does not supply.
            if ( args.length == 0 ) {
                ValidateUtils.isFalse(theUrl.contains("{"), "Something is wrong with the URL: %s", theUrl);
                return newUrl;
            }
            
            // paramCount pairs each Parameter with its argument by position and must advance on
            // every branch; addingQueryParams decides between '?' for the first query pair and '&'
            // for every later one.
            int paramCount = 0;
            boolean addingQueryParams = false;
            for ( Parameter param : method.getParameters() ) {
                debugf("            Consider %s", param);
                HeaderParam headerParam = param.getAnnotation(HeaderParam.class);
                // Header parameters are applied to the request by processHeaders and add nothing
                // to the URL.
                if ( headerParam != null ) {
                    debugf("                    Skip this param");
                    paramCount++;
                    continue;
                }

                CookieParam cookieParam = param.getAnnotation(CookieParam.class);
                // This only checks that the cookie has a value, using @DefaultValue when the
                // argument is null; processCookies sets the cookie itself, and only GET, POST and
                // PATCH call it.
                if ( cookieParam != null ) {
                    DefaultValue defaultValue = param.getAnnotation(DefaultValue.class);
                    Object argValue = args[paramCount];
                    Object arg = argValue != null ? argValue : defaultValue != null ? defaultValue.value() : null;
                    paramCount++;
                    ValidateUtils.notNull(arg, "We can't set a null cookie");
                    continue;
                }
                
                PathParam pathParam = param.getAnnotation(PathParam.class);
                // Replaces every occurrence of {name} with the escaped string form of the
                // argument. Example: @Path /items/{id} with id = 42 gives /items/42. A name
                // missing from the URL or a null argument fails validation.
                if ( pathParam != null ) {
                    String pattern = "{" + pathParam.value() + "}";
                    ValidateUtils.isTrue(newUrl.contains(pattern), "There is a mismatch between the @Path of %s and the method parameter %s [%s]", method, param, pattern);
                    Object arg = args[paramCount];
                    paramCount++;
                    ValidateUtils.notNull(arg, "We can't send a null value in a URL");
                    String value = toString(arg);
                    newUrl = newUrl.replace(pattern, TextUtil.escapeUrl2(value));
                    debugf("                intermediate Url: %s", newUrl);
                    continue;
                }

                PathParamDate pathParamDate = param.getAnnotation(PathParamDate.class);
                // Like @PathParam but only for Calendar arguments: an empty format uses
                // DateUtil.formatXML, otherwise DateUtil.format with the given pattern. Any other
                // argument type fails validation.
                if ( pathParamDate != null ) {
                    String pattern = "{" + pathParamDate.name() + "}";
                    ValidateUtils.isTrue(newUrl.contains(pattern), "There is a mismatch between the @Path of %s and the method parameter %s [%s]", method, param, pattern);
                    Object arg = args[paramCount];
                    paramCount++;
                    ValidateUtils.notNull(arg, "We can't send a null value in a URL");
                    if ( !(arg instanceof Calendar) ) {
                        ValidateUtils.fail("You can't use @PathParamDate with anything but a Calendar parameter");
                    }
                    String value;
                    if ( pathParamDate.format().isEmpty() ) {
                        value = DateUtil.formatXML((Calendar) arg);
                    }
                    else {
                        value = DateUtil.format((Calendar) arg, pathParamDate.format());
                    }
                    newUrl = newUrl.replace(pattern, TextUtil.escapeUrl2(value));
                    debugf("                intermediate Url: %s", newUrl);
                    continue;
                }

                QueryParam queryParam = param.getAnnotation(QueryParam.class);
                // Lists are sent as one comma-joined value and other values go through
                // toString(Object). Example: ids = [1, 2, 3] becomes the single value '1,2,3'
                // before escaping. A null non-list argument or a null list element throws
                // NullPointerException.
                if ( queryParam != null ) {
                    debugf("            Query Param: %s", queryParam);
                    Object arg = args[paramCount];
                    paramCount++;
                    String paramValue;
                    
                    if ( arg instanceof List ) {
                        UberStringBuilder buffer = new UberStringBuilder();
                        for ( Object o : (List<?>) arg ) {
                            if ( !buffer.isEmpty() ) {
                                buffer.append(",");
                            }
                            buffer.append(o.toString());
                        }
                        paramValue = buffer.toString();
                    }
                    else {
                        paramValue = toString(arg);
                    }

                    DefaultValue defaultValue = param.getAnnotation(DefaultValue.class);
                    debugf("                Default Value: %s", defaultValue);

                    // A value equal to its @DefaultValue is left off the URL. Example:
                    // @DefaultValue("10") with limit = 10 adds no limit pair, while limit = 20
                    // adds limit=20.
                    if ( (defaultValue != null) && defaultValue.value().equals(paramValue) ) {
                        // Don't send this value.
                        debugf("                Don't send this arg, it matches the @DefaultValue");
                        continue;
                    }

                    // Only the first pair actually appended gets '?', so a skipped default does
                    // not leave a stray separator.
                    if ( !addingQueryParams ) {
                        addingQueryParams = true;
                        newUrl = newUrl + "?";
                    }
                    else {
                        newUrl = newUrl + "&";
                    }
                    newUrl = newUrl + queryParam.value() + "=" + TextUtil.escapeUrl2(paramValue);
                    debugf("                intermediate Url: %s", newUrl);
                    continue;
                }
                
                QueryOptionalParam optionalQueryParam = param.getAnnotation(QueryOptionalParam.class);
                // Unlike @QueryParam this pair is always added, and its separator is appended
                // before the value is computed. An empty string form falls back to the
                // annotation's defaultValue when that is non-empty. Example: name q with argument
                // "" and defaultValue "all" gives q=all; with defaultValue "" it gives q=.
                if ( optionalQueryParam != null ) {
                    if ( !addingQueryParams ) {
                        addingQueryParams = true;
                        newUrl = newUrl + "?";
                    }
                    else {
                        newUrl = newUrl + "&";
                    }
                    Object arg = args[paramCount];
                    paramCount++;
                    String paramValue;
                    
                    if ( arg instanceof List ) {
                        UberStringBuilder buffer = new UberStringBuilder();
                        for ( Object o : (List<?>) arg ) {
                            if ( !buffer.isEmpty() ) {
                                buffer.append(",");
                            }
                            buffer.append(o.toString());
                        }
                        paramValue = buffer.toString();
                    }
                    else {
                        String rawValue = toString(arg);
                        // The fallback applies only to non-list values; an empty list is sent as
                        // an empty value.
                        if ( rawValue.isEmpty() && !optionalQueryParam.defaultValue().isEmpty() ) {
                            paramValue = optionalQueryParam.defaultValue();
                        }
                        else {
                            paramValue = rawValue;
                        }
                    }
                    newUrl = newUrl + optionalQueryParam.name() + "=" + TextUtil.escapeUrl2(paramValue);
                    debugf("                intermediate Url: %s", newUrl);
                    continue;
                }

                FormParam formParam = param.getAnnotation(FormParam.class);
                // Form parameters and parameters without any of these annotations add nothing to
                // the URL; processArgs decides whether they become the body.
                if ( formParam != null ) {
                    debugf("                Skip this form param.");
                    // Form Params are processed elsewhere
                }
                else {
                    QueryOptionalParam queryOptionalParam = param.getAnnotation(QueryOptionalParam.class);
                    if ( queryOptionalParam != null ) {
                        debugf("                Skip this query optional param.");
                    }
                    else {
                        debugf("                This method parameter should be marked with an annotation, right?");
                    }
                }
                // The shared increment keeps positions aligned for the parameters that fall
                // through to here.
                paramCount++;
            }

            return newUrl;
        }

        /**
         * Runs computeUrl on each invoke URL with the same arguments and parses the result back
         * into a URL; an empty input or an empty output fails validation.
         */
        private UrlCollection computeUrls(final UrlCollection theUrls, final Method method, final Object[] args) {
            ValidateUtils.notEmpty(theUrls, "We were provided with an empty set of URLs");
            UrlCollection result = new UrlCollection();
            for ( URL url : theUrls.getUrls() ) {
                result.add(UrlUtil.newInstance(computeUrl(UrlUtil.toString(url), method, args)));
            }
            ValidateUtils.notEmpty(result, "We the empty set of URLs");
            return result;
        }

        /**
         * Used for DELETE, PATCH and POST requests, which get no Content-Type from configure.
         */
        private void configure(final UberHttpRequest request, final List<MimeType> produces) {
            configure(request, produces, null);
        }

        /**
         * We configure the request with things that need to be set the same way for every
         * request of a particular type.
         * 
         * @param request
         * @param produces
         */
        private void configure(final UberHttpRequest request, final List<MimeType> produces, final MimeType consumes) {
            debugf("        configure HTTP request");

            // Accept is the first builder accepts entry the method also produces. Example: accepts
            // [JSON] with produces [XML, JSON] gives Accept: application/json. With no match, or
            // an empty accepts list, the whole produces list is sent with ',' as separator.
            boolean found = false;
            for ( MimeType accept : this.proxyBuilder.getAccepts() ) {
                if ( produces.contains(accept) ) {
                    debugf("            Set HTTP header %s to '%s'", "Accept", accept.getMimeType());
                    request.setHeader("Accept", accept.getMimeType());
                    found = true;
                    break;
                }
            }
            if ( !found ) {
                UberStringBuilder buffer = new UberStringBuilder(produces, ",");
                debugf("            Set HTTP header %s to '%s'", "Accept", buffer);
                request.setHeader("Accept", buffer.toString());
            }

            // Content-Type is the media type plus the charset declaration; only GET, HEAD and PUT
            // requests reach here with consumes set.
            if ( consumes != null ) {
                request.setHeader("Content-Type", consumes.getMimeType() + "; " + this.charset.toCharSetDeclaration());
            }

            // Custom headers are set before User-Agent, Authorization and the X- headers, so those
            // later calls come last for the same name.
            if ( !customHeaders.isEmpty() ) {
                debugf("            Set Custom Headers");
                customHeaders.stream().forEach(header -> {
                    debugf("                o %s = %s", header.getName(), header.getValue());
                    request.setHeader(header.getName(), header.getValue());
                });
            }

            debugf("            Set HTTP header %s to '%s'", "User-Agent", this.userAgent);
            // toDisplayable gives the header text; the debug line above logs the RecordEditor
            // itself.
            request.setHeader("User-Agent", this.userAgent.toDisplayable());

            // A value already starting with 'Bearer' in any case is sent as is, anything else is
            // prefixed. Example: 'abc' becomes 'Bearer abc', while 'bearer abc' is left unchanged.
            if ( this.authorization != null && !this.authorization.isEmpty() ) {
                if ( this.authorization.toLowerCase().startsWith("Bearer".toLowerCase()) ) {
                    request.setHeader("Authorization", this.authorization);
                }
                else {
                    request.setHeader("Authorization", "Bearer " + this.authorization);
                }
                debugf("            Set HTTP header %s to '%s'", "Authorization", this.logAuthorization ? request.getFirstHeader("Authorization") : "********");
            }
            // Basic credentials need both a non-empty username and a non-empty password. The pair
            // 'user:pw' is BASE64 encoded, and since this call comes after the bearer one, it is
            // the last Authorization value written when both are configured.
            if ( this.username != null && !this.username.isEmpty() ) {
                if ( this.password != null && !this.password.isEmpty() ) {
                    String buffer = this.username + ":" + this.password;
                    String code = BASE64Util.encode(buffer);
                    request.setHeader("Authorization", "Basic " + code);
                    debugf("            Set HTTP header %s to '%s'", "Authorization", this.logAuthorization ? request.getFirstHeader("Authorization") : "********");
                }
            }

            // The editor value travels in its own header so the server side can record who made
            // the change.
            if ( this.editor != null ) {
                if ( isDebugEnabled() ) {
                    debugf("        %s#configure: %s", getClass().getSimpleName(), this.editor);
                }
                request.setHeader("X-RecordEditor", this.editor.getValue());
            }

            // Each flag adds its header only when true; false adds nothing.
            if ( this.httpRequestLogging ) {
                request.setHeader("X-Request-Logging", Boolean.toString(this.httpRequestLogging));
            }

            if ( this.httpResponseLogging ) {
                request.setHeader("X-Response-Logging", Boolean.toString(this.httpResponseLogging));
            }
            
            // origin must be non-null here; the Builder default is empty, which sends no Origin
            // header.
            if ( !origin.isEmpty() ) {
            	request.setHeader("Origin", this.origin);
            }

            // Retry flag, budget and delay are copied onto each request; how the request uses them
            // is up to UberHttpRequest.
            request.setHandleRetries(this.handleRetries);
            request.setRetryDuration(this.retryDuration);
            request.setRetryDelay(this.retryDelay);
        }
        private List<MimeType> convert(final String[] mimeTypes) {
            List<MimeType> result = CollectionUtil.newArrayList("result");
            for ( String mimeType : mimeTypes ) {
                result.add(MimeType.getInstance(mimeType));
            }
            return result;
        }

        /**
         * Maps the known exception chains to an error call result.  Returns null for chains we
         * don't recognize.
         * 
         * @param t
         * @return call result
         */
        private UberCallResult<?> convertToCallResult(final Throwable t) {
            // Each matcher lists the expected classes from the thrown exception down its cause
            // chain, and the message is read from the last link matched: a three-step chain reads
            // t.getCause().getCause(). Read timeouts map to 803, unknown hosts and one
            // UberRuntimeException chain to 805, refused connections to 800, missing responses to
            // 801, XML unmarshalling to 807, and cross-origin failures to their own HTTP code.
            if ( ExceptionUtil.matcher()
                .instanceOf(ServletProxyException.class)
                .instanceOf(UberHttpClientException.class)
                .instanceOf(SocketTimeoutException.class)
                .contains("Read timed out")
                .matches(t) ) {
                
                return UberCallResult.newError(803, "%s", t.getCause().getCause().getMessage());
                
            }
            else if ( ExceptionUtil.matcher()
                        .instanceOf(UberHttpClientException.class)
                        .instanceOf(UberHttpClientException.class)
                        .instanceOf(SocketTimeoutException.class)
                        .matches(t) ) {
                
                return UberCallResult.newError(803, "%s", t.getCause().getCause().getMessage());

            }
            else if ( ExceptionUtil.matcher()
                        .instanceOf(ServletProxyException.class)
                        .instanceOf(UberHttpClientException.class)
                        .instanceOf(UberHttpClientException.class)
                        .instanceOf(UnknownHostException.class)
                        .matches(t) ) {
                
                return UberCallResult.newError(805, "%s", t.getCause().getCause().getCause().getMessage());
                
            }
            else if ( ExceptionUtil.matcher()
                .instanceOf(UberHttpClientException.class)
                .instanceOf(UberHttpClientException.class)
                .instanceOf(UberHttpClientException.class)
                .instanceOf(UberRuntimeException.class)
                .matches(t) ) {
                
                // Four links deep, so three getCause calls reach the UberRuntimeException whose
                // message is used.
                return UberCallResult.newError(805, "%s", t.getCause().getCause().getCause().getMessage());
            } 
            else if ( ExceptionUtil.matcher()
                .instanceOf(UberHttpClientException.class)
                .instanceOf(UberHttpClientException.class)
                .instanceOf(UnknownHostException.class)
                .matches(t) ) {
                
                return UberCallResult.newError(805, "%s", t.getCause().getCause().getMessage());
                
            }
            else if ( ExceptionUtil.matcher()
                .instanceOf(ServletProxyException.class)
                .instanceOf(UberHttpClientException.class)
                .instanceOf(UberHttpClientException.class)
                .instanceOf(HttpHostConnectException.class)
                .matches(t) ) {
                
                return UberCallResult.newError(800, "%s", t.getCause().getCause().getCause().getMessage());
                
            }
            else if ( ExceptionUtil.matcher()
                .instanceOf(ServletProxyException.class)
                .instanceOf(UberHttpClientException.class)
                .instanceOf(HttpHostConnectException.class)
                .instanceOf(ConnectException.class)
                .contains("Connection refused")
                .matches(t) ) {
                
                return UberCallResult.newError(800, "%s", t.getCause().getCause().getCause().getMessage());
                
            }
            else if ( ExceptionUtil.matcher()
                .instanceOf(UberHttpClientException.class)
                .instanceOf(UberHttpClientException.class)
                .instanceOf(HttpHostConnectException.class)
                .instanceOf(ConnectException.class)
                .matches(t) ) {
                
                return UberCallResult.newError(800, "%s", t.getCause().getCause().getCause().getMessage());
                
            }
            else if ( ExceptionUtil.matcher()
                .instanceOf(UberHttpClientException.class)
                .instanceOf(UberHttpClientException.class)
                .instanceOf(NoHttpResponseException.class)
                .matches(t) ) {

                return UberCallResult.newError(801, "%s", t.getCause().getCause().getMessage());
            }
            else if ( ExceptionUtil.matcher()
                    .instanceOf(ServletProxyException.class)
                    .instanceOf(UberHttpClientException.class) 
                    .instanceOf(UberHttpClientException.class) 
                    .instanceOf(UberHttpClientException.class) 
                    .instanceOf(UberHttpClientException.class)
                    .instanceOf(UberHttpClientCrossOriginException.class)
                    .matches(t) ) {

                // Five getCause calls reach the sixth link, the cross-origin exception, whose HTTP
                // code becomes the result code.
                UberHttpClientCrossOriginException crossOriginException = (UberHttpClientCrossOriginException) t.getCause().getCause().getCause().getCause().getCause();
                return UberCallResult.newError(crossOriginException.getHttpCode(), "%s", crossOriginException.getMessage());
            }
            else if ( ExceptionUtil.matcher()
                    .instanceOf(XmlUnmarshallerException.class)
                    .matches(t) ) {
                
                // An XmlUnmarshallerException thrown directly, or wrapped once in a
                // ServletProxyException as in the next branch, maps to 807.
                return UberCallResult.newError(807, "%s", t.getMessage());
            }
            else if ( ExceptionUtil.matcher()
                    .instanceOf(ServletProxyException.class)
                    .instanceOf(XmlUnmarshallerException.class)
                    .matches(t) ) {
                
                return UberCallResult.newError(807, "%s", t.getCause().getMessage());
            }
            else {
                // Unrecognized chains are printed with every cause and give null, so invoke falls
                // back to a 500 result and processRequest throws a ServletProxyException.
                SystemUtil.println("--------------------------------------------------------------------");
                SystemUtil.println("We got an exception in %s we can handle better.  Please tell Dana.", getClass().getSimpleName());
                t.printStackTrace(System.out);
                SystemUtil.println("--------------------------------------------------------------------");
                Throwable current = t;
                SystemUtil.println("The Exception:");
                while ( current != null ) {
                    SystemUtil.printf("    o [%s] = [%s]%n", current.getClass(), current.getMessage());
                    current = current.getCause();
                }
                SystemUtil.println("--------------------------------------------------------------------");
                SystemUtil.eprintf("Proxy             : %s%n", this.proxy);
                return null;
            }

        }
        
        /**
         * Gets a pooled connection manager from UberPoolingHttpClientConnectionManagerFactory
         * under the interface's simple name, resolves the optional bind address, then builds an
         * UberHttpClient that shares that manager and uses this invoker's interceptors, retry
         * handler, keep-alive strategy and limits.
         */
        private UberHttpClient createClient() throws UberException {
            try {
                this.factoryResult = UberPoolingHttpClientConnectionManagerFactory.getInstance(null, null, this.proxyBuilder.getInterfaceClass().getSimpleName(), 
                                                                                               this.contentCompressionEnabled, this.redirectsEnabled, this.socketTimeout, 
                                                                                               this.maxConnectionsTotal, this.defaultConnectionsPerRoute, this.validateAfterInactivity);
                this.connectionManager = this.factoryResult.getConnectionManager();
            } catch (Exception ex) {
                // Factory failures are rethrown as UberException; makeClient has not stored a
                // client yet, so the next call tries again.
                throw new UberException(ex);
            }
            InetAddress bindNicCard = null;
            // A bind address must name a local network interface; its first InetAddress in
            // enumeration order becomes the client's local address. No matching interface, or an
            // interface with no addresses, fails.
            if ( !this.bindAddress.isEmpty() ) {
                NetworkInterface networkInterface = NetworkUtil.getNetworkInterface(this.bindAddress);
                if ( networkInterface == null ) {
                    throw UberException.newInstance("Unable to map bind address [%s] to a local NIC Card", this.bindAddress);
                }
                InetAddress inetAddress = null;
                Enumeration<InetAddress> e = networkInterface.getInetAddresses();
                while ( e.hasMoreElements() ) {
                    inetAddress = e.nextElement();
                    break;
                }
                ValidateUtils.notNull(inetAddress, "Unable to map bind address [%s] to a local NIC Card", this.bindAddress);
                bindNicCard = inetAddress;
            }

            //----------------------------------------------------------------------------
            // The UberHttpClient builder path is always taken.
            //----------------------------------------------------------------------------

            if ( SystemUtil.isAlwaysTrue("Let's see if this works.") ) {
                // connectionManagerShared(true) hands over the pooled manager without giving up
                // ownership of it, socketTimeout is rebuilt as an UberDuration in milliseconds,
                // and maxConnectionsPerRoute reuses defaultConnectionsPerRoute.
                UberHttpClient.Builder clientBuilder = UberHttpClient.builder()
                                .bindNicCard(bindNicCard)
                                .charSet(this.charset)
                                .connectionBackoffStrategy(null)
                                .connectionManager(this.connectionManager)
                                .connectionManagerShared(true)
                                .contentCompressionsEnabled(this.contentCompressionEnabled)
                                .cookieStore(this.cookieStore)
                                .cookieSpecProvider(this.cookieSpecProvider)
                                .editor(this.editor)
                                .enableCookies(this.enableCookies)
                                .defaultConnectionsPerRoute(this.defaultConnectionsPerRoute)
                                .disableAutomaticRetries(this.disableAutomaticRetries)
                                .dnsResolver(new UberSystemDefaultDnsResolver())
                                .httpRequestLogging(this.httpRequestLogging)
                                .httpResponseLogging(this.httpResponseLogging)
                                .keepAliveStrategy(new UberConnectionKeepAliveStrategy(this.keepAliveDuration))
                                .loggingClass(this.loggingClass)
                                .loggingComponent(this.loggingComponent)
                                .logContent(this.logContent)
                                .logContentToStdout(this.logContentToStdout)
                                .logMaxCharacters(this.logMaxCharacters)
                                .maxConnectionsTotal(this.maxConnectionsTotal)
                                .maxConnectionsPerRoute(this.defaultConnectionsPerRoute)
                                .prettyPrint(this.prettyPrint)
                                .redirectsEnabled(this.redirectsEnabled)
                                .requestInterceptor(new UberRequestInterceptor(this, this.logAuthorization, this.interceptor))
                                .responseInterceptor(new UberResponseInterceptor(this, this.logAuthorization, this.interceptor))
                                .retryHandler(new UberDefaultHttpRequestRetryHandler(this.retryCount, this.requestSentRetryEnabled))
                                .socketTimeout(UberDuration.newInstance(this.socketTimeout, TimeUnit.MILLISECONDS))
                                .userAgent(this.userAgent);
                return clientBuilder.build();
            }
            
            // On this path the same settings go into an UberHttpClientBuilder instead, whose main
            // stage is UberMainClientExec.
            HttpRequestExecutor requestExecutor = new UberHttpRequestExecutor();
            UberHttpClientBuilder builder = UberHttpClientBuilder.builder();
            builder.addInterceptorLast(new UberRequestInterceptor(this, this.logAuthorization, this.interceptor))
                   .addInterceptorLast(new UberResponseInterceptor(this, this.logAuthorization, this.interceptor))
                   .setMaxConnPerRoute(10)
                   .setConnectionManager(this.connectionManager)
                   .setConnectionManagerShared(true)
                   .setKeepAliveStrategy(new UberConnectionKeepAliveStrategy(this.keepAliveDuration))
                   .setRetryHandler(new UberDefaultHttpRequestRetryHandler(this.retryCount, this.requestSentRetryEnabled))
                   .setRequestExecutor(requestExecutor);

            if ( this.disableAutomaticRetries ) {
                builder.disableAutomaticRetries();
            }

            // A custom provider is registered under the library's default cookie spec name, so
            // requests that use the default spec pick it up.
            if ( this.cookieSpecProvider != null ) {
                RegistryBuilder<CookieSpecProvider> registryBuilder = RegistryBuilder.create();
                registryBuilder.register(CookieSpecs.DEFAULT, this.cookieSpecProvider);
                builder.setDefaultCookieSpecRegistry(registryBuilder.build());
            }

            if ( SystemUtil.isAlwaysFalse("For debug purposes.") ) {
		        SystemUtil.println("    requestSentRetryEnabled: " + requestSentRetryEnabled);
				SystemUtil.println("    connectionManager      : " + connectionManager);
				SystemUtil.println("    disableAutomaticRetries: " + disableAutomaticRetries);
		        SystemUtil.println("    socketTimeout          : " + socketTimeout);
            }
            
            RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
                                                                     .setContentCompressionEnabled(this.contentCompressionEnabled)
                                                                     .setLocalAddress(bindNicCard)
                                                                     .setRedirectsEnabled(this.redirectsEnabled)
                                                                     .setSocketTimeout(this.socketTimeout);
            // A proxy is configured only when useProxy is on and UberHttpClient reports both a
            // host and a non-zero port.
            if ( this.useProxy ) {
                if ( UberHttpClient.getProxyHost() != null && UberHttpClient.getProxyPort() != 0 ) {
                    requestConfigBuilder.setProxy(new HttpHost(UberHttpClient.getProxyHost(), UberHttpClient.getProxyPort()));
                }
            }
            
            builder.setDefaultRequestConfig(requestConfigBuilder.build());
            builder.setConnectionBackoffStrategy(null);
            builder.setDnsResolver(new UberSystemDefaultDnsResolver());
            builder.setUserAgent(this.userAgent.toDisplayable());
            
            return null;
        }

        /**
         * Cookie scoped to the host of the primary URL with path '/'; a null value would be sent
         * as the text '<null>', though processCookies skips null arguments.
         */
        private UberCookie createCookie(final URL url, final CookieParam param, final Object value) {
            return UberCookie.builder()
                             .domain(url.getHost())
                             .name(param.value())
                             .path("/")
                             .value(value != null ? value.toString() : "<null>")
                             .build();
        }

        private Object createThing(final Method method, final Class<?> returnType, final String content, final MimeType contentType, final UberHttpResponseInUberHttpClient response, final String originalContentType) throws Exception {
            Object thing;
            if ( logContent ) {
                debugfMultiLine("    content    : %s", content, "                 %s");
            }

            switch ( contentType.getMimeType() ) {
                case "application/xml":
                case "text/xml":
                    // @XmlTypeHint
                    if ( ClassUtil.isInstanceOf(returnType, Collection.class) || returnType == UberCallResult.class ) {
                        // A collection value return
                        XmlTypeHint typeHint = method.getAnnotation(XmlTypeHint.class);
                        // For XML, a Collection or UberCallResult return type is unmarshalled into
                        // the hint's value type; a missing hint or an Object or Void hint fails
                        // validation.
                        ValidateUtils.notNull(typeHint, "@XmlTypeHint is missing on method %s", method);
                        ValidateUtils.isFalse(typeHint.value() == Object.class, "We are about to unmarshall XML into the Object type.  This never works.  The @XmlTypeHint is wrong.");
                        ValidateUtils.isFalse(typeHint.value() == Void.class, "For method %s we are about to unmarshall XML into the Void type.  This never works.  The @XmlTypeHint is wrong.", method);
                        debugf("    typeHint   : %s", typeHint);
                        thing = unmarshallXml(typeHint.value(), content);
                    }
                    else {
                        // Any other return type is unmarshalled directly, and an XmlContent return
                        // type gets the raw XML wrapped.
                        thing = unmarshallXml(returnType, content);
                    }
                    break;
                case "application/json":
                    //----------------------------------------------------------------------------
                    // The JSON content is going to represent one of 3 different types.  It could 
                    // a collection, an UberCallResult and a single object.  We check if it is a 
                    // Collection, then Encapsulated with UberCallResult, then a single return value.
                    //----------------------------------------------------------------------------
                    if ( ClassUtil.isInstanceOf(returnType, Collection.class) ) {
                        // A JSON Collection return needs the hint's arrayType, for example
                        // Item[].class; the array is wrapped with Arrays.asList, so the resulting
                        // List has a fixed size.
                        XmlTypeHint typeHint = method.getAnnotation(XmlTypeHint.class);
                        ValidateUtils.notNull(typeHint, "@XmlTypeHint is missing on method %s", method);
                        debugf("    typeHint   : %s", typeHint);
                        ValidateUtils.isFalse(typeHint.value() == Void.class, "For method %s we are about to unmarshall JSON into the Void type.  This never works.  The @XmlTypeHint is wrong.", method);
                        ValidateUtils.isFalse(typeHint.arrayType().equals(Object[].class), "You have to supply the arrayType for method %s", method);
                        Object[] objects = (Object[]) unmarshallJson(typeHint.arrayType(), false, content);
                        thing = objects == null ? null : Arrays.asList(objects);
                        break;
                    }
                    else if ( returnType == UberCallResult.class ) {
                        //----------------------------------------------------------------------------
                        // UberCallResult<T>: a JSON array is unmarshalled with the @XmlTypeHint
                        // arrayType into a List, anything else into the @XmlTypeHint value.
                        //----------------------------------------------------------------------------
                        XmlTypeHint typeHint = method.getAnnotation(XmlTypeHint.class);
                        ValidateUtils.notNull(typeHint, "@XmlTypeHint is missing on method %s", method);
                        ValidateUtils.isFalse(typeHint.value() == Void.class, "For method %s we are about to unmarshall JSON into the Void type.  This never works.  The @XmlTypeHint is wrong.", method);
                        debugf("    typeHint   : %s", typeHint);
                        // A body starting with '[' is read as the hint's arrayType and turned into
                        // a List by unmarshallJson; anything else, an empty body included, is read
                        // as the hint's value type. Example: '[{...},{...}]' with arrayType
                        // Item[].class gives a List of two Items.
                        if ( !content.isEmpty() && content.startsWith("[") ) {
                            thing = unmarshallJson(typeHint.arrayType(), true, content);
                            break;
                        }
                        else {
                            thing = unmarshallJson(typeHint.value(), false, content);
                            break;
                        }
                    }
                    else {
                        thing = unmarshallJson(returnType, false, content);
                        break;
                    }
                // Calendar bodies are only returned as a raw String; any other return type fails
                // validation.
                case "text/calendar":
                    if ( returnType == String.class ) {
                        return content;
                    }
                    ValidateUtils.fail("We failed to map content type %s to %s [1]", contentType, returnType);
                    return null; // This will never actually happen.
                // HTML is returned as text or wrapped in XmlContent; for UberCallResult a hint
                // other than String also yields XmlContent, and any other return type fails
                // validation.
                case "text/html":
                    debugf("    returnType: %s", returnType);
                    if ( returnType == String.class ) {
                        return content;
                    }
                    if ( returnType == XmlContent.class ) {
                        return new XmlContent(content);
                    }
                    if ( returnType == UberCallResult.class ) {
                        XmlTypeHint typeHint = method.getAnnotation(XmlTypeHint.class);
                        ValidateUtils.notNull(typeHint, "@XmlTypeHint is missing on method %s", method);
                        debugf("    typeHint  : %s", typeHint);
    
                        if ( typeHint.value() == String.class ) {
                            thing = content;
                        }
                        else if ( typeHint.value() == XmlContent.class ) {
                            thing = new XmlContent(content);
                        }
                        else {
                            debugf("We failed to map content type %s to %s so we will return XmlContent", contentType, returnType);
                            thing = new XmlContent(content);
                        }
                    }
                    else {
                        ValidateUtils.fail("We failed to map content type %s to %s [2]", contentType, returnType);
                        return null; // This will never actually happen.
                    }
                    break;
                // Plain text is parsed for String, int, long and boolean returns. A body like
                // 'abc' for an int method throws NumberFormatException from Integer.valueOf, while
                // Boolean.valueOf gives false for anything but 'true' in any case.
                case "text/plain":
                    if ( returnType == String.class ) {
                        return content;
                    }
                    if ( returnType == int.class || returnType == Integer.class ) {
                        return Integer.valueOf(content);
                    }
                    if ( returnType == long.class || returnType == Long.class ) {
                        return Long.valueOf(content);
                    }
                    if ( returnType == boolean.class || returnType == Boolean.class ) {
                        return Boolean.valueOf(content);
                    }
                    // For UberCallResult the hint chooses the parse; a hint none of these cover
                    // yields a ContentTypeMismatch rather than an exception, which handleErrorCode
                    // reports as an error result.
                    if ( returnType == UberCallResult.class ) {
                        XmlTypeHint typeHint = method.getAnnotation(XmlTypeHint.class);
                        ValidateUtils.notNull(typeHint, "@XmlTypeHint is missing on method %s", method);
                        
                        if ( typeHint.value() == String.class ) {
                            return content;
                        }
                        if ( typeHint.value() == Boolean.class ) {
                            return Boolean.valueOf(content);
                        }
                        if ( typeHint.value() == Integer.class ) {
                            return Integer.valueOf(content);
                        }
                        if ( typeHint.value() == Long.class ) {
                            return Long.valueOf(content);
                        }
                        if ( typeHint.value() == Double.class ) {
                            return Double.valueOf(content);
                        }
                        if ( typeHint.value() == URL.class ) {
                            try {
                                return UrlUtil.newInstance(content);
                            }
                            catch ( Exception e ) {
                                ValidateUtils.fail("We could not convert [%s] to a URL", content);
                            }
                        }
                        errorf("Why did we get this unexpected content[1]: [%s]", content);
                        errorf("    Response: %s", response);
                        errorf("        Content Type [1]: %s", contentType);
                        errorf("        Content Type [2]: %s", response.getContentType());
                        errorf("    Server sent us %s content. For %s we do not know how to map to %s", contentType.getMimeType(), method, typeHint);
                        return new ContentTypeMismatch(response.getStatusCode(), contentType, contentType.getMimeType(), content);
                    }
                    errorf("Why did we get this unexpected content [2]: [%s]", content);
                    errorf("    Response: %s", response);
                    errorf("        Content Type [1]: %s", contentType);
                    errorf("        Content Type [2]: %s", response.getContentType());
                    errorf("    For %s we failed to map content type %s to %s [4]", method, contentType, returnType);
                    throw new UberHttpClientException("For %s we failed to map content type %s to %s [4]", method, contentType, returnType);
                // Only problem documents whose original content type has a json suffix are passed
                // on, as an OutOfBandSignal holding JsonContent; any other suffix fails
                // validation.
                case "application/problem":
                    //----------------------------------------------------------------------------
                    // We got a problem.
                    //----------------------------------------------------------------------------

                    if ( "json".equals(MimeType.getSuffix(originalContentType)) ) {
                        warnf("We got an application/problem response.");
                        return new OutOfBandSignal(MimeType.APPLICATION_JSON, new JsonContent(content));
                    }

                    ValidateUtils.fail("We failed to map content type %s to %s [5]", contentType, returnType);
                    return null; // This will never actually happen.
                default:
                    ValidateUtils.fail("We failed to map content type %s to %s [6]", contentType, returnType);
                    return null; // This will never actually happen.
            }

            return thing;
        }

        /**
         * Builds the DELETE with expanded URLs, checks that every argument is a URL, header or
         * cookie parameter, applies headers and executes. try-with-resources closes the request
         * afterwards, on failure too.
         */
        private Object doDelete(final UberHttpClient client, final UrlCollection theUrls, final Method method, final List<MimeType> produces, 
                                final MimeType consumes, final Object[] args) throws Exception {
            debugf("    DELETE");
            // Guards the positional pairing of parameters and arguments that every helper below
            // relies on.
            ValidateUtils.isTrue(method.getParameterCount() == args.length, "We have an argument mismatch");
            
            //----------------------------------------------------------------------------
            // Build the URL based on the method and args.
            //----------------------------------------------------------------------------
            
            UberHttpClient.UberHttpDelete request = newDelete(client, theUrls, produces, method, args);

            //----------------------------------------------------------------------------
            // Deal with all of the arguments
            //----------------------------------------------------------------------------
            
            try ( request ) {
                processArgs(method, args, consumes);

                processHeaders(request, method, args);

                return processRequest(method, client, request);
            }
        }

        private Object doGet(final UberHttpClient client, final UrlCollection theUrls, final Method method, 
                             final List<MimeType> produces, final MimeType consumes, final Object[] args) throws Exception {
            debugf("    GET");
            ValidateUtils.isTrue(method.getParameterCount() == args.length, "We have an argument mismatch");
            
            //----------------------------------------------------------------------------
            // Build the URL based on the method and args.
            //----------------------------------------------------------------------------
            
            UberHttpClient.UberHttpGet request = newGet(client, theUrls, produces, consumes, method, args);

            //----------------------------------------------------------------------------
            // Deal with all of the arguments
            //----------------------------------------------------------------------------
            
            try ( request ) {
                processArgs(method, args, consumes);

                processHeaders(request, method, args);
                
                processCookies(client, theUrls.getPrimary(), method, args);

                return processRequest(method, client, request);
            }
        }
        
        /**
         * Like doGet without cookies; HEAD replies normally carry no body, so noEntity usually
         * decides the result.
         */
        private Object doHead(final UberHttpClient client, final UrlCollection theUrls, final Method method, final List<MimeType> produces,
                              final MimeType consumes, final Object[] args) throws Exception {
            debugf("    HEAD");
            ValidateUtils.isTrue(method.getParameterCount() == args.length, "We have an argument mismatch");
            
            //----------------------------------------------------------------------------
            // Build the URL based on the method and args.
            //----------------------------------------------------------------------------
            
            UberHttpClient.UberHttpHead request = newHead(client, theUrls, produces, consumes, method, args);

            //----------------------------------------------------------------------------
            // Deal with all of the arguments
            //----------------------------------------------------------------------------
            
            try ( request ) {
                processArgs(method, args, consumes);

                processHeaders(request, method, args);

                return processRequest(method, client, request);
            }
        }

        /**
         * Sends the body or form fields through the request-taking processArgs. A
         * ServletProxyHostUnreachableException leads to one fresh attempt with a newly built
         * request. processRequest returns an error result instead of throwing for UberCallResult
         * methods, so the retry happens only for other return types.
         */
        private Object doPatch(final UberHttpClient client, final UrlCollection theUrls, final Method method, final List<MimeType> produces, 
                               final MimeType consumes, final Object[] args) throws Exception {
            debugf("    PATCH");
            ValidateUtils.isTrue(method.getParameterCount() == args.length, "We have an argument mismatch");
            
            //----------------------------------------------------------------------------
            // An unreachable host is retried once.
            //----------------------------------------------------------------------------

            int retriesLeft = 1;
            // retriesLeft starts at 1: the first unreachable failure drops it to 0 and loops, the
            // second rethrows, so at most two attempts are made.
            while ( retriesLeft >= 0 ) {
                try {
                    UberHttpClient.UberHttpPatch request = newPatch(client, theUrls, produces, method, args);
                    //----------------------------------------------------------------------------
                    // Deal with all of the arguments
                    //----------------------------------------------------------------------------

                    try ( request ) {
                        processArgs(method, args, request, consumes);

                        processHeaders(request, method, args);

                        processCookies(client, theUrls.getPrimary(), method, args);

                        return processRequest(method, client, request);
                    }
                }
                catch ( Exception e ) {
                    if ( e instanceof ServletProxyHostUnreachableException ) {
                        warnf("Do an auto retry.  Please tell Dana you saw this: %s", e);
                        if ( retriesLeft == 0 ) {
                            throw e;
                        }
                        // Continue on with a retry.
                        retriesLeft--;
                    }
                    else {
                        throw e;
                    }
                }
            }

            // You should have bailed down in the throw e in the exception block above.
            return UberException.newInstance("We should have never gotten here.");
        }

        /**
         * Same two-attempt retry as doPatch, with the retry logged at debug rather than warn
         * level.
         */
        private Object doPost(final UberHttpClient client, final UrlCollection theUrls, final Method method, final List<MimeType> produces, 
                              final MimeType consumes, final Object[] args) throws Exception {
            debugf("    POST");
            ValidateUtils.isTrue(method.getParameterCount() == args.length, "We have an argument mismatch");
            
            //----------------------------------------------------------------------------
            // An unreachable host is retried once.
            //----------------------------------------------------------------------------

            int retriesLeft = 1;
            // Cookies are set again on each attempt through setOrAddCookie, and the URLs are
            // recomputed from the same arguments.
            while ( retriesLeft >= 0 ) {
                try {
                    UberHttpClient.UberHttpPost request = newPost(client, theUrls, produces, method, args);
                    //----------------------------------------------------------------------------
                    // Deal with all of the arguments
                    //----------------------------------------------------------------------------

                    try ( request ) {
                        processArgs(method, args, request, consumes);

                        processHeaders(request, method, args);

                        processCookies(client, theUrls.getPrimary(), method, args);

                        return processRequest(method, client, request);
                    }
                }
                catch ( Exception e ) {
                    if ( e instanceof ServletProxyHostUnreachableException ) {
                        debugf("Do an auto retry: %s", e);
                        if ( retriesLeft == 0 ) {
                            throw e;
                        }
                        // Continue on with a retry.
                        retriesLeft--;
                    }
                    else {
                        throw e;
                    }
                }
            }

            // You should have bailed down in the throw e in the exception block above.
            return UberException.newInstance("We should have never gotten here.");
        }

        /**
         * No retry and no cookies; the body comes from the one parameter that processArgs treats
         * as the entity.
         */
        private Object doPut(final UberHttpClient client, final UrlCollection theUrls, final Method method, final List<MimeType> produces, 
                             final MimeType consumes, final Object[] args) throws Exception {
            debugf("    PUT");
            ValidateUtils.isTrue(method.getParameterCount() == args.length, "We have an argument mismatch");
            
            //----------------------------------------------------------------------------
            // Build the URL based on the method and args.
            //----------------------------------------------------------------------------
            
            UberHttpClient.UberHttpPut request = newPut(client, theUrls, produces, consumes, method, args);

            //----------------------------------------------------------------------------
            // Deal with all of the arguments
            //----------------------------------------------------------------------------
            
            try ( request ) {
                processArgs(method, args, request, consumes);

                processHeaders(request, method, args);

                return processRequest(method, client, request);
            }
        }

        /**
         * We are fairly tolerant.
         * 
         * <ul>
         * <li>We will return the first one we find. - Maybe this should be an error?
         * </ul>
         */
        private MimeType getConsumes(final Method method) {
            // Only the first listed type counts. The method annotation beats the interface
            // annotation, and no annotation at all gives MimeType.ALL. An empty @Consumes value
            // array throws ArrayIndexOutOfBoundsException.
            Consumes consumes = method.getAnnotation(Consumes.class);
            if ( consumes != null ) {
                return MimeType.getInstance(consumes.value()[0]);
            }

            consumes = ClassUtil.getAnnotation(method.getDeclaringClass(), Consumes.class);
            if ( consumes == null ) {
                return MimeType.ALL;
            }
            else {
                return MimeType.getInstance(consumes.value()[0]);
            }
        }

        /**
         * We are fairly tolerant.
         * 
         * <ul>
         * <li>The method annotation wins over the class annotation.
         * </ul>
         */
        private List<MimeType> getProduces(final Method method) {
            // Returns every listed type in order; with no annotation on method or interface, a
            // fixed-size list holding only MimeType.ALL.
            Produces produces = method.getAnnotation(Produces.class);
            if ( produces != null ) {
                return convert(produces.value());
            }
            
            produces = ClassUtil.getAnnotation(method.getDeclaringClass(), Produces.class);
            if ( produces == null ) {
                return Arrays.asList(MimeType.ALL);
            }
            else {
                return convert(produces.value());
            }
        }

        /**
         * Handles non-2xx replies. For UberCallResult methods with a body (content length other
         * than 0, so -1 for unknown counts) it tries to unmarshall the body so the error result
         * can carry it; failures there are logged and fall through. Otherwise it returns a plain
         * error result with the status, or throws ServletProxyRuntimeException, which
         * processRequest rewraps as a ServletProxyException with httpCode 0.
         */
        private Object handleErrorCode(final UberHttpRequest request, final UberHttpResponseInUberHttpClient response, final Method method, final Class<?> returnType) {

            if ( response.getContentLength() != 0 ) {
                if ( returnType == UberCallResult.class ) {

                    // Only 500 replies are logged in detail; other error codes are handled without
                    // warnings.
                    boolean logIt = response.getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR;
                    
                    if ( logIt ) {
                        warnf("        We got an error WITH a response.  Please tell Dana you saw this.");
                        warnf("            Request       : %s", request);
                        warnf("            Response      : %s", response);
                        warnf("            Status Code   : %s [%d]", HttpUtil.toString(response.getStatusCode()), response.getStatusCode());
                        warnf("            Method        : %s", method);
                        warnf("            Return Type   : %s", returnType);
                    }
                    
                    if ( logIt ) {
	                    XmlTypeHint hint = method.getAnnotation(XmlTypeHint.class);
	                    warnf("            XML Type Hint : %s", hint);
                    }
                    String content = "";
                    MimeType contentType = MimeType.UNKNOWN;

                    try {
                        content = response.getContentAsString();
                        if ( logIt ) {
	                        warnf("            Content Length: %d bytes", content.length());
                        }
                        contentType = response.getContentType();
                        if ( logIt ) {
	                        warnf("            Content Type  : %s", contentType);
	                        if ( !contentType.equals(MimeType.TEXT_HTML) ) {
	                            warnfMultiLine("            Content       : %s", content, "                          : %s");
	                        }
	                        else {
	                            warnf("        Content       : HTML content repressed.");
	                        }
                        }
                        // The user interceptor sees error bodies too, before unmarshalling.
                        intercept(request, response, content, contentType);
                        Object thing = createThing(method, returnType, content, contentType, response, response.getOriginalContentType());
                        if ( logIt ) {
	                        warnf("            Thing         : %s", thing);
                        }
                        // An OutOfBandSignal becomes a 400 error, a ContentTypeMismatch an error
                        // with its own status, and any other value an error that still carries the
                        // value along with the real status; the message comes from
                        // computeErrorMessage.
                        if ( thing != null ) {
                            String errorMessage = computeErrorMessage(request, response);
                            debugf("        Error Message : %s", errorMessage);
                            if ( thing instanceof OutOfBandSignal ) {
                                debugf("        We got an Out of Band Signal");
                                OutOfBandSignal oobs = (OutOfBandSignal) thing;
                                return UberCallResult.newError(HttpStatus.SC_BAD_REQUEST, oobs.getType(), oobs.getSignal(), "%s", errorMessage);
                            }
                            else if ( thing instanceof ContentTypeMismatch ) {
                                debugf("        We got a Content Type Mismatch");
                                ContentTypeMismatch ctm = (ContentTypeMismatch) thing;
                                return UberCallResult.newError(ctm.getHttpCode(), "Expected [%s], Received [%s], Content: %s", ctm.getExpectedContentType(), ctm.getContentType(), ctm.getContent());
                            }
                            else {
                                debugf("        Return Error With Result");
                                debugf("        Thing: %s", thing);
                                return UberCallResult.newErrorWithResult(thing, response.getStatusCode(), "%s", errorMessage);
                            }
                        }
                        else {
                            // A null value, for example after the listener accepted bad JSON,
                            // falls through to the plain error result below.
                            warnf("            We dropped this response.  No way to return it.");
                        }
                    }
                    catch ( Exception e ) {
                        // Any failure while reading or mapping the body is logged with every
                        // response header, and then the plain error path below runs.
                        XmlTypeHint typeHint = method.getAnnotation(XmlTypeHint.class);
                        errorf(new UberLocationException(), "We could not process HTTP response. Please tell Dana: %s", e.getMessage());
                        errorf("    Request       : %s", request);
                        errorf("    Response      : %s", response);
                        errorf("    Headers:");
                        response.getHeaders().forEach((header) -> { errorf("        %s = %s", header.getName(), header.getValue()); });
                        errorf("    Status Code   : %s [%d]", HttpUtil.toString(response.getStatusCode()), response.getStatusCode());
                        errorf("    Method        : %s", method);
                        errorf("    Type Hint     : %s", typeHint);
                        errorf("    Return Type   : %s", returnType);
                        errorf("    Content Type  : %s", contentType);
                        errorfMultiLine("    Content       : %s", content, "                  : %s");
                    }
                }
            }
            // Reached when there is no body, the return type is not UberCallResult, or mapping
            // produced nothing. Example: a 404 on a method returning Item throws here, while the
            // same 404 on an UberCallResult method returns an error with code 404.
            String errorMessage = computeErrorMessage(request, response);

            if ( returnType == UberCallResult.class ) {
                return UberCallResult.newError(response.getStatusCode(), "%s", errorMessage);
            }

            throw new ServletProxyRuntimeException("%s", errorMessage);
        }

        /**
         * A null interceptor makes this a no-op.
         */
        private void intercept(final UberHttpRequest request, final UberHttpResponseInUberHttpClient response, final String content, final MimeType contentType) {
            if ( this.interceptor != null ) {
                this.interceptor.intercept(request, response, content, contentType);
            }
        }

        /**
         * Is it a cross origin request?
         */
        private boolean isCrossOrigin(final Method method) {
            // Reads the method's own annotation, while the allowed methods and headers come from
            // the interface's annotation.
            UberCrossOrigin annot = method.getAnnotation(UberCrossOrigin.class);
            return annot != null;
        }
        
        /**
         * Creates the client on first use and reuses it afterwards.
         */
        private synchronized UberHttpClient makeClient() throws UberException {
            // Synchronized, so concurrent first calls create a single client; a failed creation
            // leaves proxy null and the next call tries again.
            if ( this.proxy != null ) {
                return this.proxy;
            }

            this.proxy = createClient();

            return this.proxy;
        }

        /**
         * Expands the URLs with the arguments, builds the request with the CORS settings and
         * origin, then configure adds the standard headers; DELETE, PATCH and POST use the
         * configure overload that sets no Content-Type.
         */
        private UberHttpDelete newDelete(final UberHttpClient client, final UrlCollection theUrls, final List<MimeType> produces, final Method method, final Object[] args) {
            UrlCollection newUrls = computeUrls(theUrls, method, args);
            debugf("        newUrls: %s", newUrls);

            UberHttpClient.UberHttpDelete request = client.newDelete2(newUrls)
                                                          .accessControlAllowMethods(computeAccessControlAllowMethods(method))
                                                          .accessControlRequestHeaders(computeAccessControlRequestHeaders(method))
                                                          .crossOrigin(isCrossOrigin(method))
                                                          .origin(this.origin)
                                                          .build();
            configure(request, produces);

            return request;
        }

        /**
         * Same as newDelete, but consumes is passed so configure sets Content-Type.
         */
        private UberHttpGet newGet(final UberHttpClient client, final UrlCollection theUrls, final List<MimeType> produces, final MimeType consumes, final Method method, final Object[] args) {
            UrlCollection newUrls = computeUrls(theUrls, method, args);
            debugf("        newUrls: %s", newUrls);

            UberHttpClient.UberHttpGet request = client.newGet2(newUrls)
                                                       .accessControlAllowMethods(computeAccessControlAllowMethods(method))
                                                       .accessControlRequestHeaders(computeAccessControlRequestHeaders(method))
                                                       .crossOrigin(isCrossOrigin(method))
                                                       .origin(this.origin)
                                                       .build();
            configure(request, produces, consumes);

            return request;
        }

        /**
         * Same as newGet for HEAD.
         */
        private UberHttpHead newHead(final UberHttpClient client, final UrlCollection theUrls, final List<MimeType> produces, final MimeType consumes, final Method method, final Object[] args) {
            UrlCollection newUrls = computeUrls(theUrls, method, args);
            debugf("        newUrls: %s", newUrls);

            UberHttpClient.UberHttpHead request = client.newHead2(newUrls)
                                                        .accessControlAllowMethods(computeAccessControlAllowMethods(method))
                                                        .accessControlRequestHeaders(computeAccessControlRequestHeaders(method))
                                                        .crossOrigin(isCrossOrigin(method))
                                                        .origin(this.origin)
                                                        .build();
            configure(request, produces, consumes);

            return request;
        }

        /**
         * Same as newDelete for PATCH; the body is attached later by processArgs.
         */
        private UberHttpPatch newPatch(final UberHttpClient client, final UrlCollection theUrls, final List<MimeType> produces, final Method method, final Object[] args) {
            UrlCollection newUrls = computeUrls(theUrls, method, args);
            debugf("        newUrls: %s", newUrls);

            UberHttpClient.UberHttpPatch request = client.newPatch(newUrls)
                                                         .accessControlAllowMethods(computeAccessControlAllowMethods(method))
                                                         .accessControlRequestHeaders(computeAccessControlRequestHeaders(method))
                                                         .crossOrigin(isCrossOrigin(method))
                                                         .origin(this.origin)
                                                         .build();
            configure(request, produces);

            return request;
        }

        /**
         * Same as newDelete for POST; the body or form fields are attached later by processArgs.
         */
        private UberHttpPost newPost(final UberHttpClient client, final UrlCollection theUrls, final List<MimeType> produces, final Method method, final Object[] args) {
            UrlCollection newUrls = computeUrls(theUrls, method, args);
            debugf("        newUrls: %s", newUrls);

            UberHttpClient.UberHttpPost request = client.newPost2(newUrls)
                                                        .accessControlAllowMethods(computeAccessControlAllowMethods(method))
                                                        .accessControlRequestHeaders(computeAccessControlRequestHeaders(method))
                                                        .crossOrigin(isCrossOrigin(method))
                                                        .origin(this.origin)
                                                        .build();
            configure(request, produces);

            return request;
        }

        /**
         * Same as newGet for PUT, so a PUT carries a Content-Type from configure as well as its
         * body.
         */
        private UberHttpPut newPut(final UberHttpClient client, final UrlCollection theUrls, final List<MimeType> produces, final MimeType consumes, final Method method, final Object[] args) {
            UrlCollection newUrls = computeUrls(theUrls, method, args);
            debugf("        newUrls: %s", newUrls);

            UberHttpClient.UberHttpPut request = client.newPut2(newUrls)
                                                       .accessControlAllowMethods(computeAccessControlAllowMethods(method))
                                                       .accessControlRequestHeaders(computeAccessControlRequestHeaders(method))
                                                       .crossOrigin(isCrossOrigin(method))
                                                       .origin(this.origin)
                                                       .build();

            configure(request, produces, consumes);

            return request;
        }

        /**
         * Returns true when the response carries no usable entity.
         */
        private boolean noEntity(final UberHttpRequest request, final UberHttpResponseInUberHttpClient response) {
            // True for a missing entity, a declared length of 0, or an unknown length (-1) with no
            // content type. Example: a chunked JSON body has length -1 but a content type, so it
            // counts as an entity.
            if ( response.getEntity() == null ) {
                return true;
            }

            if ( response.getContentLength() == 0L ) {
                // Work with 200 OK sent back with no content.
                if ( response.getContentType() != null && !response.getContentType().equals(MimeType.UNKNOWN) && !response.getContentType().equals(MimeType.TEXT_PLAIN) ) {
                    // A zero-length body with a content type other than unknown or text/plain is
                    // still treated as empty, only logged.
                    warnf("Tell Dana about the content-type of %s when content-length is 0.", response.getContentType());
                    warnf("    Request : %s", request);
                    warnf("        Current URI : %s", request.getCurrentURI());
                    warnf("        Method      : %s", request.getMethod());
                    warnf("    Response: %s", response);
                    warnf("        URI         : %s", response.getURI());
                    warnf("        Content Type: %s", response.getContentType());
                    warnf("        Content Type: %s", response.getOriginalContentType());
                    warnf("        Status Code : %d", response.getStatusCode());
                }
                return true;
            }

            // -1 is the length reported when the size is unknown, for example with chunked
            // transfer.
            if ( response.getContentLength() == -1L && response.getContentType() == null ) {
                return true;
            }

            return false;
        }
        private void processArgs(final Method method, final Object[] args, final MimeType consumes) throws Exception {
            if ( args.length == 0 ) {
                return;
            }
            
            if ( consumes.equals(MimeType.MULTIPART_FORM_DATA) ) {
                // Multipart form data is not supported.
                throw new UberRuntimeException("ServletProxyBuilder does not support %s at this time.  Ask Dana when he is going to add it.", consumes);
            }

            for ( Parameter param : method.getParameters() ) {
                debugf("        parameter: %s", param);

                // Any one of these six annotations is enough for a parameter to pass.
                if ( param.getAnnotation(QueryParam.class) == null &&
                     param.getAnnotation(PathParam.class) == null &&
                     param.getAnnotation(QueryOptionalParam.class) == null &&
                     param.getAnnotation(PathParamDate.class) == null &&
                     param.getAnnotation(CookieParam.class) == null &&
                     param.getAnnotation(HeaderParam.class) == null) {
                    throw new UberRuntimeException("@GET method cannot send a non query, no path parameter");
                }
                debugf("            ignore");
            }
        }

        private void processArgs(final Method method, final Object[] args, final UberHttpPatch request, final MimeType consumes) throws Exception {
            
            // Form fields are matched to arguments by position, as elsewhere; non-form parameters
            // are ignored in this branch.
            if ( consumes.equals(MimeType.APPLICATION_X_WWW_FORM_URL_ENCODED) ) {
                int argCount = 0;
                for ( Parameter param : method.getParameters() ) {
                    FormParam annot = param.getAnnotation(FormParam.class);
                    if ( annot != null ) {
                        Object arg = args[argCount];
                        request.add(annot.value(), arg.toString());
                    }
                    argCount++;
                }
                return;
            }

            // entitySet allows one body only; a second candidate fails validation with "two
            // entities".
            int argCount = 0;
            boolean entitySet = false;
            for ( Parameter param : method.getParameters() ) {
                Object arg = args[argCount];
                argCount++;
                debugf("        parameter: %s", param);

                if ( param.getAnnotation(QueryParam.class) == null &&
                     param.getAnnotation(PathParam.class) == null &&
                     param.getAnnotation(QueryOptionalParam.class) == null &&
                     param.getAnnotation(PathParamDate.class) == null &&
                     param.getAnnotation(CookieParam.class) == null &&
                     param.getAnnotation(HeaderParam.class) == null ) {
                    debugf("            set %s as entity [1]", arg);
                    // The check runs before setContent, so the first body stays and the call fails
                    // before anything is sent.
                    ValidateUtils.isFalse(entitySet, "Somehow we have two entities [2]");
                    request.setContent(arg, consumes);
                    entitySet = true;
                    continue;
                }
                debugf("            ignore");
            }
        }

        /**
         * Same rules as the PATCH overload, applied to a POST request.
         */
        private void processArgs(final Method method, final Object[] args, final UberHttpPost request, final MimeType consumes) throws Exception {
            if ( consumes.equals(MimeType.APPLICATION_X_WWW_FORM_URL_ENCODED) ) {
                int argCount = 0;
                for ( Parameter param : method.getParameters() ) {
                    FormParam annot = param.getAnnotation(FormParam.class);
                    if ( annot != null ) {
                        Object arg = args[argCount];
                        request.add(annot.value(), arg.toString());
                    }
                    argCount++;
                }
                return;
            }

            int argCount = 0;
            boolean entitySet = false;
            for ( Parameter param : method.getParameters() ) {
                Object arg = args[argCount];
                argCount++;
                debugf("        parameter: %s", param);

                if ( param.getAnnotation(QueryParam.class) == null &&
                     param.getAnnotation(PathParam.class) == null &&
                     param.getAnnotation(QueryOptionalParam.class) == null &&
                     param.getAnnotation(PathParamDate.class) == null &&
                     param.getAnnotation(CookieParam.class) == null &&
                     param.getAnnotation(HeaderParam.class) == null ) {
                    debugf("            set %s as entity [1]", arg);
                    ValidateUtils.isFalse(entitySet, "Somehow we have two entities [2]");
                    request.setContent(arg, consumes);
                    entitySet = true;
                    continue;
                }
                debugf("            ignore");
            }
        }

        private void processArgs(final Method method, final Object[] args, final UberHttpPut request, final MimeType consumes) throws Exception {
            int argCount = 0;
            boolean entitySet = false;
            for ( Parameter param : method.getParameters() ) {
                Object arg = args[argCount];
                argCount++;
                debugf("        parameter: %s", param);

                if ( param.getAnnotation(QueryParam.class) == null
                  && param.getAnnotation(PathParam.class) == null
                  && param.getAnnotation(QueryOptionalParam.class) == null
                  && param.getAnnotation(PathParamDate.class) == null
                  && param.getAnnotation(CookieParam.class) == null
                  && param.getAnnotation(HeaderParam.class) == null) {
                    debugf("            set %s as entity [2]", arg);
                    ValidateUtils.isFalse(entitySet, "Somehow we have two entities in [3]");
                    request.setContent(arg, consumes);
                    entitySet = true;
                    continue;
                }
                debugf("            ignore");
            }
        }

        private void processCookies(final UberHttpClient client, final URL url, final Method method, final Object[] args) {
            if ( args.length == 0 ) {
                return;
            }
            
            int paramCount = 0;
            for ( Parameter param : method.getParameters() ) {
                if ( param.getAnnotation(CookieParam.class) != null ) {
                    CookieParam cookieParam = param.getAnnotation(CookieParam.class);
                    // Null arguments are skipped here; computeUrl has already rejected a null
                    // without a @DefaultValue.
                    if ( args[paramCount] != null ) {
                        client.setOrAddCookie(createCookie(url, cookieParam, args[paramCount]));
                    }
                }
                paramCount++;
            }
        }
        /**
         * Executes the request and maps the reply: connection failures become
         * ServletProxyHostUnreachableException, or an error result for UberCallResult methods;
         * non-2xx goes to handleErrorCode; 204 and void methods yield no value; otherwise
         * createThing unmarshalls the body, which is wrapped in UberCallResult when the method
         * returns one. The response is closed in finally however the method ends.
         */
        private Object processRequest(final Method method, final UberHttpClient client, final UberHttpRequest request) throws Exception {
            debugf("    request    : %s", request);
            Class<?> returnType = method.getReturnType();
            
            if ( SystemUtil.isAlwaysFalse("This is good for debugging") ) {
                SystemUtil.println("XXX processRequest");
                SystemUtil.println("    method       : " + method);
                SystemUtil.println("    client       : " + client);
                SystemUtil.println("    factoryResult: " + this.factoryResult);
                SystemUtil.println("    factoryResult: " + this.factoryResult.getHttpClientContext());
                SystemUtil.println("    request      : " + request);
                SystemUtil.println("    returnType   : " + returnType);
            }

            UberHttpResponseInUberHttpClient response = null;
            // The inner try classifies failures of execute alone; the outer catch translates
            // everything else thrown while reading and mapping the reply.
            try {
                try {
                    response = request.execute();        
                }
                catch ( Exception e ) {
                    // A refused connection or a connect timeout counts as unreachable.
                    if ( ExceptionUtil.matcher().instanceOf(HttpHostConnectException.class).instanceOf(ConnectException.class).matches(e) ||
                         ExceptionUtil.matcher().instanceOf(ConnectTimeoutException.class).matches(e)) {
                        ServletProxyHostUnreachableException exception = new ServletProxyHostUnreachableException(e, "Unable to reach %s", request.getCurrentURI());
                        if ( returnType == UberCallResult.class ) {
                            debugf("    The host is unreachable: %s.  Returning a runtime exception.", request.getCurrentURI());
                            return UberCallResult.newError(exception);
                        }
                        debugf("    The host is unreachable: %s.  Throwing a runtime exception.", request.getCurrentURI());
                        throw exception;
                    }
                    else if ( ExceptionUtil.matcher().instanceOf(SocketTimeoutException.class).matches(e) ) {
                        // A SocketTimeoutException, read timeouts included, is also reported as
                        // unreachable, which makes doPost and doPatch repeat the whole request.
                        ServletProxyHostUnreachableException exception = new ServletProxyHostUnreachableException(e, "Timed out trying to reach %s", request.getCurrentURI());
                        if ( returnType == UberCallResult.class ) {
                            debugf("    Timed out trying to reach: %s.  Returning a runtime exception.", request.getCurrentURI());
                            return UberCallResult.newError(exception);
                        }
                        debugf("    Timed out trying to reach: %s.  Throwing a runtime exception.", request.getCurrentURI());
                        throw exception;
                    }
                    else if ( ExceptionUtil.matcher().instanceOf(NoHttpResponseException.class).matches(e) ||
                    		 ExceptionUtil.matcher().instanceOf(UberDelegatorException.class).instanceOf(ConnectException.class).matches(e) ||
                    		 ExceptionUtil.matcher().instanceOf(UberDelegatorException.class).instanceOf(ClassUtil.ClassUtilException.class).instanceOf(InvocationTargetException.class).instanceOf(ConnectException.class)
                    		 .matches(e) ) {
                        // A missing response and connection failures wrapped by reflective
                        // delegation are treated as unreachable too.
                        ServletProxyHostUnreachableException exception = new ServletProxyHostUnreachableException(e, "Unable to reach %s", request.getCurrentURI());
                        if ( returnType == UberCallResult.class ) {
                            debugf("    The host is unreachable: %s.  Returning a runtime exception.", request.getCurrentURI());
                            return UberCallResult.newError(exception);
                        }
                        debugf("    The host is unreachable: %s.  Throwing a runtime exception.", request.getCurrentURI());
                        throw exception;
                    }
                    else {
                        // Anything else goes to the outer catch for translation.
                        throw e;
                    }
                }

                debugf("    response   : %s", response);
                debugf("    returnType : %s", returnType);

                XmlTypeHint typeHint = method.getAnnotation(XmlTypeHint.class);
                debugf("    typeHint   : %s", typeHint);

                // Any status outside 200..299 is handled as an error, including 1xx and 3xx
                // replies that get this far.
                if ( response.getStatusCode() < 200 || response.getStatusCode() >= 300 ) {

                    return handleErrorCode(request, response, method, returnType);
                }
                else {
                    //----------------------------------------------------------------------------
                    // Some APIs just don't return anything.
                    //----------------------------------------------------------------------------
                    
                    if ( response.getStatusCode() == HttpStatus.SC_NO_CONTENT ) {
                        // 204 gives an empty UberCallResult or null before the return type or
                        // entity are examined.
                        if ( returnType == UberCallResult.class ) {
                            return UberCallResult.newVoidInstance("No content");
                        }
                        return null;
                    }

                    // Void methods ignore any body the server sent.
                    if ( returnType == Void.class || returnType == void.class ) {
                        return null;
                    }

                    //----------------------------------------------------------------------------
                    // Process the response
                    //----------------------------------------------------------------------------

                    debugf("        content length: %d bytes", response.getContentLength());

                    // An empty body is accepted only where the caller can take it, as the checks
                    // below show.
                    if ( noEntity(request, response) ) {

                        //----------------------------------------------------------------------------
                        // It seems natural to try to process the "does an entity exist" earlier in 
                        // this method.  However, we have to make sure the caller is expecting back 
                        // no entity.  Tread lightly here.
                        //----------------------------------------------------------------------------

                        XmlTypeHint emptyTypeHint = method.getAnnotation(XmlTypeHint.class);
                        // An UberCallResult method with no body must carry @XmlTypeHint; unless
                        // emptyIsAcceptable is set, its value must be Void or void, and both
                        // accepted cases give an empty result.
                        if ( returnType == UberCallResult.class ) {
                            debugf("        The other side sent us nothing.  What should we do?");
                            ValidateUtils.notNull(emptyTypeHint, "@XmlTypeHint is missing on method %s", method);
                            if ( emptyTypeHint.emptyIsAcceptable() ) {
                                return UberCallResult.newInstance();
                            }
                            ValidateUtils.isTrue(emptyTypeHint.value() == Void.class || emptyTypeHint.value() == void.class, "Method %s must have the annotation @XmlTypeHint(Void).", method);
                            return UberCallResult.newInstance();
                        }
                        // A String method without a hint gets ""; a String method with a hint
                        // falls through to the failure below.
                        if ( returnType == String.class && emptyTypeHint == null ) {
                            // UberCallResult is not involved here.  It's a plain string.  The other side didn't
                            // send us anything so we supply an empty string.
                            return "";
                        }

                        if ( NetworkUtil.isMartyBoxActual() ) {
                            SystemUtil.println("We don't support missing HTTP entity for return type %s", returnType);
                            SystemUtil.println("     Return Type: %s", returnType);
                            SystemUtil.println("     Type Hint  : %s", emptyTypeHint);
                        }

                        // Every other return type fails here when no body came back.
                        ValidateUtils.fail("We don't support missing HTTP entity for return type %s", returnType);
                    }

                    ValidateUtils.notNull(response.getEntity());
                    // A body without a Content-Type header fails here, before the text is read.
                    ValidateUtils.notNull(response.getContentType(), "We expect the other side to send us a Content-Type header");
                    String content = response.getContentAsString();
                    debugf("        content length: %d bytes", content.length());

                    MimeType contentType = response.getContentType();
                    debugf("    contentType: %s", contentType);

                    // The user interceptor sees the raw text and type before unmarshalling.
                    intercept(request, response, content, contentType);

                    Object thing = createThing(method, returnType, content, contentType, response, response.getOriginalContentType());

                    // Null, for example after the listener accepted bad JSON or XML, is returned
                    // as is, even for UberCallResult methods.
                    if ( thing == null ) {
                        return thing;
                    }

                    Object result;
                    // An OutOfBandSignal on a 2xx reply becomes a 400 error result; anything else
                    // is wrapped as a successful result.
                    if ( returnType == UberCallResult.class ) {
                        if ( thing instanceof OutOfBandSignal ) {
                            debugf("    We got an Out of Band Signal");
                            OutOfBandSignal oobs = (OutOfBandSignal) thing;
                            result = UberCallResult.newError(HttpStatus.SC_BAD_REQUEST, oobs.getType(), oobs.getSignal(), "Out of band signal.");
                        }
                        else {
                            result = UberCallResult.newInstance(thing);
                        }
                    }
                    else {
                        result = thing;
                    }

                    return result;
                }
            }
            catch ( Throwable t ) {
                //----------------------------------------------------------------------------
                // Filter out situations where we know things are already in good shape.  These
                // are exceptions we have already processed.
                //----------------------------------------------------------------------------

                if ( t instanceof ServletProxyException ||
                     t instanceof ServletProxyHostUnreachableException ||
                     t instanceof UberDelegatorException ) {
                    // Rethrow the exception we originated
                    throw t;
                }

                //----------------------------------------------------------------------------
                // Exceptions we have to process
                //----------------------------------------------------------------------------

                if ( t instanceof XmlMarshallerException ) {
                    // Marshalling failures are wrapped with the request URI; the filter above
                    // passes exceptions already produced here through unchanged.
                    throw new ServletProxyException(t, "Failed connecting/processing/marshalling [%s] - %s", request.getCurrentURI(), t.getMessage());
                }
                
                // Each matcher below recognises one known cause chain by class and message start
                // and rewraps it with a clearer message.
                if ( ExceptionUtil.matcher().instanceOf(UberHttpClientException.class).startsWith("We were unable to attach the POST content, content type =").matches(t) ) {
                    throw new ServletProxyException(t, "Got a disconnect on the Produces/Consumes axis: %s", t.getMessage());
                }
                
                // Pool exhaustion is reported separately, since it depends on maxConnectionsTotal
                // and defaultConnectionsPerRoute rather than on the server.
                if ( ExceptionUtil.matcher().instanceOf(UberHttpClientException.class).instanceOf(ConnectionPoolTimeoutException.class).startsWith("Timeout waiting for connection from pool").matches(t) ) {
                    throw new ServletProxyException(t, "We timed out waiting for a connection from the pool: %s", t.getMessage());
                }

                // handleErrorCode's exception arrives here; the new ServletProxyException keeps
                // its message and has httpCode 0.
                if ( ExceptionUtil.matcher().instanceOf(ServletProxyRuntimeException.class).matches(t) ) {
                    // This generally means the proxy has thrown an exception at us
                    throw new ServletProxyException(t, "Proxy has thrown an exception: %s", t.getMessage());
                }
                
                if ( ExceptionUtil.matcher().instanceOf(UberHttpClientException.class)
                        .instanceOf(UberHttpClientException.class)
                        .instanceOf(UberHttpClientException.class)
                        .instanceOf(UberHttpClientException.class)
                        .instanceOf(UberHttpClientCrossOriginException.class)
                        .matches(t) ) {

                    // Four getCause calls reach the fifth link, whose HTTP code the new exception
                    // carries.
                    UberHttpClientCrossOriginException crossOriginException = (UberHttpClientCrossOriginException) t.getCause().getCause().getCause().getCause();
                    throw new ServletProxyException(t, crossOriginException.getHttpCode(), "%s", crossOriginException.getMessage());
                }

                // Connect failures surface with the message of the HttpHostConnectException, one
                // level down.
                if ( ExceptionUtil.matcher().instanceOf(UberHttpClientException.class).instanceOf(HttpHostConnectException.class).startsWith("Connect to").matches(t) ) {
                    // Convert this into a ServletProxyException
                    throw new ServletProxyException(t, "%s", t.getCause().getMessage());
                }
                
                if ( ExceptionUtil.matcher().instanceOf(UberHttpClientException.class).instanceOf(SocketTimeoutException.class).startsWith("Read timed out").matches(t) ) {
                    throw new ServletProxyException(t, "%s", t.getCause().getMessage());
                }

                // Remaining chains go through convertToCallResult; a match is returned as the
                // result, otherwise a generic ServletProxyException is thrown.
                UberCallResult<?> cr = convertToCallResult(t);
                if ( cr != null ) {
                    return cr;
                }
                throw new ServletProxyException(t, "#2 Failed connecting/processing #4 [%s]", request.getCurrentURI());
            } finally {
                // Runs on every exit, so the response is released on return as well as on failure.
                StreamUtil.close(response);
            }
        }

        /**
         * String form used in URLs: Calendars in XML date format, UberObject through
         * toNaturalString, Displayable through toDisplayable, anything else through toString. The
         * checks run in this order, so an object that is more than one of these takes the first
         * match. A null argument throws NullPointerException.
         */
        private String toString(final Object arg) {
            if ( arg instanceof Calendar ) {
                return DateUtil.formatXML((Calendar) arg);
            }
            else if ( arg instanceof UberObject ) {
                return ((UberObject) arg).toNaturalString();
            }
            else if ( arg instanceof Displayable ) {
                return ((Displayable) arg).toDisplayable();
            }
            
            return arg.toString();
        }
        /**
         * Unmarshalls with JsonUtil. A JsonContent return type short-circuits, and an array result
         * becomes a fixed-size List when collection is true. On failure the counter is increased
         * and the listener may accept the content, which makes the result null; otherwise the
         * content is printed with line numbers and the exception rethrown.
         */
        private Object unmarshallJson(final Class<?> returnType, final boolean collection, final String content) throws JsonUtilException {
            debugf("    Unmarshall JSON");
            debugf("        Return Type: %s", returnType);
            debugf("        Collection : %s", collection);
            debugf("        Content    : %d bytes", content.length());

            JsonContent jContent = new JsonContent(content);

            // The short circuit skips JsonUtil entirely, so such bodies are never counted as
            // failures.
            if ( returnType == JsonContent.class ) {
                // This provides a mechanism for the caller to do the processing of JSON if the type they want
                // us to convert to only exists on their side.
                debugf("        Short circuit direct to JSON");
                return jContent;
            }
            
            try {
            	Calendar startDate = DateUtil.newInstance();
                Object result = JsonUtil.unmarshall(returnType, jContent, this.jsonFailOnUnknownProperties);
                debugf("        Unmarshalled %d bytes of JSON in %s", content.length(), DateUtil.deltaInMMSSmm(startDate));
                if ( result == null ) {
                    return result;
                }
                // Example: '[{"a":1}]' read as Item[].class with collection true gives a
                // one-element List; with collection false the array itself is returned.
                if ( result.getClass().isArray() && collection ) {
                    debugf("        Convert JSON Array to Collection");
                    Object[] array = (Object[]) result;
                    Collection<Object> collectionResult = Arrays.asList(array);
                    debugf("        Result     : %d elements", collectionResult.size());
                    return collectionResult;
                }
                else {
                    return result;
                }
            }
            catch ( JsonUtilException e ) {
                SystemUtil.println("-----------------------------------------------------------------------------------------------");
                SystemUtil.println("We caught an exception unmarshalling the following JSON content.  Please report this to Dana.");
                SystemUtil.println("-----------------------------------------------------------------------------------------------");
                SystemUtil.printf("Return Type: %s%n", returnType);
                SystemUtil.printf("Content    : %d bytes%n", content.length());
                SystemUtil.println(e);
                // Counted before the listener is asked, so accepted errors still show up in
                // getJsonUnmarshallErrors.
                this.jsonUnmarshallErrors.incrementAndGet();
                // A true answer ends the call with null; false or no listener leads to the dump
                // and the rethrow.
                if ( this.listener != null ) {
					if ( this.listener.reportBadJson(jContent) ) {
						SystemUtil.eprintln("-----------------------------------------------------------------------------------------------");
						return null;
					}
                }
				
                SystemUtil.println("Content:");
                SystemUtil.eprintln("-----------------------------------------------------------------------------------------------");
                String[] bits = content.split("\n");
                int count = 1;
                for ( String bit : bits ) {
                    SystemUtil.printf("    %6d %s%n", count, TextUtil.trim(bit));
                    count++;
                }
                SystemUtil.eprintln("-----------------------------------------------------------------------------------------------");
                throw e;
            }
        }

		/**
		 * Same pattern for XML through JAXBUtil: XmlContent short-circuits, failures increase
		 * xmlUnmarshallErrors, the listener may accept them and yield null, and otherwise the
		 * exception is rethrown.
		 */
		private Object unmarshallXml(final Class<?> clazz, final String content) throws JAXBUtil.JAXBUtilsUnmarshallException {
			debugf("    Unmarshall XML");
			
			if ( clazz.equals(XmlContent.class) ) {
				// This provides a mechanism for the caller to do the processing of XML if the type they want
				// us to convert to only exists on their side.
				return new XmlContent(content);
			}
			
			try {
			    Calendar startDate = DateUtil.newInstance();
				Object result = JAXBUtil.unmarshall(clazz, new XmlContent(content));
				debugf("    Unmarshalled %d bytes of XML in %s", content.length(), DateUtil.deltaInMMSSmm(startDate));
				return result;
			}
			catch ( Exception e ) {
				// Counted before the listener is asked, as in unmarshallJson.
				this.xmlUnmarshallErrors.incrementAndGet();
				if ( this.listener != null ) {
					if ( this.listener.reportBadXml(new XmlContent(content)) ) {
						return null;
					}
				}
				
				// Unlike the JSON path, the content dump is printed only on a development desktop.
				if ( NetworkUtil.isDevelopmentDesktop() ) {
					SystemUtil.eprintln("----------------------------------------------------------------------------------------------");
					SystemUtil.eprintln("We caught an exception unmarshalling the following XML content.  Please report this to Dana.");
					SystemUtil.eprintln("----------------------------------------------------------------------------------------------");
					SystemUtil.eprintln(e);
					String[] bits = content.split("\n");
					int count = 1;
					for ( String bit : bits ) {
						SystemUtil.eprintf("    %6d %s%n", count, bit);
						count++;
					}
					SystemUtil.eprintln("----------------------------------------------------------------------------------------------");
				}
				throw e;
			}
		}

    }

    /**
     * Resolver whose override only forwards to the system default resolver.
     */
    static class UberSystemDefaultDnsResolver extends SystemDefaultDnsResolver {

        @Override
        public InetAddress[] resolve(final String host) throws UnknownHostException {
            return super.resolve(host);
        }

    }

    /**
     * State shared by the HttpClient interceptors: the user Interceptor, which may be null, and
     * whether Authorization values may be logged unmasked.
     */
    private abstract static class LocalInterceptor extends LoggerProvider {
        
        private final Interceptor interceptor;
        private final boolean logAuthorization;

        LocalInterceptor(final ModernLogger logger, final boolean logAuthorization, final Interceptor interceptor) {
            super(logger);
            this.logAuthorization = logAuthorization;
            this.interceptor = interceptor;
        }
        

        /**
         * Masks the credentials of an Authorization header value for logging.
         */
        protected String formatAuthorization(final String authorization) {
            // Keeps 'Bearer ' with the first four token characters and the last four. Example:
            // 'Bearer abcdefghijkl' (19 characters) gives 'Bearer abcd' + 4 stars + 'ijkl'. A
            // value shorter than 11 characters makes substring throw.
            if ( authorization.toLowerCase().startsWith("Bearer".toLowerCase()) ) {
                return authorization.substring(0, 11) 
                    + TextUtil.generateChars(authorization.length() - 11 - 4, '*')
                    + authorization.substring(authorization.length() - 4);
            }
            else if ( authorization.toLowerCase().startsWith("Basic".toLowerCase()) ) {
                // Hides everything after 'Basic ': 'Basic dXNlcjpwdw==' (18 characters) gives
                // 'Basic ' and 12 stars; Math.max keeps the count at 0 or more.
                return "Basic " + TextUtil.generateChars(Math.max(0, authorization.length() - 6), '*');
            }
            else {
                // Keeps four characters at each end with length minus 4 stars between, so the
                // masked text is four characters longer than the input: 'Token1234567' gives
                // 'Toke', 8 stars, '4567'. Values shorter than four characters make substring
                // throw.
                return authorization.substring(0, 4) 
                    + TextUtil.generateChars(authorization.length() - 4, '*') 
                    + authorization.substring(authorization.length() - 4);
            }
        }

        protected Interceptor getInterceptor() {
            return interceptor;
        }

        protected boolean isLogAuthorization() {
            return logAuthorization;
        }
        
    }
    
    /**
     * Calls the user request hook first, even when debug logging is off, then logs the URI, method
     * and headers, with Authorization masked unless logAuthorization is set.
     */
    private static class UberRequestInterceptor extends LocalInterceptor implements HttpRequestInterceptor {


        UberRequestInterceptor(final ModernLogger logger, final boolean logAuthorization, final Interceptor interceptor) {
            super(logger, logAuthorization, interceptor);
        }
        
        /* (non-Javadoc)
         * @see org.apache.http.HttpRequestInterceptor#process(org.apache.http.HttpRequest, org.apache.http.protocol.HttpContext)
         */
        @Override
        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
            // An HttpException from the user hook propagates and stops the request.
            intercept(request);
            if ( !isDebugEnabled() ) {
                return;
            }

            debugf("=========== REQUEST ===========");
            HttpRequestWrapper wrapper = (HttpRequestWrapper) request;

            debugf("\t              URI : %s", wrapper.getRequestLine().getUri() );
            debugf("\t           Method : %s", wrapper.getRequestLine().getMethod() );
            debugf("\t-------HTTP HEADERS------------");
            for ( Header header : wrapper.getAllHeaders() ) {
                // Only a header named exactly "Authorization" is masked.
                if ( "Authorization".equals(header.getName()) && !isLogAuthorization() ) {
                    debugf("\t%s=%s", header.getName(), formatAuthorization(header.getValue()));
                }
                else {
                    debugf("\t%s=%s", header.getName(), header.getValue());
                }
            }
        }
        
        /** 
         * Hands the request to the configured interceptor, if any.
         * 
         * @param request
         */
        private void intercept(final HttpRequest request) throws HttpException {
            if ( getInterceptor() != null ) {
                getInterceptor().intercept(request);
            }
        }

    }

    /**
     * Logs status, content type and length, and headers at debug level; it does not call the user
     * Interceptor, which sees responses through ServletProxyInvoker.intercept instead.
     */
    private static class UberResponseInterceptor extends LocalInterceptor implements HttpResponseInterceptor {


        UberResponseInterceptor(final ModernLogger logger, final boolean logAuthorization, final Interceptor interceptor) {
            super(logger, logAuthorization, interceptor);
        }

        /* (non-Javadoc)
         * @see org.apache.http.HttpResponseInterceptor#process(org.apache.http.HttpResponse, org.apache.http.protocol.HttpContext)
         */
        @Override
        public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
            if ( !isDebugEnabled() ) {
                return;
            }

            debugf("=========== RESPONSE ===========");
            debugf("\t        Status : %d", response.getStatusLine().getStatusCode());

            // Content type and length are logged only when the entity has a Content-Type header.
            if ( response.getEntity() != null ) {
                if ( response.getEntity().getContentType() != null ) {
                    MimeType contentType = MimeType.getInstance(response.getEntity().getContentType().getValue());
                    debugf("\t Content Type  : %s", contentType);
                    debugf("\tContent Length : %d", response.getEntity().getContentLength());
                }
            }
            debugf("\t--------- HTTP HEADERS --------");
            for ( Header header : response.getAllHeaders() ) {
                if ( "Authorization".equals(header.getName()) && !isLogAuthorization() ) {
                    debugf("\t%s=%s", header.getName(), formatAuthorization(header.getValue()));
                }
                else {
                    debugf("\t%s=%s", header.getName(), header.getValue());
                }
            }
        }

    }

	/**
	 * Consulted by unmarshallJson and unmarshallXml after a failure; returning true turns the
	 * failed unmarshalling into a null result instead of an exception.
	 */
	public interface ServletProxyBuilderListener {

		/**
		 * Receives the raw JSON that failed, wrapped as JsonContent.
		 */
		boolean reportBadJson(final JsonContent content);

		boolean reportBadXml(final XmlContent content);

	}

    /**
     * Mutable collector of settings with defaults set in the no-arg constructor; build() freezes
     * it into a ServletProxyBuilder and returns the proxy. Setters return this for chaining,
     * except setValidateAfterInactivity.
     */
    public static class Builder<T extends UberHttpServlet> implements UberBuilder<T> {

        /**
         * Preferred values for the HTTP Accept header, combined with the @Produces annotations.
         * 
         * @see ServletProxyInvoker#configure(UberHttpClient.UberHttpRequest, List)
         */
        private final List<MimeType> accepts;

        private String authorization;

        private String bindAddress;

        private CharacterSet charset;

        private boolean contentCompressionEnabled;

        private CookieSpecProvider cookieSpecProvider;

        private CookieStore cookieStore;

        /**
         * Default 32; also used as the client's per-route limit.
         */
        private int defaultConnectionsPerRoute;

        private boolean disableAutomaticRetries;

        private RecordEditor editor;

        private boolean enableCookies;

        private boolean handleRetries;

        private final List<NameValuePair> headers;

        private boolean httpRequestLogging;

        private boolean httpResponseLogging;

        private Interceptor interceptor;

        /**
         * Must be set before build, because the frozen builder rejects null.
         */
        private Class<T> interfaceClass;

        private boolean jsonFailOnUnknownProperties;

        private volatile UberDuration keepAliveDuration;

        private ServletProxyBuilderListener listener;
        
        private boolean logAuthorization;

        private boolean logContent;

        private boolean logContentToStdout;

        private Class<?> loggingClass;

        private String loggingComponent;

        private int logMaxCharacters;

        private int maxConnectionsTotal;

        private String origin;

        private String password;

        private boolean prettyPrint;

        private boolean redirectsEnabled;

        private boolean requestSentRetryEnabled;

        /**
         * Number of retries performed by the HTTP client's retry handler.
         */
        private int retryCount;
        
        private UberDuration retryDelay;
        
        private UberDuration    retryDuration;

        private int socketTimeout;

        private boolean stripUrl;

        private final UrlCollection urls;

        /**
         * By default we don't use a proxy on this side.
         */
        private boolean useProxy;

        /**
         * Defaults to ServletProxyInvoker[calling class].
         */
        private RecordEditor userAgent;

        private String username;

        private UberDuration validateAfterInactivity;

        /**
         * Sets every default. bindAddress and origin must not be null, since later code calls
         * isEmpty on them, so they start empty. userAgent is taken from the stack: frame 0 is this
         * constructor, frame 1 ServletProxyBuilder.builder(), frame 2 the class that called it.
         */
        Builder() {
            this.accepts = CollectionUtil.newArrayList("accepts");
            this.authorization = "";
            this.bindAddress = "";
            this.charset = DEFAULT_CHARACTER_SET;
            this.contentCompressionEnabled = true;
            this.cookieSpecProvider = null;
            this.defaultConnectionsPerRoute = 32;
            this.disableAutomaticRetries = false;
            this.editor = RecordEditor.newInstance();
            this.handleRetries = false;
            this.headers = new ArrayList<NameValuePair>();
            this.interceptor = null;
            this.interfaceClass = null;
            this.jsonFailOnUnknownProperties = true;
            this.keepAliveDuration = UberDuration.C_10_MINUTES;
            this.httpRequestLogging = false;
            this.httpResponseLogging = false;
            this.listener = null;
            this.loggingClass = ServletProxyInvoker.class;
            this.loggingComponent = "proxy-invoker";
            this.logMaxCharacters = 0;
            this.logContent = false;
            this.logContentToStdout = false;
            this.logAuthorization = false;
            this.maxConnectionsTotal = 1024;
            this.origin = "";
            this.password = "";
            this.prettyPrint = false;
            this.redirectsEnabled = true;
            this.requestSentRetryEnabled = false;
            this.retryCount = 3;
            this.retryDuration = UberDuration.C_30_SECONDS;
            this.retryDelay = UberDuration.C_5_SECONDS;
            // One minute as int milliseconds, 60000.
            this.socketTimeout = (int) UberDuration.C_1_MINUTE.asMilliseconds();
            this.stripUrl = true;
            this.urls = new UrlCollection();
            this.username = "";
            this.useProxy = false;
            this.validateAfterInactivity = null;
            // The exception is created only to capture the current stack for the default
            // User-Agent.
            UberLocationException ex = new UberLocationException();
            if ( ex.getStackTrace() != null && ex.getStackTrace().length > 1 ) {
                this.userAgent = RecordEditor.newInstance(ServletProxyInvoker.class.getSimpleName() +  "[" + ex.getStackTrace()[2].getClassName() + "]");
            }
            else {
                this.userAgent = RecordEditor.newInstance(ServletProxyInvoker.class.getSimpleName() +  "[UNKNOWN]");
            }
            this.cookieStore = null;
            this.enableCookies = false;
        }

        /**
         * Starts from the defaults, then copies most settings. Fields not assigned here keep their
         * defaults, among them interfaceClass, headers, listener, username, password,
         * handleRetries, retryDelay, retryDuration, useProxy, disableAutomaticRetries and both
         * HTTP logging flags; jsonFailOnUnknownProperties is set to true rather than copied.
         */
        Builder(final Builder<?> builder) {
            this();
            this.accepts.addAll(builder.getAccepts());
            this.authorization = builder.getAuthorization();
            this.bindAddress = builder.getBindAddress();
            this.charset = builder.getCharset();
            this.contentCompressionEnabled = builder.isContentCompressionEnabled();
            this.cookieSpecProvider = builder.getCookieSpecProvider();
            this.defaultConnectionsPerRoute = builder.getDefaultConnectionsPerRoute();
            this.editor = builder.getEditor();
            this.jsonFailOnUnknownProperties = true;
            this.interceptor = builder.getInterceptor();
            this.keepAliveDuration = builder.getKeepAliveDuration();
            this.logAuthorization = builder.isLogAuthorization();
            this.loggingComponent = builder.getLoggingComponent();
            this.logMaxCharacters = builder.getLogMaxCharacters();
            this.logContent = builder.isLogContent();
            this.logContentToStdout = builder.isLogContentToStdout();
            this.loggingClass = builder.getLoggingClass();
            this.maxConnectionsTotal = builder.getMaxConnectionsTotal();
            this.origin = builder.getOrigin();
            this.prettyPrint = builder.isPrettyPrint();
            this.redirectsEnabled = builder.isRedirectsEnabled();
            this.requestSentRetryEnabled = builder.isRequestSentRetryEnabled();
            this.retryCount = builder.getRetryCount();
            this.socketTimeout = builder.getSocketTimeout();
            this.stripUrl = builder.isStripUrl();
            this.urls.addAll(builder.getUrls());
            this.userAgent = builder.getUserAgent();
            this.cookieStore = builder.getCookieStore();
            this.enableCookies = builder.isEnableCookies();
            this.validateAfterInactivity = builder.getValidateAfterInactivity();
        }

        /**
         * Copy constructor from an existing ServletProxyBuilder.
         */
        Builder(final ServletProxyBuilder<?> builder) {
            // Same pattern from a frozen builder: accepts and urls are appended to the defaults,
            // and the fields not assigned keep their defaults, including interfaceClass, headers,
            // listener, username, password, the retry delay and duration, handleRetries, both HTTP
            // logging flags, useProxy and disableAutomaticRetries.
            this();
            this.accepts.addAll(builder.getAccepts());
            this.authorization = builder.getAuthorization();
            this.bindAddress = builder.getBindAddress();
            this.charset = builder.getCharset();
            this.contentCompressionEnabled = builder.isContentCompressionEnabled();
            this.cookieSpecProvider = builder.getCookieSpecProvider();
            this.cookieStore = builder.getCookieStore();
            this.defaultConnectionsPerRoute = builder.getDefaultConnectionsPerRoute();
            this.editor = builder.getEditor();
            this.enableCookies = builder.isEnableCookies();
            
            this.jsonFailOnUnknownProperties = builder.isJsonFailOnUnknownProperties();
            this.interceptor = builder.getInterceptor();
            this.keepAliveDuration = builder.getKeepAliveDuration();
            this.loggingClass = builder.getLoggingClass();
            this.loggingComponent = builder.getLoggingComponent();
            this.logMaxCharacters = builder.getLogMaxCharacters();
            this.logContent = builder.isLogContent();
            this.logContentToStdout = builder.isLogContentToStdout();
            this.logAuthorization = builder.isLogAuthorization();
            this.maxConnectionsTotal = builder.getMaxConnectionsTotal();
            this.origin = builder.getOrigin();
            this.prettyPrint = builder.isPrettyPrint();
            this.redirectsEnabled = builder.isRedirectsEnabled();
            this.requestSentRetryEnabled = builder.isRequestSentRetryEnabled();
            this.retryCount = builder.getRetryCount();
            this.socketTimeout = builder.getSocketTimeout();
            this.stripUrl = builder.isStripUrl();
            this.urls.addAll(builder.getUrls());
            this.userAgent = builder.getUserAgent();
            this.validateAfterInactivity = builder.getValidateAfterInactivity();
        }

        /**
         * Copies the subset the skeleton offers and converts its socket timeout from UberDuration
         * to int milliseconds. accepts, charset, the connection limits, username and password keep
         * their defaults.
         */
        Builder(final ServletProxyBuilderSkeleton<?, ?, ?> builder) {
            this();
            this.authorization = builder.getAuthorization();
            this.bindAddress = builder.getBindAddress();
            this.httpRequestLogging = builder.isHttpRequestLogging();
            this.httpResponseLogging = builder.isHttpResponseLogging();
            this.interceptor = builder.getInterceptor();
            this.jsonFailOnUnknownProperties = builder.isJsonFailOnUnknownProperties();
            this.keepAliveDuration = builder.getKeepAliveDuration();
            this.loggingClass = builder.getLoggingClass();
            this.loggingComponent = builder.getLoggingComponent();
            this.logMaxCharacters = builder.getLogMaxCharacters();
            this.logAuthorization = builder.isLogAuthorization();
            this.logContent = builder.isLogContent();
            this.logContentToStdout = builder.isLogContentToStdout();
            this.prettyPrint = builder.isPrettyPrint();
            this.socketTimeout = (int) builder.getSocketTimeout().asMilliseconds();
            this.stripUrl = builder.isStripUrl();
            this.urls.addAll(builder.getUrls());
            this.userAgent = builder.getUserAgent();
            this.validateAfterInactivity = builder.getValidateAfterInactivity();
        }

        /**
         * Adds to any previous values.
         */
        public Builder<T> accepts(final Collection<MimeType> newAccepts) {
            this.accepts.addAll(newAccepts);
            return this;
        }

        public Builder<T> accepts(final MimeType newAccepts) {
            this.accepts.add(newAccepts);
            return this;
        }

        public Builder<T> authorization(final String newAuthorization) {
            // Null is rejected here; pass an empty string for no token.
            this.authorization = ValidateUtils.notNull(newAuthorization, "authorization cannot be null");
            return this;
        }

        /**
         * This has to be the address of a NIC Card on this computer.
         */
        public Builder<T> bindAddress(final String newBindAddress) {
            // Not checked here; createClient calls isEmpty on it, so null fails at the first call,
            // and an address with no matching local interface fails there too.
            this.bindAddress = newBindAddress;
            return this;
        }

        @Override
        public T build() {
            // Each call freezes the current settings into a new ServletProxyBuilder and a new
            // invoker, so one Builder can produce several proxies, each with its own client.
            return new ServletProxyBuilder<T>(this).build();
        }

        /**
         * 
         * @param newCharset
         */
        public Builder<T> charset(final CharacterSet newCharset) {
            this.charset = newCharset;
            return this;
        }

        /**
         * Ignores its argument and returns this; connectionTimeToLive and connectTimeout behave
         * the same.
         */
        @Deprecated
        public Builder<T> connectionRequestTimeout(final UberDuration newConnectionRequestTimeout) {
            return this;
        }
        
        @Deprecated
        public Builder<T> connectionTimeToLive(final UberDuration newConnectionTimeToLive) {
            return this;
        }

        @Deprecated
        public Builder<T> connectTimeout(final UberDuration newConnectTimeout) {
            return this;
        }

        public Builder<T> contentCompressionEnabled(final boolean newContentCompressionEnabled) {
            this.contentCompressionEnabled = newContentCompressionEnabled;
            return this;
        }

        /**
         * 
         * @param newCookieSpecProvider
         */
        public Builder<T> cookieSpecProvider(final CookieSpecProvider newCookieSpecProvider) {
            this.cookieSpecProvider = newCookieSpecProvider;
            return this;
        }

        /**
         * 
         * @param newCookieStore
         */
        public Builder<T> cookieStore(final CookieStore newCookieStore) {
            this.cookieStore = newCookieStore;
            return this;
        }

        /**
         * Specifies the number of client calls that can take place in parallel to the server.
         */
        public Builder<T> defaultConnectionsPerRoute(final int newDefaultConnectionsPerRoute) {
            this.defaultConnectionsPerRoute = newDefaultConnectionsPerRoute;
            return this;
        }

        /**
         * 
         * @param newDisableAutomaticRetries
         */
        public Builder<T> disableAutomaticRetries(final boolean newDisableAutomaticRetries) {
            this.disableAutomaticRetries = newDisableAutomaticRetries;
            return this;
        }
        
        public Builder<T> editor(final RecordEditor newEditor) {
            this.editor = newEditor;
            return this;
        }
        
        /**
         * Takes effect only in the client built by createClient, together with cookieStore.
         */
        public Builder<T> enableCookies(final boolean newEnableCookies) {
        	this.enableCookies = newEnableCookies;
        	return this;
        }

        public String getOrigin() {
            return this.origin;
        }
        
        /**
         * Whether the request handles retries itself, using the retry duration and delay.
         */
        public Builder<T> handleRetries(final boolean newHandleRetries) {
        	this.handleRetries = newHandleRetries;
        	return this;
        }
        
        /**
         * Adds a custom header sent with every request.
         * 
         * @param name
         * @param value
         */
        public Builder<T> header(final String name, final String value) {
            // Headers accumulate: the same name added twice gives two entries, which configure
            // sets one after the other.
            this.headers.add(new BasicHeader(name, value));
            return this;
        }
 
        public Builder<T> httpRequestLogging(final boolean newHttpRequestLogging) {
            this.httpRequestLogging = newHttpRequestLogging;
            return this;
        }
        
        public Builder<T> httpResponseLogging(final boolean newHttpResponseLogging) {
            this.httpResponseLogging = newHttpResponseLogging;
            return this;
        }

        public Builder<T> interceptor(final Interceptor newInterceptor) {
            this.interceptor = newInterceptor;
            return this;
        }

        /**
         * 
         * @param newInterfaceClass
         */
        public Builder<T> interfaceClass(final Class<T> newInterfaceClass) {
            this.interfaceClass = newInterfaceClass;
            return this;
        }

        public boolean isHttpRequestLogging() {
            return this.httpRequestLogging;
        }
        
        public boolean isHttpResponseLogging() {
            return this.httpResponseLogging;
        }

        public Builder<T> jsonFailOnUnknownProperties(final boolean newJsonFailOnUnknownProperties) {
            this.jsonFailOnUnknownProperties = newJsonFailOnUnknownProperties;
            return this;
        }
        
        public Builder<T> keepAliveDuration(final UberDuration newKeepAliveDuration) {
            this.keepAliveDuration = newKeepAliveDuration;
            return this;
        }
        
        public Builder<T> listener(final ServletProxyBuilderListener newListener) {
        	this.listener = newListener;
        	return this;
        }

        /**
         * 
         * @param newLogAuthorization
         * @see Interceptor
         */
        public Builder<T> logAuthorization(final boolean newLogAuthorization) {
            this.logAuthorization = newLogAuthorization;
            return this;
        }
        
        public Builder<T> logContent(final boolean newLogContent) {
            this.logContent = newLogContent;
            return this;
        }

        public Builder<T> logContentToStdout(final boolean newLogContentToStdout) {
            this.logContentToStdout = newLogContentToStdout;
            return this;
        }
        
        public Builder<T> loggingClass(final Class<?> newLoggingClass) {
            this.loggingClass = newLoggingClass;
            return this;
        }
        
        public Builder<T> loggingComponent(final String newLoggingComponent) {
            this.loggingComponent = newLoggingComponent;
            return this;
        }

        public Builder<T> logMaxCharacters(final int newLogMaxCharacters) {
            this.logMaxCharacters = newLogMaxCharacters;
            return this;
        }

        /**
         * Ignored; the per route limit comes from defaultConnectionsPerRoute.
         */
        @Deprecated
        public Builder<T> maxConnectionsPerRoute(final int newMaxConnectionsPerRoute) {
            return this;
        }
        
        /**
         * This is the total number of client calls that can take place in parallel.
         */
        public Builder<T> maxConnectionsTotal(final int newMaxConnectionsTotal) {
            this.maxConnectionsTotal = newMaxConnectionsTotal;
            return this;
        }
        
        public Builder<T> origin(final String newOrigin) {
        	this.origin = newOrigin;
        	return this;
        }

        public Builder<T> password(final String newPassword) {
            this.password = newPassword;
            return this;
        }
        
        public Builder<T> prettyPrint(final boolean newPrettyPrint) {
            this.prettyPrint = newPrettyPrint;
            return this;
        }
        
        public Builder<T> redirectsEnabled(final boolean newRedirectsEnabled) {
            this.redirectsEnabled = newRedirectsEnabled;
            return this;
        }
        
        public Builder<T> requestSentRetryEnabled(final boolean newRequestSentRetryEnabled) {
            this.requestSentRetryEnabled = newRequestSentRetryEnabled;
            return this;
        }
        
        /**
         * 
         * @param newRetryCount
         */
        public Builder<T> retryCount(final int newRetryCount) {
            this.retryCount = newRetryCount;
            return this;
        }
        
        public Builder<T> retryDelay(final UberDuration newRetryDelay) {
        	this.retryDelay = newRetryDelay;
        	return this;
        }

        /**
         * 
         * @param newRetryDuration
         */
        public Builder<T> retryDuration(final UberDuration newRetryDuration) {
            this.retryDuration = newRetryDuration;
            return this;
         }

        /**
         * Unlike validateAfterInactivity, returns nothing and so cannot be chained.
         */
        public void setValidateAfterInactivity(final UberDuration validateAfterInactivity) {
        	this.validateAfterInactivity = validateAfterInactivity;
        }

        /**
         * 
         * @param newSocketTimeout
         */
        public Builder<T> socketTimeout(final UberDuration newSocketTimeout) {
            // The int cast limits the timeout to Integer.MAX_VALUE milliseconds, about 24.8 days;
            // longer durations overflow.
            this.socketTimeout = (int) newSocketTimeout.asMilliseconds();
            return this;
        }

        public Builder<T> stripUrl(final boolean newStripUrl) {
        	this.stripUrl = newStripUrl;
        	return this;
        }
        
        public Builder<T> url(final String newUrl) {
            // Parses the text with UrlUtil.newInstance and appends it to the existing URLs.
            return url(UrlUtil.newInstance(newUrl));
        }

        public Builder<T> url(final URL newUrl) {
            this.urls.add(newUrl);
            return this;
        }

        /**
         * Appends to the set of existing URLs
         * 
         * @param newUrls
         */
        public Builder<T> urls(final UrlCollection newUrls) {
            this.urls.addAll(newUrls);
            return this;
        }
        /**
         * Maybe we replace the existing URLs instead of add the ones
         * 
         * @param newUrls
         * @param overwrite
         */
        public Builder<T> urls(final UrlCollection newUrls, final boolean overwrite) {
            // With overwrite true the collection is cleared before the new URLs are added; with
            // false this is the same as urls(newUrls).
            if ( overwrite ) {
                this.urls.clear();
            }
            this.urls.addAll(newUrls);
            return this;
        }
        
        /**
         * 
         * @param newUseProxy
         */
        public Builder<T> useProxy(final boolean newUseProxy) {
            this.useProxy = newUseProxy;
            return this;
        }

        public Builder<T> userAgent(final Class<?> clazz) {
            // Builds the User-Agent from the class and this host's name.
            return userAgent(RecordEditor.newInstance(clazz, NetworkUtil.getHostName()));
        }

        public Builder<T> userAgent(final RecordEditor newUserAgent) {
            this.userAgent = newUserAgent;
            return this;
        }
        
        public Builder<T> username(final String newUsername) {
            this.username = newUsername;
            return this;
        }
        
        public Builder<T> validateAfterInactivity(final UberDuration newValidateAfterInactivity) {
        	this.validateAfterInactivity = newValidateAfterInactivity;
        	return this;
        }

        /**
         * These package-private getters feed the ServletProxyBuilder constructor and the copy
         * constructors; the list getters return the Builder's own lists, which those consumers
         * copy into new lists or with addAll.
         */
        Collection<MimeType> getAccepts() {
            return this.accepts;
        }

        String getAuthorization() {
            return this.authorization;
        }

        String getBindAddress() {
            return this.bindAddress;
        }

        CharacterSet getCharset() {
            return this.charset;
        }

        CookieSpecProvider getCookieSpecProvider() {
            return this.cookieSpecProvider;
        }

        CookieStore getCookieStore() {
            return this.cookieStore;
        }

        int getDefaultConnectionsPerRoute() {
            return this.defaultConnectionsPerRoute;
        }

        RecordEditor getEditor() {
            return this.editor;
        }

        Collection<NameValuePair> getHeaders() {
            return this.headers;
        }

        Interceptor getInterceptor() {
            return this.interceptor;
        }

        Class<T> getInterfaceClass() {
            return this.interfaceClass;
        }

        UberDuration getKeepAliveDuration() {
            return this.keepAliveDuration;
        }

        ServletProxyBuilderListener getListener() {
            return this.listener;
        }

        Class<?> getLoggingClass() {
            return this.loggingClass;
        }

        String getLoggingComponent() {
            return this.loggingComponent;
        }

        int getLogMaxCharacters() {
            return this.logMaxCharacters;
        }

        int getMaxConnectionsTotal() {
            return this.maxConnectionsTotal;
        }

        String getPassword() {
            return this.password;
        }

        int getRetryCount() {
            return this.retryCount;
        }

        UberDuration getRetryDelay() {
            return this.retryDelay;
        }

        UberDuration getRetryDuration() {
            return this.retryDuration;
        }

        int getSocketTimeout() {
            return this.socketTimeout;
        }

        UrlCollection getUrls() {
            return this.urls;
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

        boolean isContentCompressionEnabled() {
            return this.contentCompressionEnabled;
        }

        boolean isDisableAutomaticRetries() {
            return this.disableAutomaticRetries;
        }

        boolean isEnableCookies() {
            return this.enableCookies;
        }

        boolean isHandleRetries() {
            return this.handleRetries;
        }

        boolean isJsonFailOnUnknownProperties() {
            return this.jsonFailOnUnknownProperties;
        }

        boolean isLogAuthorization() {
            return this.logAuthorization;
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

        boolean isRedirectsEnabled() {
            return this.redirectsEnabled;
        }

        boolean isRequestSentRetryEnabled() {
            return this.requestSentRetryEnabled;
        }

        boolean isStripUrl() {
            return this.stripUrl;
        }

        boolean isUseProxy() {
            return this.useProxy;
        }

    }

}
