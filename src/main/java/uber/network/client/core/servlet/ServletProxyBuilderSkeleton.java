package uber.network.client.core.servlet;

import java.net.URL;

import uber.core.configuration.KnowtalEnvironment;
import uber.core.sql.RecordEditor;
import uber.core.utils.UrlCollection;
import uber.prime.builder.UberBuilder;
import uber.prime.platform.types.ApplicationIds2;
import uber.prime.types.CharacterSet;
import uber.prime.types.UberDuration;
import uber.prime.utils.ClassUtil;
import uber.prime.utils.NetworkUtil;
import uber.prime.utils.UrlUtil;
import uber.prime.utils.ValidateUtils;

public abstract class ServletProxyBuilderSkeleton<I, T extends UberHttpServlet, B extends ServletProxyBuilderSkeleton<?, ?, ?>> implements UberBuilder<I> {

    private boolean                                    acceptMissingVirtualService;
    private String                                     apiKey;
    private ApplicationIds2                            applicationId;
    private String                                     applicationName;
    private String                                     authorization;
    @Deprecated
    private boolean                                    autoRetries;
    private String                                     bindAddress;
    private CharacterSet                               charSet;
    private RecordEditor                               editor;
    private String                                     environment;
    private boolean                                    external;
    private boolean                                    forceWd2;
    private String                                     hostname;
    private boolean                                    httpRequestLogging;
    private boolean                                    httpResponseLogging;
    /**
     * Both seeding constructors leave this null, so anything reading getInterceptor must allow for
     * no interceptor.
     */
    private ServletProxyBuilder.Interceptor            interceptor;
    private boolean                                    jsonFailOnUnknownProperties;
    private UberDuration                               keepAliveDuration;
    private boolean                                    logAuthorization;
    private boolean                                    logContent;
    private boolean                                    logContentToStdout;
    private Class<? extends Object>                    loggingClass;
    private String                                     loggingComponent;
    /**
     * Set at constructor time and cannot be modified.
     */
    private final int                                  logMaxCharacters;
    private String                                     origin;
    private boolean                                    prettyPrint;
    private UberDuration                               socketTimeout;
    private boolean                                    stripUrl;
    /**
     * Final, so the reference never changes for the builder's life. setUrl and setUrls only add to
     * it, and the copy constructor reuses the source builder's instance.
     */
    private final UrlCollection                        urls;
    /**
     * Starts as a RecordEditor built from a class simple name and the local host name. The
     * setUserAgent overloads replace it wholesale.
     */
    private RecordEditor                               userAgent;
    /**
     * Both seeding constructors set this to null, meaning no value has been chosen.
     */
    private UberDuration                               validateAfterInactivity;

    /**
     * Copy constructor.
     */
    protected ServletProxyBuilderSkeleton(final B builder) {
        // Each value is read through the source builder's getters and assigned as a reference, not
        // cloned. getUrls and getUserAgent are final and return their fields, so the copy shares
        // those two objects with the source.
        acceptMissingVirtualService = builder.isAcceptMissingVirtualService();
        apiKey = builder.getApiKey();
        applicationId = builder.getApplicationId();
        applicationName = builder.getApplicationName();
        authorization = builder.getAuthorization();
        autoRetries = builder.isAutoRetries();
        bindAddress = builder.getBindAddress();
        charSet = builder.getCharSet();
        editor = builder.getEditor();
        environment = builder.getEnvironment();
        external = builder.isExternal();
        forceWd2 = builder.isForceWd2();
        hostname = builder.getHostname();
        httpRequestLogging = builder.isHttpRequestLogging();
        httpResponseLogging = builder.isHttpResponseLogging();
        interceptor = builder.getInterceptor();
        jsonFailOnUnknownProperties = builder.isJsonFailOnUnknownProperties();
        keepAliveDuration = builder.getKeepAliveDuration();
        logAuthorization = builder.isLogAuthorization();
        logContent = builder.isLogContent();
        logContentToStdout = builder.isLogContentToStdout();
        loggingClass = builder.getLoggingClass();
        loggingComponent = builder.getLoggingComponent();
        // The field is final and has no setter. Copying from the source builder is therefore the
        // only way it receives anything other than the 0 that the seeding constructors give.
        logMaxCharacters = builder.getLogMaxCharacters();
        origin = builder.getOrigin();
        prettyPrint = builder.isPrettyPrint();
        socketTimeout = builder.getSocketTimeout();
        stripUrl = builder.isStripUrl();
        // Both builders now hold the same collection object, so a URL added through either one
        // afterwards appears in both.
        urls = builder.getUrls();
        userAgent = builder.getUserAgent();
        validateAfterInactivity = builder.getValidateAfterInactivity();
    }

