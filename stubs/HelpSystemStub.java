package stubs;

/*
 * A stand-in for the context help system, used by the tests and runnable by hand:
 *
 *     java stubs/HelpSystemStub.java <port>
 *
 * GET /client.php?module=..[&ref=..] or ?type=..[&ref=..] answers with the matching entries of
 * stubs/contexthelp.txt as <contexthelpData><contextHelp>..</contextHelp>..</contexthelpData> (an empty list when
 * none matches).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the context help system.
 */
public final class HelpSystemStub {

    /** The columns of the data file; the first three select, the others are the entry's elements */
    private static final String[] COLUMNS = { "module", "type", "ref", "id", "text", "desc", "html", "url", "editurl", "duration" };

    /** The server */
    private final HttpServer server;

    /** The entries (one line of the data file each) */
    private final List<String[]> entries;

    /**
     * Create the stand-in and bind its server
     *
     * @param port The port to listen on (0 picks a free one)
     *
     * @throws IOException If the data file cannot be read or the port bound
     */
    private HelpSystemStub(final int port) throws IOException {
        this.entries = Files.readAllLines(Path.of("stubs/contexthelp.txt")).stream()
                            .filter(line -> !line.startsWith("#") && line.contains("|"))
                            .map(line -> line.split("\\|", COLUMNS.length))
                            .collect(Collectors.toList());
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.server.createContext("/", this::handle);
    }

    /**
     * Start a stand-in
     *
     * @param port The port to listen on (0 picks a free one)
     *
     * @return The running stand-in
     *
     * @throws IOException If the data file cannot be read or the port bound
     */
    public static HelpSystemStub start(final int port) throws IOException {
        final HelpSystemStub stub = new HelpSystemStub(port);
        stub.server.start();
        return stub;
    }

    /**
     * Return the port the stand-in listens on
     *
     * @return The port
     */
    public int getPort() {
        return this.server.getAddress().getPort();
    }

    /**
     * Stop the stand-in
     */
    public void stop() {
        this.server.stop(0);
    }

    /**
     * Start a stand-in from the command line: {@code <port>}
     *
     * @param args The arguments
     *
     * @throws IOException If the data file cannot be read or the port bound
     */
    public static void main(final String[] args) throws IOException {
        final HelpSystemStub stub = start(Integer.parseInt(args[0]));
        System.out.println("Help system stand-in on http://localhost:" + stub.getPort() + "/client.php");
    }

    /**
     * Answer one request
     *
     * @param exchange The exchange
     *
     * @throws IOException If the reply cannot be written
     */
    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestURI().getPath().equals("/client.php")) {
                reply(exchange, 404, "text/plain", "Not Found");
                return;
            }
            final Map<String, String> query = new HashMap<>();
            final String raw = exchange.getRequestURI().getRawQuery();
            for (final String pair : raw == null ? new String[0] : raw.split("&")) {
                final String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
            final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><contexthelpData>");
            for (final String[] entry : this.entries) {
                boolean selected = true;
                for (int i = 0; i < 3; i++) {
                    selected &= !query.containsKey(COLUMNS[i]) || query.get(COLUMNS[i]).equals(entry[i]);
                }
                if (selected) {
                    xml.append("<contextHelp>");
                    for (int i = 1; i < COLUMNS.length; i++) {
                        xml.append('<').append(COLUMNS[i]).append('>').append(escape(entry[i])).append("</").append(COLUMNS[i]).append('>');
                    }
                    xml.append("</contextHelp>");
                }
            }
            reply(exchange, 200, "application/xml", xml.append("</contexthelpData>").toString());
        }
    }

    /**
     * Escape a text for XML
     *
     * @param text The text
     *
     * @return The escaped text
     */
    private static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Send a reply
     *
     * @param exchange The exchange
     * @param status The HTTP status
     * @param contentType The content type
     * @param text The body
     *
     * @throws IOException If the reply cannot be written
     */
    private static void reply(final HttpExchange exchange, final int status, final String contentType, final String text) throws IOException {
        final byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
