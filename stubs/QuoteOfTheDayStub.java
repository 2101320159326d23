package stubs;

/*
 * A stand-in for the quote-of-the-day web service, used by the tests and runnable by hand:
 *
 *     java stubs/QuoteOfTheDayStub.java <port> <requests per day>
 *
 * GET /api/today answers with the day's quote, picked from stubs/quotes.txt (author|quote a line), as
 * [{"q":quote,"a":author,"h":html}]; past the given number of requests in one day it answers 429.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the quote-of-the-day web service.
 */
public final class QuoteOfTheDayStub {

    /** The server */
    private final HttpServer server;

    /** The quotes (author|quote) */
    private final List<String> quotes;

    /** The number of requests allowed in one day */
    private final int limit;

    /** The day being counted */
    private LocalDate day = LocalDate.now();

    /** The requests counted on that day */
    private int count;

    /**
     * Create the stand-in and bind its server
     *
     * @param port The port to listen on (0 picks a free one)
     * @param limit The number of requests allowed in one day
     *
     * @throws IOException If the data file cannot be read or the port bound
     */
    private QuoteOfTheDayStub(final int port, final int limit) throws IOException {
        this.quotes = Files.readAllLines(Path.of("stubs/quotes.txt")).stream().filter(line -> line.contains("|")).collect(Collectors.toList());
        this.limit = limit;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.server.createContext("/", this::handle);
    }

    /**
     * Start a stand-in
     *
     * @param port The port to listen on (0 picks a free one)
     * @param limit The number of requests allowed in one day
     *
     * @return The running stand-in
     *
     * @throws IOException If the data file cannot be read or the port bound
     */
    public static QuoteOfTheDayStub start(final int port, final int limit) throws IOException {
        final QuoteOfTheDayStub stub = new QuoteOfTheDayStub(port, limit);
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
     * @throws IOException If the data file cannot be read or the port bound
     */
    public static void main(final String[] args) throws IOException {
        final QuoteOfTheDayStub stub = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("Quote of the day stand-in on http://localhost:" + stub.getPort() + "/api/today");
    }

    /**
     * Count a request against the day's limit
     *
     * @return Whether the request is within the limit
     */
    private synchronized boolean allow() {
        if (!LocalDate.now().equals(this.day)) {
            this.day = LocalDate.now();
            this.count = 0;
        }
        return ++this.count <= this.limit;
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
            if (!exchange.getRequestURI().getPath().equals("/api/today")) {
                reply(exchange, 404, "{\"error\":\"Not Found\"}");
            } else if (!allow()) {
                reply(exchange, 429, "{\"error\":\"Too many requests: limit of " + this.limit + " a day\"}");
            } else {
                final String[] quote = this.quotes.get((int) (LocalDate.now().toEpochDay() % this.quotes.size())).split("\\|", 2);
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