    /**
     * Seeds the same defaults as the other seeding constructor but does not check loggingClass
     * against a client type. The user agent is named after loggingClass, so loggingClass must be
     * non-null because its simple name is read.
     */
    @Deprecated
    protected ServletProxyBuilderSkeleton(final Class<? extends Object> loggingClass, final String loggingComponent, final ApplicationIds2 applicationId) {
        acceptMissingVirtualService = false;
        apiKey = "";
        this.applicationId = applicationId;
        // Defaults to the simple name of the concrete builder subclass, not the client's name. For
        // example, a subclass named FooClientBuilder gives "FooClientBuilder".
        applicationName = getClass().getSimpleName();
        authorization = "";
        autoRetries = true;
        bindAddress = "";
        charSet = ServletProxyBuilder.DEFAULT_CHARACTER_SET;
        editor = RecordEditor.newInstance();
        // Captures the environment string once at construction, so later changes to
        // KnowtalEnvironment do not reach this builder.
        environment = KnowtalEnvironment.getEnvironment();
        external = false;
        forceWd2 = false;
        hostname = "";
        httpRequestLogging = false;
        httpResponseLogging = false;
        interceptor = null;
        jsonFailOnUnknownProperties = true;
        keepAliveDuration = UberDuration.C_10_MINUTES;
        logAuthorization = false;
        logContent = false;
        logContentToStdout = false;
        this.loggingClass = loggingClass;
        // Stored through ValidateUtils.notEmpty, so the constructor requires a non-empty logging
        // component.
        this.loggingComponent = ValidateUtils.notEmpty(loggingComponent);
        logMaxCharacters = 0;
        origin = "";
        prettyPrint = false;
        socketTimeout = UberDuration.C_30_SECONDS;
        stripUrl = true;
        urls = new UrlCollection();
        // The user agent starts from the logging class's simple name together with the local host
        // name from NetworkUtil.
        userAgent = RecordEditor.newInstance(loggingClass.getSimpleName(), NetworkUtil.getHostName());
        validateAfterInactivity = null;
    }

    /**
     * Non-deprecated seeding constructor with the same defaults as the deprecated one. Here
     * loggingClass must satisfy ClassUtil.isInstanceOf against clientClass, and the user agent is
     * named after clientClass.
     */
    protected ServletProxyBuilderSkeleton(
        final Class<? extends ServletProxyBasedClient> clientClass,
        final Class<? extends ServletProxyBasedClient> loggingClass,
        final String loggingComponent,
        final ApplicationIds2 applicationId) {
        // Checked before any field is assigned, so a mismatched pair is rejected first. The
        // message names both classes.
        ValidateUtils.isTrue(ClassUtil.isInstanceOf(loggingClass, clientClass), "%s does not implement %s", loggingClass, clientClass);
        acceptMissingVirtualService = false;
        apiKey = "";
        this.applicationId = applicationId;
        applicationName = getClass().getSimpleName();
        authorization = "";
        autoRetries = true;
        bindAddress = "";
        charSet = ServletProxyBuilder.DEFAULT_CHARACTER_SET;
        editor = RecordEditor.newInstance();
        environment = KnowtalEnvironment.getEnvironment();
        external = false;
        forceWd2 = false;
        hostname = "";
        httpRequestLogging = false;
        httpResponseLogging = false;
        interceptor = null;
        jsonFailOnUnknownProperties = true;
        keepAliveDuration = UberDuration.C_10_MINUTES;
        logAuthorization = false;
        logContent = false;
        logContentToStdout = false;
        this.loggingClass = loggingClass;
        this.loggingComponent = ValidateUtils.notEmpty(loggingComponent);
        logMaxCharacters = 0;
        origin = "";
        prettyPrint = false;
        socketTimeout = UberDuration.C_30_SECONDS;
        stripUrl = true;
        urls = new UrlCollection();
        // Unlike the deprecated constructor, the user agent comes from clientClass. Different
        // logging classes built for the same client type therefore get the same user agent name.
        userAgent = RecordEditor.newInstance(clientClass.getSimpleName(), NetworkUtil.getHostName());
        validateAfterInactivity = null;
    }

