/*
 * Runs UberProxyServer on a loopback port in front of an embedded Jetty that echoes "METHOD URI "
 * followed by the request body. Tests reach the proxy both through HttpURLConnection set to use an
 * HTTP proxy and over raw sockets with hand-written requests. Jetty starts once for the class. A
 * new proxy runs in its own thread for each test and is shut down afterwards, and stopProxy also
 * checks that the port no longer accepts connections. readHead reads a response head byte by byte,
 * so whatever follows stays unread in the stream for the body.
 */
package uber.network.server.core.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uber.prime.threads.ThreadManagerUtil;

/**
 * The proxy in front of a local Jetty that answers "METHOD URI " followed by the request body.
 */
class UberProxyServerTest {

    private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

    private static Server jetty;

    private static int jettyPort;

    private UberProxyServer proxy;

    private int proxyPort;

    @BeforeAll
    static void startJetty() throws Exception {
        jetty = new Server();
        final ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        jetty.setHandler(new AbstractHandler() {
            @Override
            public void handle(final String target, final Request base, final HttpServletRequest request,
                    final HttpServletResponse response) throws IOException {
                final byte[] body = request.getInputStream().readAllBytes();
                // getRequestURI leaves out the query string, so "?q=1" never appears in the echo.
                final byte[] prefix = (request.getMethod() + " " + request.getRequestURI() + " ").getBytes();
                response.setHeader("X-Echo", "yes");
                // The length covers prefix and body, so a client that reads exactly Content-Length
                // bytes, as connectTunnelsALargeBodyBothWays does, gets the whole reply.
                response.setContentLength(prefix.length + body.length);
                response.getOutputStream().write(prefix);
                response.getOutputStream().write(body);
                // Marks the request handled so Jetty does not go on to answer 404.
                base.setHandled(true);
            }
        });
        jetty.start();
        jettyPort = connector.getLocalPort();
    }

    @AfterAll
    static void stopJetty() throws Exception {
        jetty.stop();
    }

