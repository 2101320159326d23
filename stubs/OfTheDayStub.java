package stubs;

/*
 * A stand-in for the joke-of-the-day and quote-of-the-day web services, used by the tests and runnable by hand:
 *
 *     java stubs/OfTheDayStub.java <port> <requests per day>
 *
 * GET /jod answers with the day's joke, picked from stubs/jokes.txt (title|clean|racial|text a line), in the joke
 * service's JSON shape. GET /api/today answers with the day's quote, picked from stubs/quotes.txt (author|quote a
 * line), as [{"q":quote,"a":author,"h":html}]. Past the given number of requests in one day to either service, that
 * service answers 429.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the joke-of-the-day and quote-of-the-day web services.
 */
public final class OfTheDayStub {

    /** The server */
    private final HttpServer server;

    /** The jokes (title|clean|racial|text) */
    private final List<String> jokes;

    /** The quotes (author|quote) */
    private final List<String> quotes;

    /** The number of requests allowed in one day, per service */
    private final int limit;

    /** The day being counted */
    private LocalDate day = LocalDate.now();

    /** The requests counted on that day, by path */
    private final Map<String, Integer> counts = new HashMap<>();

    /**
     * Create the stand-in and bind its server
     *
     * @param port The port to listen on (0 picks a free one)
     * @param limit The number of requests allowed in one day, per service
     *
     * @throws IOException If a data file cannot be read or the port bound
     */
    private OfTheDayStub(final int port, final int limit) throws IOException {
        this.jokes = read("stubs/jokes.txt");
        this.quotes = read("stubs/quotes.txt");
        this.limit = limit;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.server.createContext("/", this::handle);
    }

    /**
     * Start a stand-in
     *
     * @param port The port to listen on (0 picks a free one)
     * @param limit The number of requests allowed in one day, per service
     *
     * @return The running stand-in
     *
     * @throws IOException If a data file cannot be read or the port bound
     */
    public static OfTheDayStub start(final int port, final int limit) throws IOException {
        final OfTheDayStub stub = new OfTheDayStub(port, limit);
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
     * Start a stand-in from the command line: {@code <port> <requests per day>}
     *
     * @param args The arguments
     *
     * @throws IOException If a data file cannot be read or the port bound
     */
    public static void main(final String[] args) throws IOException {
        final OfTheDayStub stub = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("Joke of the day stand-in on http://localhost:" + stub.getPort() + "/jod");
        System.out.println("Quote of the day stand-in on http://localhost:" + stub.getPort() + "/api/today");
    }

    /**
     * Read the data lines (those with a '|') of a data file
     *
     * @param file The file
     *
     * @return The lines
     *
     * @throws IOException If the file cannot be read
     */
    private static List<String> read(final String file) throws IOException {
        return Files.readAllLines(Path.of(file)).stream().filter(line -> line.contains("|")).collect(Collectors.toList());
    }

    /**
     * Count a request against its service's limit for the day
     *
     * @param path The service's path
     *
     * @return Whether the request is within the limit
     */
    private synchronized boolean allow(final String path) {
        if (!LocalDate.now().equals(this.day)) {
            this.day = LocalDate.now();
            this.counts.clear();
        }
        return this.counts.merge(path, 1, Integer::sum) <= this.limit;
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
            final String path = exchange.getRequestURI().getPath();
            final LocalDate today = LocalDate.now();
            if (!path.equals("/jod") && !path.equals("/api/today")) {
                reply(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
            } else if (!allow(path)) {
                reply(exchange, 429, "{\"error\":{\"code\":429,\"message\":\"Too Many Requests: rate limit of " + this.limit + " requests a day\"}}");
            } else if (path.equals("/jod")) {
                final int index = (int) (today.toEpochDay() % this.jokes.size());
                final String[] joke = this.jokes.get(index).split("\\|", 4);
                reply(exchange, 200, "{\"success\":{\"total\":1},\"contents\":{\"copyright\":\"stand-in jokes\",\"jokes\":{"
                                     + "\"description\":\"Joke of the day\",\"language\":\"en\",\"background\":\"\",\"category\":\"jod\","
                                     + "\"date\":\"" + today + "\",\"joke\":{\"title\":" + json(joke[0]) + ",\"lang\":\"en\",\"length\":\"" + joke[3].length()
                                     + "\",\"clean\":\"" + joke[1] + "\",\"racial\":\"" + joke[2] + "\",\"date\":\"" + today + "\",\"id\":\"joke-" + (index + 1)
                                     + "\",\"text\":" + json(joke[3]) + "}}}}");
            } else {
                final String[] quote = this.quotes.get((int) (today.toEpochDay() % this.quotes.size())).split("\\|", 2);
                final String html = "<blockquote>&ldquo;" + html(quote[1]) + "&rdquo; &mdash; <footer>" + html(quote[0]) + "</footer></blockquote>";
                reply(exchange, 200, "[{\"q\":" + json(quote[1]) + ",\"a\":" + json(quote[0]) + ",\"h\":" + json(html) + "}]");
            }
        }
    }

    /**
     * Escape a text for HTML
     *
     * @param text The text
     *
     * @return The escaped text
     */
    private static String html(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Write a text as a JSON string
     *
     * @param text The text
     *
     * @return The JSON string
     */
    private static String json(final String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Send a JSON reply
     *
     * @param exchange The exchange
     * @param status The HTTP status
     * @param json The body
     *
     * @throws IOException If the reply cannot be written
     */
    private static void reply(final HttpExchange exchange, final int status, final String json) throws IOException {
        final byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