    /**
     * Fluent setters: each returns B so calls chain on the concrete builder type, and subclasses
     * supply the bodies.
     */
    public abstract B acceptMissingVirtualService(final boolean acceptMissingVirtualService);

    public abstract B apiKey(final String apiKey);

    public abstract B applicationId(final ApplicationIds2 applicationId);

    public abstract B applicationName(final Class<?> clazz);

    public abstract B applicationName(final String applicationName);

    public abstract B authorization(final String authorization);

    @Deprecated
    public abstract B autoRetries(final boolean autoRetries);

    public abstract B bindAddress(final String bindAddress);

    /**
     * Subclasses turn the values gathered in this builder into an I.
     */
    @Override
    public abstract I build();

    /**
     * Each timeout has both a text form and an UberDuration form. The matching protected text
     * setters parse with UberDuration.newInstance.
     */
    public abstract B connectionRequestTimeout(final String connectionRequestTimeout);

    public abstract B connectionRequestTimeout(final UberDuration connectionRequestTimeout);

    @Deprecated
    public abstract B connectionTimeToLive(final String connectionTimeToLive);

    @Deprecated
    public abstract B connectionTimeToLive(final UberDuration connectionTimeToLive);

    public abstract B connectTimeout(final String connectTimeout);

    public abstract B connectTimeout(final UberDuration connectTimeout);

    public abstract B editor(final RecordEditor editor);

    public abstract B environment(final String environment);

    public abstract B external(final boolean external);

    public abstract B forceWd2(final boolean forceWd2);

    /**
     * Getters marked final cannot be overridden, so the copy constructor reads exactly the stored
     * values. Non-final ones, such as getCharSet, getEditor and isForceWd2, may be overridden by a
     * subclass.
     */
    public final String getApiKey() {
        return apiKey;
    }

    public final ApplicationIds2 getApplicationId() {
        return applicationId;
    }

    public final String getApplicationName() {
        return applicationName;
    }

    public final String getAuthorization() {
        return authorization;
    }

    /**
     * @return {@link #bindAddress}
     */
    public final String getBindAddress() {
        return bindAddress;
    }

    public CharacterSet getCharSet() {
        return charSet;
    }

    public RecordEditor getEditor() {
        return editor;
    }

    public final String getEnvironment() {
        return environment;
    }

    public final String getHostname() {
        return hostname;
    }

    public final ServletProxyBuilder.Interceptor getInterceptor() {
        return interceptor;
    }

    public final UberDuration getKeepAliveDuration() {
        return keepAliveDuration;
    }

    public final Class<? extends Object> getLoggingClass() {
        return loggingClass;
    }

    public final String getLoggingComponent() {
        return loggingComponent;
    }

    public final int getLogMaxCharacters() {
        return logMaxCharacters;
    }

    public String getOrigin() {
        return origin;
    }

    public final UberDuration getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * Returns the live collection, not a copy, so a caller that adds to it changes this builder's
     * URLs.
     */
    public final UrlCollection getUrls() {
        return urls;
    }

    public final RecordEditor getUserAgent() {
        return userAgent;
    }

    public UberDuration getValidateAfterInactivity() {
        return validateAfterInactivity;
    }

    public abstract B hostname(final String hostname);

    /**
     * Enable logging of HTTP requests
     */
    public abstract B httpRequestLogging(final boolean httpRequestLogging);

    /**
     * Enable logging of HTTP responses
     */
    public abstract B httpResponseLogging(final boolean httpResponseLogging);

    public abstract B interceptor(final ServletProxyBuilder.Interceptor interceptor);

    public boolean isAcceptMissingVirtualService() {
        return acceptMissingVirtualService;
    }

    @Deprecated
    public final boolean isAutoRetries() {
        return autoRetries;
    }

    public final boolean isExternal() {
        return external;
    }

    public boolean isForceWd2() {
        return forceWd2;
    }

    public boolean isHttpRequestLogging() {
        return httpRequestLogging;
    }

    public boolean isHttpResponseLogging() {
        return httpResponseLogging;
    }

    public final boolean isJsonFailOnUnknownProperties() {
        return jsonFailOnUnknownProperties;
    }

