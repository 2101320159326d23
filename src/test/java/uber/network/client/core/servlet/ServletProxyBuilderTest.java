/*
 * Drives proxies made by ServletProxyBuilder against a local Jetty server to check how interface
 * annotations turn into HTTP calls and typed replies. ShopServlet declares the calls, and
 * ShopHttpServlet answers them by path and method. It echoes request bodies for POST and PUT and
 * counts HEAD requests in the shared HEADS counter. start binds the server before any test and
 * records the base URL that proxy() builds each client from, and stop shuts the server down after
 * all tests. The tests cover text, JSON and XML replies, parameters kept in the URL, error
 * statuses returned as UberCallResult values, and connection failures.
 */
package uber.network.client.core.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uber.prime.types.UberCallResult;
import uber.prime.utils.ClassUtil;
import uber.prime.utils.jaxb.JaxbElement;
import uber.prime.utils.jaxb.JaxbElementAttributeAnnotation;
import uber.prime.utils.xml.XmlTypeHint;

class ServletProxyBuilderTest {

    @Path("/api")
    public interface ShopServlet extends UberHttpServlet {

        @GET
        @Path("/greet/{name}")
        @Produces("text/plain")
        String greet(@PathParam("name") String name, @QueryParam("mark") String mark);

        @GET
        @Path("/count")
        @Produces("text/plain")
        int count();

        @POST
        @Path("/item")
        @Consumes("application/json")
        @Produces("application/json")
        Item echo(Item item);

        @GET
        @Path("/item.xml")
        @Produces("application/xml")
        XmlItem xmlItem();

        @GET
        @Path("/item")
        @Produces("application/json")
        @XmlTypeHint(Item.class)
        UberCallResult<Item> item();

        /**
         * touch and probe share one HEAD path, and the server answers every HEAD without a body
         * and only bumps HEADS.
         */
        @HEAD
        @Path("/item")
        void touch();

        @HEAD
        @Path("/item")
        @XmlTypeHint(Void.class)
        UberCallResult<Void> probe();

        /**
         * The server sends the raw body straight back, so the reply only parses as the same Item
         * if tag went into the URL rather than into the body.
         */
        @POST
        @Path("/item")
        @Consumes("application/json")
        @Produces("application/json")
        Item echoTagged(Item item, @QueryOptionalParam(name = "tag") String tag);

        /**
         * The day is formatted with this pattern into the path, and the server matches one fixed
         * path literally, so any other formatting falls through to the 404 branch.
         */
        @PUT
        @Path("/item/{day}")
        @Consumes("application/json")
        @Produces("application/json")
        Item store(@PathParamDate(name = "day", format = "yyyy-MM-dd") Calendar day, Item item);

        /**
         * The server has no /missing path, so this call always meets the 404 branch with its
         * X-ErrorMessage header.
         */
        @GET
        @Path("/missing/{id}")
        @Produces("text/plain")
        @XmlTypeHint(String.class)
        UberCallResult<String> missing(@PathParam("id") int id);
    }

    /**
     * Plain public fields with no annotations, sent and read as JSON by the proxy.
     */
    public static class Item {
        public String name;
        public int price;
    }

    @JaxbElement(name = "item")
    public static class XmlItem {
        @JaxbElementAttributeAnnotation(name = "name")
        private String name;
        @JaxbElementAttributeAnnotation(name = "price")
        private int price;

        @ClassUtil.NewInstanceConstructor
        public XmlItem() {
        }
    }

    /**
     * Shared across tests; callsReturnTypedReplies checks exact counts, so it holds only while no
     * other test sends a HEAD request.
     */
    private static final AtomicInteger HEADS = new AtomicInteger();
    private static Server server;
    private static String base;

