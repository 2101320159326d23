/*
 * Drives the WebSocketClientManager singleton against an embedded Jetty websocket server on a free
 * loopback port. Jetty creates a ServerEnd per connection, and each ServerEnd reports into the
 * static SERVER_EVENTS and SERVER_SESSIONS queues. On the client side, received collects incoming
 * payloads and notices collects lifecycle messages. connect adds a client and waits until both
 * ends see the handshake, after which a test sends, receives, removes or drops the connection.
 * After each test the client is removed and the static queues are cleared, so one test's events do
 * not reach the next. Every wait is a poll with a timeout, so a missing event shows up as null
 * instead of a hang.
 */
package uber.network.client.core.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uber.core.websockets.types.WebSocketSessionId;
import uber.prime.types.UberDuration;
import uber.prime.types.XmlContent;
import uber.prime.utils.jaxb.JAXBUtil;

/**
 * The client manager against Jetty's own websocket server, which records what it gets as lines:
 * "open id=.. domain=.. auth=..", "text ..", "binary ..", "close CODE".
 */
class WebSocketClientManagerTest {

    /**
     * Static because Jetty creates ServerEnd instances itself and gives them no reference to the
     * test instance.
     */
    private static final BlockingQueue<String> SERVER_EVENTS = new LinkedBlockingQueue<>();

    private static final BlockingQueue<Session> SERVER_SESSIONS = new LinkedBlockingQueue<>();

    private static Server jetty;

    private static String url;

    /**
     * One manager instance is shared by all tests, which is why removeClient runs after each one.
     */
    private final WebSocketClientManager manager = WebSocketClientManager.getInstance();

    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private final BlockingQueue<WebSocketSkeleton.LifeCycleMessage> notices = new LinkedBlockingQueue<>();

    /**
     * Set by connect and used by removeClient after each test.
     */
    private WebSocketSessionId id;

