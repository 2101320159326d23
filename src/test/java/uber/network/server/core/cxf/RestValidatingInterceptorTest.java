/*
 * Publishes GreetingApi with RestValidatingInterceptor's in and out interceptors, which check
 * bodies against a schema derived from GreetingApi, and tests each direction. An empty text fails
 * on the way in. Twelve characters pass inbound, but the doubled 24-character reply fails
 * outbound. publish, address and post are package-visible so SchemaValidatingInterceptorTest can
 * reuse them.
 */
package uber.network.server.core.cxf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import javax.ws.rs.core.Response;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.message.Message;
import org.junit.jupiter.api.Test;

import uber.network.client.core.utils.GreetingApi;
import uber.network.server.core.jetty.JettyUtil;
import uber.network.server.core.utils.JaxRsServerUtil;

class RestValidatingInterceptorTest {

    /** @return the address of a GreetingApi published with the given interceptors. */
    static Server publish(final String address, final Interceptor<Message> in, final Interceptor<Message> out) throws Exception {
        // The in interceptor sees requests and the out interceptor sees replies.
        return JaxRsServerUtil.createServer(GreetingApi.class, new GreetingApi.Impl(), true, address, in, out, "validated greetings");
    }

    static String address() throws Exception {
        // Opening and closing a ServerSocket on port 0 yields a free port for the address.
        try (ServerSocket socket = new ServerSocket(0)) {
            // /valid is the context path; the service's /api path follows it in the request URLs.
            return "http://localhost:" + socket.getLocalPort() + "/valid";
        }
    }

    /** POSTs a Greeting to echo; the reply is the text twice. */
    static Response post(final String address, final String text) {
        return WebClient.create(address + "/api/echo").type("application/xml")
                .post("<Greeting xmlns=\"urn:test:greeting\"><text>" + text + "</text></Greeting>");
    }

    @Test
    void generatedSchemaChecksBodiesBothWays() throws Exception {
        final String address = address();
        final Server server = publish(address, new RestValidatingInterceptor.RestValidatingInInterceptor(GreetingApi.class),
                new RestValidatingInterceptor.RestValidatingOutInterceptor(GreetingApi.class));
        try {
            // A GET has no body to validate, nor has a 204 reply.
            assertEquals(200, WebClient.create(address + "/api/greeting").get().getStatus());
            assertEquals(204, WebClient.create(address + "/api/nobody").get().getStatus());
            // "abc" passes both checks and comes back doubled.
            assertTrue(post(address, "abc").readEntity(String.class).contains("<text>abcabc</text>"));

            final Response badRequest = post(address, "");
            // The invalid request gets status 500, with the validator's error code in the body.
            assertEquals(500, badRequest.getStatus());
            assertTrue(badRequest.readEntity(String.class).contains("cvc-minLength-valid"));
            // The reply is already on its way when it fails, so the fault follows it.
            final String badReply = post(address, "0123456789ab").readEntity(String.class);
            assertTrue(badReply.contains("XMLFault") && badReply.contains("cvc-maxLength-valid"), badReply);
        } finally {
            // Stops the server in finally so a failed assertion does not leave the port bound.
            JettyUtil.shutdownJetty(server);
        }
    }
}
