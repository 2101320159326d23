package uber.network.server.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uber.network.client.core.utils.GreetingApi;
import uber.network.server.core.jetty.UberJettyServerWrapper;
import uber.network.server.core.utils.filters.UserAuthenticationFilter;
import uber.network.server.core.webapp.WebAppConfigFile;
import uber.prime.types.XmlContent;
import uber.prime.utils.jaxb.JAXBUtil;

/**
 * The Jetty server kit, through {@link ServletUtil} as a caller outside the package uses it, checked with HTTP requests.
 */
public class ServletUtilTest {
    /**
     * HTTP/1.1 is forced, which the request log line checked in
     * requestLogWritesLinesAndPostsToTheListener expects.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * Server threads append here while the test thread reads, hence a copy-on-write list.
     */
    private static final List<String> POSTED = new CopyOnWriteArrayList<>();
    /**
     * Captured at class load, before start() runs, so it also holds what the filter logs while the
     * shared server starts.
     */
    private static final List<String> AUTH_LOG = GreetingApi.Logs.capture(UserAuthenticationFilter.class.getName());
    /**
     * Echo is mapped under /secure, /admin and /browse as well, so requests that pass a filter or
     * constraint end in its greeting.
     */
    private static final String ECHO = servlet("echo", Echo.class, "/echo", "/secure/*", "/admin/*", "/browse/*");
    private static final String ADMIN_ONLY = "<security-constraint><web-resource-collection><web-resource-name>admin</web-resource-name>"
            + "<url-pattern>/admin/*</url-pattern></web-resource-collection><auth-constraint><role-name>admin</role-name></auth-constraint>"
            + "<user-data-constraint><transport-guarantee>NONE</transport-guarantee></user-data-constraint></security-constraint>"
            + "<login-config><auth-method>BASIC</auth-method></login-config>";

    @TempDir
    static Path www;
    private static Server server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // Serves as the welcome page and as the body compressed in the gzip check.
        Files.writeString(www.resolve("index.html"), "<html><body>" + "welcome to the kit ".repeat(10) + "</body></html>");
        // The realm name kit comes back in the WWW-Authenticate challenge for /admin.
        final HashLoginService loginService = new HashLoginService("kit");
        loginService.setUserStore(new UserStore());
        server = start(ECHO
                + "<filter><filter-name>auth</filter-name><filter-class>" + UserAuthenticationFilter.class.getName()
                + "</filter-class>" + param("username", "joe") + param("password", "se:cret") + "</filter>"
                + "<filter-mapping><filter-name>auth</filter-name><url-pattern>/secure/*</url-pattern></filter-mapping>"
                + ADMIN_ONLY
                + "<session-config><session-timeout>5</session-timeout></session-config>", loginService);
        // getURI() ends with the context path /kit and no slash, so one is added and tests pass
        // relative paths.
        base = server.getURI() + "/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void servesServletsStaticFilesErrorPagesAndGzip() throws Exception {
        assertEquals("echo hello", get("echo").body());
        // Set by Configurer, which proves the factory named in Echo's @UberServletConfiguration
        // ran on this server.
        assertEquals("yes", server.getAttribute("configured"));
        assertFalse(server.getChildHandlerByClass(UberWebAppContext.class).getServletHandler().getServlet("echo").isAsyncSupported());
        // The empty path falls to the welcome-file list, so index.html from the temp directory is
        // served.
        assertTrue(get("").body().contains("welcome to the kit"));

        final HttpResponse<String> missing = get("missing.txt");
        assertEquals(404, missing.statusCode());
        assertTrue(missing.body().contains("<title>Error 404"));

