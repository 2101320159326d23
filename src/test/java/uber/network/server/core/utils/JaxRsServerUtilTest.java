/*
 * Checks that JaxRsServerUtil.createServer publishes a JAX-RS resource on an embedded Jetty
 * engine, and that shutting down frees the port again. The first test publishes on a free port and
 * reads the greeting cross-origin through a CXF WebClient. It follows the PortNumberManagerUtil
 * log from registration to unregistration. The second test creates the engine first through
 * JettyUtil, publishes on the same URL, then shuts down server and engine one after the other.
 * Both tests end by binding a ServerSocket on the port, which throws if anything still holds it.
 */
package uber.network.server.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.junit.jupiter.api.Test;

import uber.core.utils.PortNumberManagerUtil;
import uber.network.client.core.utils.GreetingApi;
import uber.network.server.core.jetty.JettyUtil;
import uber.network.server.core.jetty.UberCxfServer;
import uber.network.server.core.jetty.UberJettyServerEngine;

class JaxRsServerUtilTest {

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed again, so the number
     * is returned unused.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void publishesWithCorsOnJettyAndShutsDown() throws Exception {
        final List<String> ports = GreetingApi.Logs.capture(PortNumberManagerUtil.class.getName());
        final int port = freePort();
        final String address = "http://localhost:" + port + "/ctx";
        final Server server = JaxRsServerUtil.createServer(GreetingApi.class, new GreetingApi.Impl(), true, address, "greetings");
        // The count (1 users) shows this address is the only user of the port; after shutdown the
        // same log must report 0 users.
        assertTrue(ports.toString().contains("Registered port " + port + " for " + address + " (1 users)"), ports.toString());
        assertNotNull(JettyUtil.getJettyEngine(port));

        // An Origin from another host makes this a cross-origin request, so the response must
        // allow any origin with *.
        final Response response = WebClient.create(address + "/api/greeting").header("Origin", "http://elsewhere.test").get();
        assertEquals("*", response.getHeaderString("Access-Control-Allow-Origin"));
        assertTrue(response.readEntity(String.class).contains(">hello<"));

        // Shutting down through the UberCxfServer wrapper also has to drop the Jetty engine for
        // the port, as the next assertion checks.
        new UberCxfServer(new URL(address), server).shutdown();
        assertNull(JettyUtil.getJettyEngine(port));
        assertTrue(ports.toString().contains("Unregistered port " + port + " for " + address + " (0 users)"), ports.toString());
        assertThrows(IOException.class, () -> new URL(address + "/api/greeting").openStream());
        // Binding the port again succeeds only when nothing still listens on it.
        new ServerSocket(port).close();
    }

    @Test
    void engineMadeByJettyUtilShutsDown() throws Exception {
        final URL url = new URL("http://localhost:" + freePort() + "/");
        final JettyHTTPServerEngine engine = JettyUtil.createServerEngine(url);
        assertEquals(engine, JettyUtil.getJettyEngine(url.getPort()));
        final Server server = JaxRsServerUtil.createServer(GreetingApi.class, new GreetingApi.Impl(), true, url, "greetings");
        assertTrue(new String(new URL(url + "api/greeting").openStream().readAllBytes()).contains(">hello<"));

        server.destroy();
        new UberJettyServerEngine(url, engine).shutdown();
        assertNull(JettyUtil.getJettyEngine(url.getPort()));
        new ServerSocket(url.getPort()).close();
    }
}
