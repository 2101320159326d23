package stubs;

/*
 * A stand-in for the joke-of-the-day web service, used by the tests and runnable by hand:
 *
 *     java stubs/JokeOfTheDayStub.java <port> <requests per day>
 *
 * GET /jod answers with the day's joke, picked from stubs/jokes.txt (title|clean|racial|text a line), in the
 * service's JSON shape; past the given number of requests in one day it answers 429.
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
 * Stand-in for the joke-of-the-day web service.
 */
public final class JokeOfTheDayStub {

    /** The server */
    private final HttpServer server;

    /** The jokes (title|clean|racial|text) */
    private final List<String> jokes;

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
    private JokeOfTheDayStub(final int port, final int limit) throws IOException {
        this.jokes = Files.readAllLines(Path.of("stubs/jokes.txt")).stream().filter(line -> line.contains("|")).collect(Collectors.toList());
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
    public static JokeOfTheDayStub start(final int port, final int limit) throws IOException {
        final JokeOfTheDayStub stub = new JokeOfTheDayStub(port, limit);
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
        final JokeOfTheDayStub stub = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("Joke of the day stand-in on http://localhost:" + stub.getPort() + "/jod");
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
            if (!exchange.getRequestURI().getPath().equals("/jod")) {
                reply(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
            } else if (!allow()) {
                reply(exchange, 429, "{\"error\":{\"code\":429,\"message\":\"Too Many Requests: rate limit of " + this.limit + " requests a day\"}}");
            } else {
                final LocalDate today = LocalDate.now();
                final int index = (int) (today.toEpochDay() % this.jokes.size());
                final String[] joke = this.jokes.get(index).split("\\|", 4);
                reply(exchange, 200, "{\"success\":{\"total\":1},\"contents\":{\"copyright\":\"stand-in jokes\",\"jokes\":{"
                                     + "\"description\":\"Joke of the day\",\"language\":\"en\",\"background\":\"\",\"category\":\"jod\","
                                     + "\"date\":\"" + today + "\",\"joke\":{\"title\":" + quote(joke[0]) + ",\"lang\":\"en\",\"length\":\"" + joke[3].length()
                                     + "\",\"clean\":\"" + joke[1] + "\",\"racial\":\"" + joke[2] + "\",\"date\":\"" + today + "\",\"id\":\"joke-" + (index + 1)
                                     + "\",\"text\":" + quote(joke[3]) + "}}}}");
            }
        }
    }

    /**
     * Write a text as a JSON string
     *
     * @param text The text
     *
     * @return The JSON string
     */
    private static String quote(final String text) {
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
