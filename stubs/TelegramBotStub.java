package stubs;

/*
 * A stand-in for the Telegram Bot API (one bot), used by the tests and runnable by hand:
 *
 *     java stubs/TelegramBotStub.java <token> <port> [chatId ...]
 *
 * It answers /bot<token>/<method> for getMe, getWebhookInfo, setWebhook, deleteWebhook and sendMessage
 * with the API's JSON envelope, keeps the web hook URL it is given, and sends messages only to the chats
 * named at its start (HTML and MarkdownV2 texts are parsed into the plain text and its entities).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Telegram Bot API serving one bot.
 */
public final class TelegramBotStub {

    /** A "key": value pair of a flat JSON object (string, number or literal value) */
    private static final Pattern FIELD = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[-+\\w.]+)");

    /** The characters MarkdownV2 reserves (they must be escaped with a backslash) */
    private static final String RESERVED = "_*[]()~`>#+-=|{}.!";

    /** The HTML tags understood, with the entity type each one yields */
    private static final Map<String, String> TAGS = Map.of("b", "bold", "strong", "bold", "i", "italic", "em", "italic",
                                                           "u", "underline", "s", "strikethrough", "code", "code", "pre", "pre");

    /** The MarkdownV2 markers understood, with the entity type each one yields */
    private static final Map<Character, String> MARKERS = Map.of('*', "bold", '_', "italic", '~', "strikethrough", '`', "code");

    /** The server */
    private final HttpServer server;

    /** The bot's token */
    private final String token;

    /** The bot's user ID (the number before the colon of the token) */
    private final long botUserId;

    /** The chats messages can be sent to */
    private final Set<Long> chats = ConcurrentHashMap.newKeySet();

    /** The last message ID handed out */
    private final AtomicLong messageId = new AtomicLong();

    /** The web hook URL ("" when none is set) */
    private volatile String webHook = "";

    /**
     * Create the stand-in and bind its server
     *
     * @param token The bot token (NNNN:secret)
     * @param port The port to listen on (0 picks a free one)
     * @param chatIds The chats known to the bot
     *
     * @throws IOException If the port cannot be bound
     */
    private TelegramBotStub(final String token, final int port, final long... chatIds) throws IOException {
        this.token = token;
        this.botUserId = Long.parseLong(token.substring(0, token.indexOf(':')));
        for (final long chatId : chatIds) {
            this.chats.add(chatId);
        }
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.server.createContext("/", this::handle);
    }

    /**
     * Start a stand-in
     *
     * @param token The bot token (NNNN:secret)
     * @param port The port to listen on (0 picks a free one)
     * @param chatIds The chats known to the bot
     *
     * @return The running stand-in
     *
     * @throws IOException If the port cannot be bound
     */
    public static TelegramBotStub start(final String token, final int port, final long... chatIds) throws IOException {
        final TelegramBotStub stub = new TelegramBotStub(token, port, chatIds);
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
     * Start a stand-in from the command line: {@code <token> <port> [chatId ...]}
     *
     * @param args The arguments
     *
     * @throws IOException If the port cannot be bound
     */
    public static void main(final String[] args) throws IOException {
        final long[] chatIds = new long[args.length - 2];
        for (int i = 2; i < args.length; i++) {
            chatIds[i - 2] = Long.parseLong(args[i]);
        }
        final TelegramBotStub stub = start(args[0], Integer.parseInt(args[1]), chatIds);
        System.out.println("Telegram Bot API stand-in on http://localhost:" + stub.getPort() + "/bot<token>/<method>");
    }

    /**
     * Answer one call
     *
     * @param exchange The exchange
     *
     * @throws IOException If the reply cannot be written
     */
    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            // getPath() decodes the path, so a token sent URL-encoded (%3A for the colon) matches too
            final String[] parts = exchange.getRequestURI().getPath().split("/");
            if (parts.length != 3 || !parts[1].startsWith("bot")) {
                fail(exchange, 404, "Not Found");
            } else if (!parts[1].equals("bot" + this.token)) {
                fail(exchange, 401, "Unauthorized");
            } else {
                // Only a JSON body is read here, so parameters sent as a query string, form fields
                // or multipart are ignored and sendMessage then fails for want of chat_id; the
                // Telegram Bot API accepts all four ways.
                final Map<String, String> params = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                switch (parts[2]) {
                    case "getMe"          : ok(exchange, botUser()); break;
                    case "getWebhookInfo" : ok(exchange, "{\"url\":" + quote(this.webHook) + ",\"has_custom_certificate\":false,\"pending_update_count\":0}"); break;
                    // Any URL is kept, including an empty or plain-HTTP one; Telegram rejects a
                    // web hook URL that is not HTTPS.
                    case "setWebhook"     : setWebHook(exchange, params.getOrDefault("url", "")); break;
                    case "deleteWebhook"  : setWebHook(exchange, ""); break;
                    case "sendMessage"    : sendMessage(exchange, params); break;
                    default               : fail(exchange, 404, "Not Found"); break;
                }
            }
        }
    }

    /**
     * Set (or, given "", delete) the web hook
     *
     * @param exchange The exchange
     * @param url The new web hook URL
     *
     * @throws IOException If the reply cannot be written
     */
    private void setWebHook(final HttpExchange exchange, final String url) throws IOException {
        final String description;
        if (url.isEmpty()) {
            description = this.webHook.isEmpty() ? "Webhook is already deleted" : "Webhook was deleted";
        } else {
            description = url.equals(this.webHook) ? "Webhook is already set" : "Webhook was set";
        }
        this.webHook = url;
        reply(exchange, 200, "{\"ok\":true,\"result\":true,\"description\":" + quote(description) + "}");
    }

    /**
     * Send a message to a known chat and return it
     *
     * @param exchange The exchange
     * @param params The call parameters
     *
     * @throws IOException If the reply cannot be written
     */
    private void sendMessage(final HttpExchange exchange, final Map<String, String> params) throws IOException {
        final String text = params.getOrDefault("text", "");
        final String parseMode = params.get("parse_mode");
        final long chatId;
        try {
            // Only a numeric chat_id is accepted; Telegram also takes an @channelusername string
            // here.
            chatId = Long.parseLong(params.getOrDefault("chat_id", ""));
        } catch (final NumberFormatException e) {
            fail(exchange, 400, "Bad Request: chat_id is empty");
            return;
        }
        if (!this.chats.contains(chatId)) {
            fail(exchange, 400, "Bad Request: chat not found");
            return;
        }
        final StringBuilder plain = new StringBuilder();
        final List<String> entities = new ArrayList<>();
        try {
            if (parseMode == null) {
                plain.append(text);
            } else if (parseMode.equals("HTML")) {
                parseHtml(text, plain, entities);
            } else if (parseMode.equals("MarkdownV2")) {
                parseMarkdown(text, plain, entities);
            } else {
                fail(exchange, 400, "Bad Request: unsupported parse_mode");
                return;
            }
        } catch (final IllegalArgumentException e) {
            fail(exchange, 400, "Bad Request: can't parse entities: " + e.getMessage());
            return;
        }
        // There is no length limit here; Telegram fails a text longer than 4096 characters after
        // entity parsing.
        if (plain.toString().isBlank()) {
            fail(exchange, 400, "Bad Request: message text is empty");
            return;
        }
        ok(exchange, "{\"message_id\":" + this.messageId.incrementAndGet()
                     + ",\"from\":" + botUser()
                     + ",\"chat\":{\"id\":" + chatId + ",\"type\":\"" + (chatId < 0 ? "group" : "private") + "\"}"
                     + ",\"date\":" + System.currentTimeMillis() / 1000
                     + ",\"text\":" + quote(plain.toString())
                     + (entities.isEmpty() ? "" : ",\"entities\":[" + String.join(",", entities) + "]") + "}");
    }

    /**
     * Turn an HTML text into its plain text and entities
     *
     * @param text The HTML text
     * @param plain Receives the plain text
     * @param entities Receives the entities (JSON objects)
     */
    private static void parseHtml(final String text, final StringBuilder plain, final List<String> entities) {
        final Deque<Object[]> open = new ArrayDeque<>();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '<') {
                final int end = text.indexOf('>', i);
                if (end < 0) {
                    throw new IllegalArgumentException("Unclosed start tag at byte offset " + i);
                }
                final String tag = text.substring(i + 1, end).trim().toLowerCase();
                if (tag.startsWith("/")) {
                    if (open.isEmpty() || !open.peek()[0].equals(tag.substring(1))) {
                        throw new IllegalArgumentException("Unmatched end tag at byte offset " + i + ", expected \"</" + (open.isEmpty() ? "" : open.peek()[0]) + ">\", found \"</" + tag.substring(1) + ">\"");
                    }
                    final Object[] start = open.pop();
                    entity(entities, TAGS.get(start[0]), (int) start[1], plain.length());
                } else if (TAGS.containsKey(tag)) {
                    open.push(new Object[] { tag, plain.length() });
                } else {
                    throw new IllegalArgumentException("Unsupported start tag \"" + tag + "\" at byte offset " + i);
                }
                i = end;
            } else if (c == '&' && text.indexOf(';', i) > i) {
                final String name = text.substring(i + 1, text.indexOf(';', i));
                final String decoded = Map.of("lt", "<", "gt", ">", "amp", "&", "quot", "\"").get(name);
                plain.append(decoded != null ? decoded : "&" + name + ";");
                i += name.length() + 1;
            } else {
                plain.append(c);
            }
        }
        if (!open.isEmpty()) {
            throw new IllegalArgumentException("Can't find end tag corresponding to start tag \"" + open.peek()[0] + "\"");
        }
    }

    /**
     * Turn a MarkdownV2 text into its plain text and entities
     *
     * @param text The MarkdownV2 text
     * @param plain Receives the plain text
     * @param entities Receives the entities (JSON objects)
     */
    private static void parseMarkdown(final String text, final StringBuilder plain, final List<String> entities) {
        final Map<Character, Integer> open = new HashMap<>();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                plain.append(text.charAt(++i));
            } else if (MARKERS.containsKey(c) && (c == '`' || !open.containsKey('`'))) {
                final Integer start = open.remove(c);
                if (start == null) {
                    open.put(c, plain.length());
                } else {
                    entity(entities, MARKERS.get(c), start, plain.length());
                }
            } else if (RESERVED.indexOf(c) >= 0 && !open.containsKey('`')) {
                throw new IllegalArgumentException("Character '" + c + "' is reserved and must be escaped with the preceding '\\'");
            } else {
                plain.append(c);
            }
        }
        if (!open.isEmpty()) {
            throw new IllegalArgumentException("Can't find end of " + MARKERS.get(open.keySet().iterator().next()) + " entity");
        }
    }

    /**
     * Add an entity unless it is empty
     *
     * @param entities The entities (JSON objects)
     * @param type The entity type
     * @param start The offset of its first character
     * @param end The offset after its last character
     */
    private static void entity(final List<String> entities, final String type, final int start, final int end) {
        if (end > start) {
            entities.add("{\"type\":\"" + type + "\",\"offset\":" + start + ",\"length\":" + (end - start) + "}");
        }
    }

    /**
     * Return the bot's user object
     *
     * @return The JSON object
     */
    private String botUser() {
        return "{\"id\":" + this.botUserId + ",\"is_bot\":true,\"first_name\":\"Stub\",\"username\":\"stub_" + this.botUserId
               + "_bot\",\"can_join_groups\":true,\"can_read_all_group_messages\":false,\"supports_inline_queries\":false}";
    }

    /**
     * Read the fields of a flat JSON object (string values unescaped, other values as written)
     *
     * @param json The JSON text
     *
     * @return The fields
     */
    private static Map<String, String> parse(final String json) {
        final Map<String, String> fields = new HashMap<>();
        final Matcher matcher = FIELD.matcher(json);
        while (matcher.find()) {
            final String value = matcher.group(2);
            fields.put(unquote(matcher.group(1)), value.startsWith("\"") ? unquote(value.substring(1, value.length() - 1)) : value);
        }
        return fields;
    }

    /**
     * Undo the escapes of a JSON string body
     *
     * @param text The string body
     *
     * @return The text
     */
    private static String unquote(final String text) {
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                c = text.charAt(++i);
                switch (c) {
                    case 'n' : c = '\n'; break;
                    case 't' : c = '\t'; break;
                    case 'r' : c = '\r'; break;
                    case 'b' : c = '\b'; break;
                    case 'f' : c = '\f'; break;
                    case 'u' : c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16); i += 4; break;
                    default  : break;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Write a text as a JSON string
     *
     * @param text The text
     *
     * @return The JSON string
     */
    private static String quote(final String text) {
        final StringBuilder out = new StringBuilder("\"");
        for (final char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < ' ') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /**
     * Reply with a successful result
     *
     * @param exchange The exchange
     * @param result The result (JSON)
     *
     * @throws IOException If the reply cannot be written
     */
    private static void ok(final HttpExchange exchange, final String result) throws IOException {
        reply(exchange, 200, "{\"ok\":true,\"result\":" + result + "}");
    }

    /**
     * Reply with an error
     *
     * @param exchange The exchange
     * @param code The error code (also the HTTP status)
     * @param description The error description
     *
     * @throws IOException If the reply cannot be written
     */
    private static void fail(final HttpExchange exchange, final int code, final String description) throws IOException {
        reply(exchange, code, "{\"ok\":false,\"error_code\":" + code + ",\"description\":" + quote(description) + "}");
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