    @BeforeEach
    void startProxy() throws Exception {
        // Opening and closing a ServerSocket on port 0 yields a free port for the proxy.
        try (ServerSocket free = new ServerSocket(0)) {
            proxyPort = free.getLocalPort();
        }
        proxy = new UberProxyServer(LOCAL, LOCAL, proxyPort);
        ThreadManagerUtil.newInstance(proxy, proxy.getTitle(), true);
        // Tries to connect every 20 ms until the proxy accepts; after 102 refused attempts, about
        // two seconds, the last ConnectException is rethrown.
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket(LOCAL, proxyPort)) {
                break;
            } catch (final ConnectException e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    /** shutdown(ms) wakes the selector: the port is closed afterwards. */
    @AfterEach
    void stopProxy() {
        proxy.shutdown(2000);
        // A refused connection shows that the listening socket itself is closed.
        assertThrows(ConnectException.class, () -> new Socket(LOCAL, proxyPort).close());
    }

    @Test
    void absoluteFormGetAndPostAreForwarded() throws Exception {
        final Proxy viaProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(LOCAL, proxyPort));
        final URL url = new URL("http://127.0.0.1:" + jettyPort + "/echo/path?q=1");

        HttpURLConnection get = (HttpURLConnection) url.openConnection(viaProxy);
        assertEquals(200, get.getResponseCode());
        assertEquals("yes", get.getHeaderField("X-Echo"));
        // The echo has no query and ends with a space, because the GET has an empty body.
        assertEquals("GET /echo/path ", new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

        final HttpURLConnection post = (HttpURLConnection) url.openConnection(viaProxy);
        post.setDoOutput(true);
        post.getOutputStream().write("name=value".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
        assertEquals("POST /echo/path name=value", new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A client that resets its connection ends only its own conversation. */
    @Test
    void aResetClientLeavesTheProxyServing() throws Exception {
        try (Socket reset = new Socket(LOCAL, proxyPort)) {
            // SO_LINGER with a time of 0 makes close send a TCP reset instead of a normal close.
            reset.setSoLinger(true, 0);
        }
        // A later request is still answered, so the reset ended only that one connection.
        assertEquals("HTTP/1.1 200 OK", getThroughProxy());
    }

    /** A host that stops reading holds back only its own tunnel, which then delivers every byte. */
    @Test
    void aHostThatStopsReadingStallsNoOtherConnection() throws Exception {
        try (ServerSocket host = new ServerSocket()) {
            // Set before bind, where a receive buffer size on a listening socket carries over to
            // the sockets it accepts.
            host.setReceiveBufferSize(64 * 1024);
            host.bind(new InetSocketAddress(LOCAL, 0));
            try (Socket client = new Socket(LOCAL, proxyPort)) {
                client.getOutputStream().write(("CONNECT 127.0.0.1:" + host.getLocalPort() + " HTTP/1.1\r\n\r\n").getBytes());
                // The proxy's CONNECT reply is spelled "200 Ok" and has no headers.
                assertEquals("HTTP/1.1 200 Ok\r\n\r\n", readHead(client.getInputStream()));
                try (Socket hostSide = host.accept()) {
                    final MessageDigest sent = MessageDigest.getInstance("SHA-256");
                    final AtomicLong count = new AtomicLong();
                    // Writes 1024 chunks of 64 KiB (64 MiB in total) from a Random seeded with 7,
                    // hashing each chunk after it is written; count becomes -1 on an IOException.
                    final Thread writer = new Thread(() -> {
                        final Random random = new Random(7);
                        final byte[] chunk = new byte[64 * 1024];
                        try {
                            for (int i = 0; i < 1024; i++) {
                                random.nextBytes(chunk);
                                client.getOutputStream().write(chunk);
                                sent.update(chunk);
                                count.addAndGet(chunk.length);
                            }
                        } catch (final IOException e) {
                            count.set(-1);
                        }
                    });
                    writer.start();
                    // Waits until count stays the same across a 500 ms sleep, meaning the writer
                    // is blocked because the host side is not read, or has finished or failed.
                    // last starts at -2, so the first check cannot match even when count is 0 or
                    // -1.
                    for (long last = -2; count.get() != last; Thread.sleep(500)) {
                        last = count.get();
                    }
                    // While that tunnel is full, a separate GET through the proxy must still get
                    // its status line within the five-second timeout.
                    assertEquals("HTTP/1.1 200 OK", getThroughProxy());

                    final MessageDigest received = MessageDigest.getInstance("SHA-256");
                    final byte[] chunk = new byte[64 * 1024];
                    // Reads 1024 chunks of up to 64 KiB; readNBytes returns fewer bytes only at
                    // end of stream.
                    for (int i = 0; i < 1024; i++) {
                        received.update(chunk, 0, hostSide.getInputStream().readNBytes(chunk, 0, chunk.length));
                    }
                    writer.join();
                    // Equal digests show every byte went through the tunnel in order.
                    assertArrayEquals(sent.digest(), received.digest());
                }
            }
        }
    }

    @Test
    void connectTunnelsALargeBodyBothWays() throws Exception {
        // 3 MiB (3145728 bytes) of random bytes from seed 7.
        final byte[] body = new byte[3 * 1024 * 1024];
        new Random(7).nextBytes(body);
        try (Socket socket = new Socket(LOCAL, proxyPort)) {
            final OutputStream out = socket.getOutputStream();
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            out.write(("CONNECT 127.0.0.1:" + jettyPort + " HTTP/1.1\r\nHost: 127.0.0.1:" + jettyPort + "\r\n\r\n").getBytes());
            assertEquals("HTTP/1.1 200 Ok\r\n\r\n", readHead(in));

            out.write(("POST /big HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
            out.write(body);
            final String head = readHead(in);
            // Pulls the Content-Length value out of the head; (?is) makes the match
            // case-insensitive and lets .* run across line breaks.
            final int length = Integer.parseInt(head.replaceAll("(?is).*content-length:\\s*(\\d+).*", "$1"));
            final byte[] reply = new byte[length];
            in.readFully(reply);
            final byte[] prefix = "POST /big ".getBytes();
            // The reply is the 10-byte "POST /big " prefix followed by the body, 3145738 bytes in
            // all.
            assertEquals(prefix.length + body.length, length);
            final MessageDigest sent = MessageDigest.getInstance("SHA-256");
            sent.update(prefix);
            // digest(body) completes a hash that already holds the prefix, so it matches the reply
            // hashed as one stream.
            assertArrayEquals(sent.digest(body), MessageDigest.getInstance("SHA-256").digest(reply));
        }
    }

    @Test
    void connectToAClosedPortGets502() throws Exception {
        // The port is closed right after it is found, so nothing is listening on it when the proxy
        // tries to connect.
        final int closed;
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        try (Socket socket = new Socket(LOCAL, proxyPort)) {
            socket.getOutputStream().write(("CONNECT 127.0.0.1:" + closed + " HTTP/1.1\r\n\r\n").getBytes());
            // The proxy reports the failed connection as a 502 Bad Gateway head with no headers.
            assertEquals("HTTP/1.1 502 Bad Gateway\r\n\r\n", readHead(socket.getInputStream()));
        }
    }

    /** The status line of a GET through the proxy to the local Jetty, giving up after five seconds. */
    private String getThroughProxy() throws IOException {
        try (Socket socket = new Socket(LOCAL, proxyPort)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(("GET http://127.0.0.1:" + jettyPort + "/echo HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
            // Only the status line is returned; the rest of the response is left unread when the
            // socket closes.
            return readHead(socket.getInputStream()).split("\r\n")[0];
        }
    }

    /** Reads up to and including the blank line that ends a response head. */
    private static String readHead(final InputStream in) throws IOException {
        final StringBuilder head = new StringBuilder();
        // Stops at the first blank line, or at end of stream with whatever was read; each byte
        // becomes one char, which suits ASCII heads.
        while (!head.toString().endsWith("\r\n\r\n")) {
            final int c = in.read();
            if (c < 0) {
                break;
            }
            head.append((char) c);
        }
        return head.toString();
    }
}