    @BeforeAll
    static void startServer() throws Exception {
        jetty = new Server();
        final ServerConnector connector = new ServerConnector(jetty);
        // No port is set, so Jetty takes an ephemeral one, which getLocalPort can read only after
        // start.
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        final ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public void configure(final WebSocketServletFactory factory) {
                // Jetty makes a new ServerEnd for each upgrade request to /ws.
                factory.register(ServerEnd.class);
            }
        }), "/ws");
        jetty.setHandler(context);
        jetty.start();
        url = "ws://127.0.0.1:" + connector.getLocalPort() + "/ws";
    }

    @AfterAll
    static void stopServer() throws Exception {
        jetty.stop();
    }

    @AfterEach
    void removeClient() {
        // removeClientCloses has already removed this same id, so in that test this call finds the
        // client gone.
        manager.removeClient(id);
        SERVER_EVENTS.clear();
        SERVER_SESSIONS.clear();
    }

    /** Adds a client for a new session; checks that the server sees its id, domain and Bearer token and the monitor a connect. */
    private Session connect(final String sessionId) throws InterruptedException {
        id = new WebSocketSessionId(sessionId, "example.org");
        // The token is passed without a prefix, yet the server sees "Bearer tok-<id>"; ServerEnd
        // reads id and domain from the upgrade request's query parameters.
        manager.addClient(url, id, "tok-" + sessionId, m -> received.add(m.getMessageAsString()), notices::add);
        assertEquals("open id=" + sessionId + " domain=example.org auth=Bearer tok-" + sessionId, SERVER_EVENTS.poll(5, TimeUnit.SECONDS));
        assertTrue(notices.poll(5, TimeUnit.SECONDS).isConnect());
        // Returns the server-side session so a test can send to the client or close from the
        // server end.
        return SERVER_SESSIONS.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void objectsAndXmlAreSentAsXmlInBinaryFrames() throws Exception {
        connect("send");
        manager.sendMessage(id, new RegisterMessage(id, "agent/1"));
        // The first message is a JAXB object and the second is XmlContent that is already
        // marshalled; both must arrive as binary frames, in this order.
        manager.sendMessage(id, JAXBUtil.marshall(new UnregisterMessage(id)));

        // Drops the "binary " tag that ServerEnd puts in front, leaving the XML text.
        final XmlContent register = new XmlContent(SERVER_EVENTS.poll(5, TimeUnit.SECONDS).substring("binary ".length()));
        assertTrue(RegisterMessage.isMessage(register));
        // isMessage tells message types apart by content, so a register document must not pass the
        // unregister check.
        assertFalse(UnregisterMessage.isMessage(register));
        final RegisterMessage read = JAXBUtil.unmarshall(RegisterMessage.class, register);
        assertEquals(id, read.getSessionId());
        assertEquals("agent/1", read.getUserAgent());
        final XmlContent unregister = new XmlContent(SERVER_EVENTS.poll(5, TimeUnit.SECONDS).substring("binary ".length()));
        assertTrue(UnregisterMessage.isMessage(unregister));
        assertEquals(id, JAXBUtil.unmarshall(UnregisterMessage.class, unregister).getSessionId());

        // A plain Object cannot be marshalled, and an id that was never added has no client; each
        // case must throw WebSocketTransportException.
        assertThrows(WebSocketTransportException.class, () -> manager.sendMessage(id, new Object()));
        assertThrows(WebSocketTransportException.class,
                () -> manager.sendMessage(new WebSocketSessionId("nobody", "example.org"), XmlContent.EMPTY));
    }

    @Test
    void textAndBinaryFromTheServerReachTheConsumer() throws Exception {
        final Session server = connect("receive");
        server.getRemote().sendString("hello");
        // Text and binary frames both reach the consumer as strings, in the order they were sent.
        server.getRemote().sendBytes(ByteBuffer.wrap("<bytes/>".getBytes()));
        assertEquals("hello", received.poll(5, TimeUnit.SECONDS));
        assertEquals("<bytes/>", received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void removeClientCloses() throws Exception {
        connect("remove");
        manager.removeClient(id);
        // 1000 is the websocket normal-closure code.
        assertEquals("close 1000", SERVER_EVENTS.poll(5, TimeUnit.SECONDS));
        assertTrue(notices.poll(5, TimeUnit.SECONDS).isClose());
        assertFalse(manager.getClients().containsKey(id));
    }

    /** The worker connects a dropped socket again, and the new connection keeps the idle timeout set before. */
    @Test
    void droppedConnectionIsMadeAgainWithItsTimeouts() throws Exception {
        final Session server = connect("restart");
        // 1500 ms is set on the live connection before the server drops it, so the check after the
        // reconnect shows the value was carried over.
        manager.setIdleTimeout(id, UberDuration.newInstance(1500));
        // A close with code 1001 from the server end gives the client a close it did not request.
        server.close(1001, "drop");
        assertTrue(notices.poll(5, TimeUnit.SECONDS).isClose());

        // This wait is longer than the others, leaving room for the worker to notice the drop and
        // connect again.
        assertTrue(notices.poll(15, TimeUnit.SECONDS).isConnect());
        assertEquals(1500, manager.getIdleTimeout(id).get().asMilliseconds());
        // No messages are sent, so the 1500 ms idle timeout expires on the new connection and is
        // reported as an error notice whose cause mentions "Idle timeout".
        final WebSocketSkeleton.LifeCycleMessage idle = notices.poll(5, TimeUnit.SECONDS);
        assertTrue(idle.isError());
        assertTrue(((WebSocketSkeleton.LifeCycleMessageError) idle).getCause().getMessage().contains("Idle timeout"));
    }

    /** Jetty's server end point: records the handshake, the messages and the close. */
    @WebSocket
    public static class ServerEnd {
        @OnWebSocketConnect
        public void onConnect(final Session session) {
            SERVER_SESSIONS.add(session);
            // Takes the first value of the id and domain query parameters, plus the Authorization
            // header, from the upgrade request.
            SERVER_EVENTS.add("open id=" + session.getUpgradeRequest().getParameterMap().get("id").get(0) + " domain="
                    + session.getUpgradeRequest().getParameterMap().get("domain").get(0) + " auth="
                    + session.getUpgradeRequest().getHeader("Authorization"));
        }

        @OnWebSocketMessage
        public void onText(final String text) {
            SERVER_EVENTS.add("text " + text);
        }

        @OnWebSocketMessage
        public void onBinary(final byte[] data, final int offset, final int length) {
            // Uses offset and length because the frame may be a slice of a larger array; the bytes
            // are decoded with the platform charset.
            SERVER_EVENTS.add("binary " + new String(data, offset, length));
        }

        @OnWebSocketClose
        public void onClose(final int code, final String reason) {
            SERVER_EVENTS.add("close " + code);
        }
    }
}