        // java.net.http.HttpClient does not decompress bodies, so the Content-Encoding header
        // reaches the test as sent.
        assertEquals("gzip", get("index.html", "Accept-Encoding", "gzip").headers().firstValue("Content-Encoding").orElse(""));
    }

    @Test
    void requestLogWritesLinesAndPostsToTheListener() throws Exception {
        // Captured before the request so the log line for it is collected.
        final List<String> lines = GreetingApi.Logs.capture(NCSARequestLog.class.getName());
        get("echo?logged");

        // The listener may run after the client already has its response, so this polls up to 50
        // times every 20 ms, about one second, before failing.
        for (int i = 0; i < 50 && !POSTED.contains("/kit/echo?logged"); i++) {
            Thread.sleep(20);
        }
        assertTrue(POSTED.contains("/kit/echo?logged"));
        // The NCSA line quotes the request line and follows it with the status.
        assertTrue(lines.stream().anyMatch(line -> line.contains("\"GET /kit/echo?logged HTTP/1.1\" 200")));
        final UberWebAppContext context = server.getChildHandlerByClass(UberWebAppContext.class);
        // The servlet history keeps the URI without its query string.
        assertTrue(context.getServletHistory().getServletHistory().stream().anyMatch(r -> r.getRequestUI().equals("/kit/echo") && r.getStatusCode() == 200));
    }

    @Test
    void multipartUploadReachesTheServlet() throws Exception {
        // A multipart body with boundary b: one part named file with filename a.txt and content
        // uploaded, CRLF line ends, closed by --b--.
        final String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\nuploaded\r\n--b--\r\n";
        final HttpRequest request = HttpRequest.newBuilder(URI.create(base + "echo")).header("Content-Type", "multipart/form-data; boundary=b")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        // Echo answers filename=content; its @MultipartConfig is what lets getPart read the part.
        assertEquals("a.txt=uploaded", CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void userAuthenticationFilterChecksBasicCredentials() throws Exception {
        final HttpResponse<String> none = get("secure/x");
        assertEquals(401, none.statusCode());
        assertTrue(none.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
        assertEquals(401, get("secure/x", "Authorization", basic("joe:wrong")).statusCode());
        // The password contains a colon, so joe:se:cret only logs in if the filter splits the
        // decoded credentials at the first colon.
        assertEquals("echo hello", get("secure/x", "Authorization", basic("joe:se:cret")).body());
        // The filter logs its configured password masked, and the clear text must appear in no
        // captured line.
        assertTrue(AUTH_LOG.stream().anyMatch(line -> line.contains("password = ********")));
        assertTrue(AUTH_LOG.stream().noneMatch(line -> line.contains("se:cret")), AUTH_LOG::toString);
    }

    @Test
    void userAgentFilterGuardsDirectories() throws Exception {
        // The UserAgentFilter is named by string and allows agents matching ^Mozilla; no login
        // service is given since this descriptor has no constraint.
        final Server agents = start(ECHO
                + "<filter><filter-name>agent</filter-name><filter-class>uber.network.server.core.utils.filters.UserAgentFilter</filter-class>"
                + param("allow", "^Mozilla") + "</filter>"
                + "<filter-mapping><filter-name>agent</filter-name><url-pattern>/browse/*</url-pattern></filter-mapping>", null);
        try {
            final String dir = agents.getURI() + "/browse/dir/";
            // A directory path with a trailing slash is refused to curl but served to Mozilla,
            // while a file path under /browse reaches Echo whatever the agent.
            assertEquals(403, send(dir, "User-Agent", "curl/8").statusCode());
            assertEquals(200, send(dir, "User-Agent", "Mozilla/5.0").statusCode());
            assertEquals(200, send(agents.getURI() + "/browse/file", "User-Agent", "curl/8").statusCode());
        }
        finally {
            agents.stop();
        }
    }

    @Test
    void sessionsAreUberSessionsWithTheCacheMXBeanOnJmx() throws Exception {
        // With ?session, Echo prints the session class and its max inactive interval: five minutes
        // from session-config give 300 seconds.
        assertEquals("UberSession 300", get("echo?session").body());

        final MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
        // The trailing ,* lets the pattern match names with further key properties;
        // CurrentSessionCount comes back as a Long, hence the cast.
        assertTrue(jmx.queryNames(new ObjectName("com.example:Type=UberSessionCache,*"), null).stream()
                .anyMatch(name -> (long) attribute(jmx, name, "CurrentSessionCount") > 0));
    }

    @Test
    void securityConstraintRefusesUnauthenticatedRequests() throws Exception {
        final HttpResponse<String> refused = get("admin/x");
        assertEquals(401, refused.statusCode());
        assertTrue(refused.headers().firstValue("WWW-Authenticate").orElse("").contains("realm=\"kit\""));
    }

    @Test
    void unpublishRemovesAServletAndShutdownStopsTheServer() throws Exception {
        // A separate server, so removing Echo does not affect the shared one.
        final Server other = start(ECHO, null);
        final UberJettyServerWrapper wrapper = new UberJettyServerWrapper(other.getURI().toURL(), other);
        final List<String> lines = GreetingApi.Logs.capture(ServletUtil.class.getName());

        assertEquals(200, send(other.getURI() + "/echo").statusCode());
        // HttpServlet, only Echo's superclass, was never published, so unpublish reports false;
        // Echo itself is removed and /echo then answers 404.
        assertFalse(wrapper.unpublish(HttpServlet.class));
        assertTrue(wrapper.unpublish(Echo.class));
        assertEquals(404, send(other.getURI() + "/echo").statusCode());

        wrapper.shutdown();
        assertTrue(other.isStopped());
        // The log names the configured URL with port 0, not the port actually bound.
        assertTrue(lines.stream().anyMatch(line -> line.contains("Unregistered http://localhost:0/kit")));
    }

    @Test
    void unknownServletClassOrMissingLoginServiceIsRefused() {
        // An unknown servlet class, and a security constraint without a login service, both make
        // createServer throw.
        assertThrows(ServletUtil.ServletUtilException.class, () -> start(servlet("ghost", "no.such.Servlet", "/ghost"), null));
        assertThrows(ServletUtil.ServletUtilException.class, () -> start(ECHO + ADMIN_ONLY, null));
    }

    /**
     * Answers GET with its greeting (or its session), and POST with the uploaded part.
     */
    @MultipartConfig
    @UberServletConfiguration(factory = Configurer.class)
    public static class Echo extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
            // Without a session parameter the greeting comes from the init parameter, hello in
            // every descriptor here; with it a session is created.
            response.getWriter().print(request.getParameter("session") == null ? "echo " + getInitParameter("greeting")
                    : request.getSession(true).getClass().getSimpleName() + " " + request.getSession().getMaxInactiveInterval());
        }

        @Override
        protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
            // The part name file matches the multipart body sent by
            // multipartUploadReachesTheServlet.
            final Part part = request.getPart("file");
            response.getWriter().print(part.getSubmittedFileName() + "=" + new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Marks the server it configures.
     */
    public static class Configurer extends UberServletFactorySkeleton {
        @Override
        public void configure(final Server server) {
            server.setAttribute("configured", "yes");
        }
    }

    /**
     * Wraps the given elements in a web-app named kit with index.html as welcome file, unmarshals
     * it into WebAppConfigFile through JAXB and creates the server on port 0. loginService may be
     * null only when the body has no security constraint, else createServer throws.
     */
    private static Server start(final String body, final HashLoginService loginService) throws Exception {
        final String xml = "<web-app id=\"kit\" version=\"3.1\"><display-name>kit</display-name>" + body
                + "<welcome-file-list><welcome-file>index.html</welcome-file></welcome-file-list></web-app>";
        return ServletUtil.createServer(new URL("http://localhost:0/kit"), JAXBUtil.unmarshall(WebAppConfigFile.class, new XmlContent(xml)),
                www.toString(), loginService, (request, response) -> POSTED.add(request.getRequestURI() + "?" + request.getQueryString()));
    }

    /**
     * servletClass may be a Class or a plain class name, so names of classes that do not exist can
     * be used too. Each pattern adds one servlet-mapping, and a negative load-on-startup leaves
     * loading to the container.
     */
    private static String servlet(final String name, final Object servletClass, final String... patterns) {
        final StringBuilder xml = new StringBuilder("<servlet><servlet-name>").append(name).append("</servlet-name><display-name>").append(name)
                .append("</display-name><servlet-class>").append(servletClass instanceof Class ? ((Class<?>) servletClass).getName() : servletClass)
                .append("</servlet-class>").append(param("greeting", "hello")).append("<load-on-startup>-1</load-on-startup></servlet>");
        for (final String pattern : patterns) {
            xml.append("<servlet-mapping><servlet-name>").append(name).append("</servlet-name><url-pattern>").append(pattern).append("</url-pattern></servlet-mapping>");
        }
        return xml.toString();
    }

    private static String param(final String name, final String value) {
        return "<init-param><param-name>" + name + "</param-name><param-value>" + value + "</param-value></init-param>";
    }

    /**
     * For example basic("joe:se:cret") Base64-encodes the whole string, colons included, after the
     * prefix Basic.
     */
    private static String basic(final String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    private static HttpResponse<String> get(final String path, final String... headers) throws Exception {
        return send(base + path, headers);
    }

    private static HttpResponse<String> send(final String url, final String... headers) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        // HttpRequest.Builder.headers rejects an empty array, so it is called only when name,
        // value pairs were given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Wraps JMX checked exceptions so the lookup fits inside a stream lambda.
     */
    private static Object attribute(final MBeanServer jmx, final ObjectName name, final String attribute) {
        try {
            return jmx.getAttribute(name, attribute);
        }
        catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
