package uber.network.client.core.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import uber.prime.exceptions.UberRuntimeException;
import uber.prime.types.MimeType;
import uber.prime.types.UberDuration;

/**
 * Drives the HTTP client against an in-process JDK HttpServer started once for the class, with a
 * single handler for every path. The handler echoes the request body, or the path and
 * Authorization header when the body is empty, returns 503 for /busy and 429 for the first
 * /limited call, and answers OPTIONS preflights with CORS headers. Tests cover GET and POST round
 * trips, a build that must fail, a cross-origin GET, failover between two URLs, a 429 retry and
 * Basic authorization.
 */
class UberHttpClientTest {

    /**
     * Counts /limited calls for the whole class and is never reset, so only the first call ever
     * gets 429.
     */
    private static final AtomicInteger LIMITED_CALLS = new AtomicInteger();
    private static HttpServer server;
    private static String base;

    /** Echoes the request body (or its path and Authorization), answers /busy with 503 and the first /limited with 429, a preflight with CORS headers; "Expires: 0" is no date. */
    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 lets the system choose a free port; base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Because && short-circuits, only /limited calls bump the counter: the first call sees
            // 0 and gets 429, the second sees 1 and gets 200.
            final int status = "/busy".equals(path) ? 503 : "/limited".equals(path) && LIMITED_CALLS.getAndIncrement() == 0 ? 429 : 200;
            byte[] body = exchange.getRequestBody().readAllBytes();
            final String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // An empty body is replaced by the path, plus the Authorization value when sent, for
            // example "/private Basic ..." for the auth test.
            body = body.length != 0 ? body : (auth != null ? path + " " + auth : path).getBytes(StandardCharsets.UTF_8);
            final String type = exchange.getRequestHeaders().getFirst("Content-Type");
            // Echoing the request's content type keeps the reply's type matching what was sent.
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "text/plain");
            exchange.getResponseHeaders().set("Expires", "0");
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Access-Control-Allow-Origin", exchange.getRequestHeaders().getFirst("Origin"));
                exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST");
                // The allowed headers are listed with a space after the comma, which the
                // cross-origin test depends on.
                exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "X-One, X-Two");
            }
            // The declared length must equal the body's byte count, since the bytes are written
            // right after.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static String get(final UberHttpClient.UberHttpGet get) throws Exception {
        // The callback stores "status content" in the holder, and reading it after the block
        // relies on the callback having run by then.
        final AtomicReference<String> result = new AtomicReference<>();
        try (get) {
            get.get(response -> result.set(response.getStatusCode() + " " + response.getContentAsString()));
        }
        return result.get();
    }

    private static String post(final UberHttpClient.UberHttpPost post) throws Exception {
        final AtomicReference<String> result = new AtomicReference<>();
        try (post) {
            post.post(response -> result.set(response.getContentAsString()));
        }
        return result.get();
    }

    @Test
    void getAndPostReadBack() throws Exception {
        try (UberHttpClient client = UberHttpClient.builder().build()) {
            assertEquals("200 /hello", get(client.newGet(base + "/hello").build()));
            assertEquals("{\"name\":\"Ann\"}", post(client.newPost(base + "/echo").content(MimeType.APPLICATION_JSON, Map.of("name", "Ann")).build()));
            // Form encoding turns the space into "+" and the UTF-8 bytes of "ë" into %C3%AB.
            assertEquals("a=1&b=x+y&who=Zo%C3%AB", post(client.newPost(base + "/form").content(MimeType.APPLICATION_X_WWW_FORM_URL_ENCODED, "a=1&b=x y&who=Zoë").build()));
        }
    }

    @Test
    void failedSetupFailsTheBuild() {
        // Pooling with zero connections per route is expected to make build() fail with
        // UberRuntimeException.
        assertThrows(UberRuntimeException.class, () -> UberHttpClient.builder().pooling(true).maxConnectionsPerRoute(0).build());
    }

    @Test
    void crossOriginFindsHeadersListedWithSpaces() throws Exception {
        try (UberHttpClient client = UberHttpClient.builder().build()) {
            assertEquals("200 /cors", get(client.newGet(base + "/cors").crossOrigin(true).origin("http://app.example")
                    .accessControlRequestHeaders(List.of("X-One", "X-Two")).build()));
        }
    }

    @Test
    void failsOverOnRefusedConnectionAnd503() throws Exception {
        final int closedPort;
        // Binding and then closing a socket yields a port that, very likely, has no listener, so
        // the first URL is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (UberHttpClient client = UberHttpClient.builder().build()) {
            // The first URL fails, by refused connection or by 503, and the client is expected to
            // answer from the second.
            assertEquals("200 /next", get(client.newGet2("http://localhost:" + closedPort + "/gone", base + "/next").build()));
            assertEquals("200 /next", get(client.newGet2(base + "/busy", base + "/next").build()));
        }
    }

    @Test
    void retries429WhenAsked() throws Exception {
        try (UberHttpClient client = UberHttpClient.builder().build()) {
            assertEquals("200 /limited", get(client.newGet(base + "/limited").handleRetries(true).retryDelay(UberDuration.newInstance(10L)).build()));
            // Two calls means one 429 plus one retry.
            assertEquals(2, LIMITED_CALLS.get());
        }
    }

    @Test
    void sendsBasicAuthorization() throws Exception {
        try (UberHttpClient client = UberHttpClient.builder().username("ann").password("secret").build()) {
            // Basic authorization is the Base64 of "user:password" in UTF-8.
            final String expected = "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes(StandardCharsets.UTF_8));
            assertEquals("200 /private " + expected, get(client.newGet(base + "/private").build()));
        }
    }
}