    /** Serves the ShopServlet paths. */
    static class ShopHttpServlet extends HttpServlet {
        @Override
        protected void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
            final String path = request.getPathInfo();
            // HEAD is tested before any path, so touch and probe both end here and get the default
            // status with an empty body.
            if ("HEAD".equals(request.getMethod())) {
                HEADS.incrementAndGet();
            } else if (path.startsWith("/greet/")) {
                // substring(7) drops the seven characters of /greet/, so /greet/X with mark !
                // gives Hello X!.
                reply(response, 200, "text/plain", "Hello " + path.substring(7) + request.getParameter("mark"));
            } else if ("/count".equals(path)) {
                reply(response, 200, "text/plain", "42");
            } else if ("/item".equals(path) || "/item/2024-03-05".equals(path)) {
                // Any method other than GET on these paths (POST or PUT) gets its own body back,
                // which is how the tests see what the proxy sent.
                final boolean post = !"GET".equals(request.getMethod());
                reply(response, 200, "application/json", post ? new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "{\"name\":\"lamp\",\"price\":12}");
            } else if ("/item.xml".equals(path)) {
                reply(response, 200, "application/xml", "<item name=\"lamp\" price=\"12\"/>");
            } else {
                // The proxy is expected to carry this header into the error message of the
                // returned UberCallResult.
                response.setHeader("X-ErrorMessage", "No such item: " + path);
                reply(response, 404, "text/plain", "not found");
            }
        }

        private static void reply(final HttpServletResponse response, final int status, final String type, final String body) throws IOException {
            response.setStatus(status);
            response.setContentType(type);
            response.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, and the real one is read from the connector
        // after start.
        server = new Server(new InetSocketAddress("localhost", 0));
        final ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ShopHttpServlet()), "/api/*");
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static ShopServlet proxy(final String url) {
        return ServletProxyBuilder.<ShopServlet>builder().interfaceClass(ShopServlet.class).url(url).build();
    }

    @Test
    void callsReturnTypedReplies() {
        final ShopServlet shop = proxy(base);
        assertEquals("Hello Ann!", shop.greet("Ann", "!"));
        assertEquals(42, shop.count());
        final Item item = new Item();
        item.name = "pen";
        item.price = 3;
        final Item echoed = shop.echo(item);
        assertEquals("pen", echoed.name);
        assertEquals(3, echoed.price);
        final XmlItem xmlItem = shop.xmlItem();
        assertEquals("lamp", xmlItem.name);
        assertEquals(12, xmlItem.price);
        final UberCallResult<Item> result = shop.item();
        assertFalse(result.isError());
        assertEquals("lamp", result.getResult().name);
        shop.touch();
        // touch is the first HEAD in this class, so the counter reads 1 after it and 2 after
        // probe.
        assertEquals(1, HEADS.get());
        // a HEAD reply has no entity: the UberCallResult<Void> is a success
        assertFalse(shop.probe().isError());
        assertEquals(2, HEADS.get());
    }

    @Test
    void urlParametersStayOutOfTheBody() {
        final ShopServlet shop = proxy(base);
        final Item item = new Item();
        item.name = "pen";
        assertEquals("pen", shop.echoTagged(item, "new").name);
        assertEquals("pen", shop.store(new GregorianCalendar(2024, Calendar.MARCH, 5), item).name);
    }

    @Test
    void errorStatusComesBackAsCallResult() {
        // A 404 comes back as an error result, not as an exception.
        final UberCallResult<String> result = proxy(base).missing(7);
        assertTrue(result.isError());
        assertEquals(404, result.getErrorCode());
        assertEquals("No such item: /missing/7", result.getErrorMessage());
    }

    @Test
    void closedPortComesBackAsHostUnreachable() throws Exception {
        // The socket is closed right away, so the port was free a moment ago and a connection to
        // it is expected to be refused.
        final int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A refused connection is expected as an error result with code 800 instead of a thrown
        // exception.
        final UberCallResult<Item> result = proxy("http://localhost:" + closedPort).item();
        assertTrue(result.isError());
        assertEquals(800, result.getErrorCode());
    }

    @Test
    void unknownHostComesBackAs805() {
        // .invalid never resolves (RFC 6761), so no remote host is called.
        final UberCallResult<Item> result = proxy("http://no-such-host.invalid").item();
        // The host name is expected in the message, so a failed lookup can be told apart from
        // other errors.
        assertEquals(805, result.getErrorCode());
        assertTrue(result.getErrorMessage().contains("no-such-host.invalid"), result.getErrorMessage());
    }
}