    public final boolean isLogAuthorization() {
        return logAuthorization;
    }

    public final boolean isLogContent() {
        return logContent;
    }

    /**
     * @return {@link #logContentToStdout}
     */
    public final boolean isLogContentToStdout() {
        return logContentToStdout;
    }

    public boolean isPrettyPrint() {
        return prettyPrint;
    }

    /**
     * Denotes if the URL will be stripped out as much as possible when sending request.
     */
    public final boolean isStripUrl() {
        return stripUrl;
    }

    public abstract B jsonFailOnUnknownProperties(final boolean jsonFailOnUnknownProperties);

    public abstract B keepAliveDuration(final UberDuration keepAliveDuration);

    public abstract B logAuthorization(final boolean logAuthorization);

    public abstract B logContent(final boolean logContent);

    public abstract B logContentToStdout(final boolean logContentToStdout);

    public abstract B loggingClass(final Class<? extends Object> loggingClass); // NOPMD

    public abstract B loggingComponent(final String loggingComponent);

    public abstract B origin(final String origin);

    public abstract B prettyPrint(final boolean prettyPrint);

    public abstract B socketTimeout(final String socketTimeout);

    public abstract B socketTimeout(final UberDuration socketTimeout);

    /**
     * Set to <code>true</code> if the URL will be stripped out as much as possible when sending request. Defaults to
     * <code>true</code>
     */
    public abstract B stripUrl(final boolean stripUrl);

    public abstract B url(final String url);

    public abstract B url(final URL url);

    public abstract B urls(final UrlCollection urls);

    public abstract B validateAfterInactivity(final UberDuration validateAfterInactivity);

    /**
     * The protected mutators store values without checks, so unlike the constructors they accept
     * null or empty strings as given.
     */
    protected void setAcceptMissingVirtualService(final boolean newAcceptMissingVirtualService) {
        acceptMissingVirtualService = newAcceptMissingVirtualService;
    }

    protected void setApiKey(final String newApiKey) {
        apiKey = newApiKey;
    }

    protected void setApplicationId(final ApplicationIds2 newApplicationId) {
        applicationId = newApplicationId;
    }

    /**
     * Only the simple name is kept, so com.example.Foo becomes "Foo". A null class fails when
     * getSimpleName is called.
     */
    protected void setApplicationName(final Class<?> clazz) {
        setApplicationName(clazz.getSimpleName());
    }

    protected void setApplicationName(final String newApplicationName) {
        applicationName = newApplicationName;
    }

    protected void setAuthorization(final String newAuthorization) {
        authorization = newAuthorization;
    }

    @Deprecated
    protected void setAutoRetries(final boolean newAutoRetries) {
        autoRetries = newAutoRetries;
    }

    protected void setBindAddress(final String bindAddress) {
        this.bindAddress = bindAddress;
    }

    protected void setCharSet(final CharacterSet charSet) {
        this.charSet = charSet;
    }

    /**
     * Parses the text with UberDuration.newInstance and passes the result to the UberDuration
     * overload.
     */
    @Deprecated
    protected void setConnectionRequestTimeout(final String newConnectionRequestTimeout) {
        setConnectionRequestTimeout(UberDuration.newInstance(newConnectionRequestTimeout));
    }

    @Deprecated
    protected void setConnectionRequestTimeout(final UberDuration newConnectionRequestTimeout) {
    }

    @Deprecated
    protected void setConnectionTimeToLive(final String newConnectionTimeToLive) {
        connectionTimeToLive(UberDuration.newInstance(newConnectionTimeToLive));
    }

    @Deprecated
    protected void setConnectionTimeToLive(final UberDuration newConnectionTimeToLive) {
    }

    @Deprecated
    protected void setConnectTimeout(final String newConnectTimeout) {
        // Parses the text with UberDuration.newInstance and passes the result to the UberDuration
        // overload.
        setConnectTimeout(UberDuration.newInstance(newConnectTimeout));
    }

    @Deprecated
    protected void setConnectTimeout(final UberDuration newConnectTimeout) {
    }

    protected void setEditor(final RecordEditor editor) {
        this.editor = editor;
    }

    protected void setEnvironment(final String newEnvironment) {
        environment = newEnvironment;
    }

    protected void setExternal(final boolean newExternal) {
        external = newExternal;
    }

