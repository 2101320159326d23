/*
 * Publishes GreetingApi once for the class through JaxRsServerUtil on a free port under /ctx, then
 * builds clients with each JaxRsClientUtil variant and calls them. The shared IMPL records the
 * Authorization header of the last call, so the test can see whether a token was sent. Both tests
 * reuse the one server, and shutdown stops it through JettyUtil.
 */
package uber.network.client.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;

import javax.ws.rs.ProcessingException;

import org.apache.cxf.endpoint.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uber.core.security.UberAccessToken;
import uber.network.server.core.jetty.JettyUtil;
import uber.network.server.core.utils.JaxRsServerUtil;
import uber.prime.types.UberDuration;

class JaxRsClientUtilTest {

    private static final GreetingApi.Impl IMPL = new GreetingApi.Impl();
    private static Server server;
    private static String root;

    @BeforeAll
    static void publish() throws Exception {
        // Opening and closing a ServerSocket on port 0 yields a free port number, which is then
        // used for the published address.
        try (ServerSocket socket = new ServerSocket(0)) {
            root = "http://localhost:" + socket.getLocalPort();
        }
        server = JaxRsServerUtil.createServer(GreetingApi.class, IMPL, true, root + "/ctx", "greetings");
    }

    @AfterAll
    static void shutdown() throws Exception {
        JettyUtil.shutdownJetty(server);
    }

    @Test
    void clientsCallTheServiceWithBearerToken() {
        // The servlet path (the interface's @Path) and what follows it are stripped from the URL.
        assertEquals("hello", JaxRsClientUtil.createClient(GreetingApi.class, root + "/ctx/api/greeting").greet().text);
        // The first client was built without a token, so the recorded header is still null.
        assertNull(IMPL.lastAuthorization);

        JaxRsClientUtil.createClient(GreetingApi.class, root + "/ctx/api", new UberAccessToken("t0k3n")).greet();
        // The bare token given to UberAccessToken arrives with the Bearer prefix added.
        assertEquals("Bearer t0k3n", IMPL.lastAuthorization);

        // createClientNoStrip uses the URL as given, so /ctx is the base; echo returns the text
        // twice, turning "xy" into "xyxy".
        assertEquals("xyxy", JaxRsClientUtil.createClientNoStrip(GreetingApi.class, root + "/ctx").echo(new GreetingApi.Greeting("xy")).text);
        // createClientNew keeps only the root of the URL.
        assertEquals(404, assertThrows(javax.ws.rs.NotFoundException.class,
                () -> JaxRsClientUtil.createClientNew(GreetingApi.class, root + "/ctx/api").getClient().greet()).getResponse().getStatus());
    }

    @Test
    void setTimeoutCutsSlowCalls() {
        final GreetingApi client = JaxRsClientUtil.createClientNoStrip(GreetingApi.class, root + "/ctx");
        assertEquals("late", client.slow().text);
        // The 100 ms timeout is set on the same client object after a slow call has already
        // succeeded, so the change applies to later calls on a client that already exists.
        JaxRsClientUtil.setTimeout(client, UberDuration.newInstance(100));
        assertThrows(ProcessingException.class, client::slow);
    }
}
