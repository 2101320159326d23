// A stand-in for a stork delivery server's ping endpoint, used by the tests and runnable by hand:
//   java stubs/PingStub.java <service-mode> <host-name> [port] [down]
// HEAD and GET /delivery/ping answer 200 with <ping service-mode=".." host=".."/> built from the start arguments,
// or 500 while the stub is down. POST /stub/down and POST /stub/up switch that state while it runs.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the ping endpoint of a stork delivery server.
 */
public final class PingStub implements AutoCloseable {

    private final HttpServer server;

    private final String serviceMode;

    private final String hostName;

    private volatile boolean down;

    /**
     * Starts the stand-in on localhost.
     *
     * @param serviceMode the service mode it reports
     * @param hostName the host name it reports
     * @param port the port, 0 for a free one
     * @throws IOException when the port cannot be bound
     */
    public PingStub(final String serviceMode, final String hostName, final int port) throws IOException {
        this.serviceMode = serviceMode;
        this.hostName = hostName;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.server.createContext("/delivery/ping", this::ping);
        this.server.createContext("/stub/", this::control);
        this.server.start();
    }

    /**
     * @return the port it listens on
     */
    public int getPort() {
        return this.server.getAddress().getPort();
    }

    /**
     * @param down true to answer pings with 500, false to answer with 200
     */
    public void setDown(final boolean down) {
        this.down = down;
    }

    /**
     * Stops the stand-in.
     */
    @Override
    public void close() {
        this.server.stop(0);
    }

    private void ping(final HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            send(exchange, 405, "");
        } else if (this.down) {
            send(exchange, 500, "");
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
            send(exchange, 200, "<ping service-mode=\"" + escape(this.serviceMode) + "\" host=\"" + escape(this.hostName) + "\"/>");
        }
    }

    private void control(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !(path.equals("/stub/down") || path.equals("/stub/up"))) {
            send(exchange, 404, "");
            return;
        }
        setDown(path.equals("/stub/down"));
        send(exchange, 204, "");
    }

    private static void send(final HttpExchange exchange, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        final boolean noBody = bytes.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, noBody ? -1 : bytes.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * Runs the stand-in until the process is stopped.
     *
     * @param args service mode, host name, optional port (default 8080), optional "down" to start down
     * @throws IOException when the port cannot be bound
     */
    public static void main(final String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/PingStub.java <service-mode> <host-name> [port] [down]");
            System.exit(2);
        }
        final PingStub stub = new PingStub(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : 8080);
        stub.setDown(args.length > 3 && "down".equals(args[3]));
        System.out.println("PingStub on http://localhost:" + stub.getPort() + "/delivery/ping" + (stub.down ? " (down)" : ""));
    }
}