    protected void setForceWd2(final boolean forceWd2) { // NOPMD
        this.forceWd2 = forceWd2;
    }

    protected void setHostname(final String newHostname) {
        hostname = newHostname;
    }

    protected void setHttpRequestLogging(final boolean httpRequestLogging) {
        this.httpRequestLogging = httpRequestLogging;
    }

    protected void setHttpResponseLogging(final boolean httpResponseLogging) {
        this.httpResponseLogging = httpResponseLogging;
    }

    protected void setInterceptor(final ServletProxyBuilder.Interceptor newInterceptor) {
        interceptor = newInterceptor;
    }

    protected void setJsonFailOnUnknownProperties(final boolean newJsonFailOnUnknownProperties) {
        jsonFailOnUnknownProperties = newJsonFailOnUnknownProperties;
    }

    protected void setKeepAliveDuration(final UberDuration newKeepAliveDuration) {
        keepAliveDuration = newKeepAliveDuration;
    }

    protected void setLogAuthorization(final boolean newLogAuthorization) {
        logAuthorization = newLogAuthorization;
    }

    protected void setLogContent(final boolean newLogContent) {
        logContent = newLogContent;
    }

    protected void setLogContentToStdout(final boolean newLogContentToStdout) {
        logContentToStdout = newLogContentToStdout;
    }

    protected void setLoggingClass(final Class<? extends Object> newLoggingClass) {
        loggingClass = newLoggingClass;
    }

    protected void setLoggingComponent(final String newLoggingComponent) {
        loggingComponent = newLoggingComponent;
    }

    protected void setOrigin(final String newOrigin) {
        origin = newOrigin;
    }

    protected void setPrettyPrint(final boolean newPrettyPrint) {
        prettyPrint = newPrettyPrint;
    }

    /**
     * Parses the text with UberDuration.newInstance and stores the result through the UberDuration
     * overload, so both forms end up in socketTimeout.
     */
    protected void setSocketTimeout(final String newSocketTimeout) {
        setSocketTimeout(UberDuration.newInstance(newSocketTimeout));
    }

    protected void setSocketTimeout(final UberDuration newSocketTimeout) {
        socketTimeout = newSocketTimeout;
    }

    protected void setStripUrl(final boolean newStripUrl) {
        stripUrl = newStripUrl;
    }

    /**
     * A null or empty string is not parsed. It becomes a null URL handed to setUrl(URL), so the
     * outcome depends on UrlCollection.add.
     */
    protected void setUrl(final String newUrl) {
        if ((newUrl != null) && !newUrl.isEmpty()) {
            // UrlUtil.newInstance turns the non-empty text into a URL before it is added.
            setUrl(UrlUtil.newInstance(newUrl));
        } else {
            setUrl((URL) null);
        }
    }

    /**
     * Appends rather than replaces, so two calls leave two entries. Earlier URLs stay, including
     * any shared through the copy constructor.
     */
    protected void setUrl(final URL newUrl) {
        urls.add(newUrl);
    }

    /**
     * Merges every entry of newUrls into the existing collection and keeps the entries already
     * there.
     */
    protected void setUrls(final UrlCollection newUrls) {
        urls.addAll(newUrls);
    }

    /**
     * Reduces the class to its simple name and then wraps that in a new RecordEditor. The result
     * replaces the default built in the constructor.
     */
    protected void setUserAgent(final Class<? extends Object> newUserAgent) {
        setUserAgent(newUserAgent.getSimpleName());
    }

    protected void setUserAgent(final RecordEditor newUserAgent) {
        userAgent = newUserAgent;
    }

    /**
     * Wraps the text in a new RecordEditor through the single-argument newInstance, replacing the
     * whole user agent.
     */
    protected void setUserAgent(final String newUserAgent) {
        setUserAgent(RecordEditor.newInstance(newUserAgent));
    }

    protected void setValidateAfterInactivity(final UberDuration newValidateAfterInactivity) {
        validateAfterInactivity = newValidateAfterInactivity;
    }

    /**
     * Unlike the other fluent setters, the user agent methods are protected. Only subclasses and
     * classes in this package can change the user agent through them.
     */
    protected abstract B userAgent(final Class<? extends Object> userAgent);

    protected abstract B userAgent(final RecordEditor userAgent);

    protected abstract B userAgent(final String userAgent);

}
