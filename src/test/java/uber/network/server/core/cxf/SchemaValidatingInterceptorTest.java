/*
 * Runs the same GreetingApi round trips as RestValidatingInterceptorTest, but through
 * SchemaValidatingInterceptor with a schema built up front from JaxbServerUtil.generateSchema. A
 * bad request is rejected as before. A bad reply goes out unchanged and only causes a log line, so
 * LoggerFacade's output is captured and checked.
 */
package uber.network.server.core.cxf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.client.WebClient;
import org.junit.jupiter.api.Test;

import uber.network.client.core.utils.GreetingApi;
import uber.network.server.core.jetty.JettyUtil;
import uber.network.server.core.utils.JaxbServerUtil;
import uber.prime.logger.LoggerFacade;
import uber.prime.utils.ContinuousIntegrationUtils;
import uber.prime.utils.XSDSchemaUtil;
import uber.prime.utils.XSDSchemaUtil.UberSchema;

class SchemaValidatingInterceptorTest {

    @Test
    void givenSchemaChecksBodiesBothWays() throws Exception {
        // The schema comes from GreetingApi itself, the same classes the service uses, so valid
        // greetings pass both ways.
        final UberSchema schema = XSDSchemaUtil.getSchema(JaxbServerUtil.generateSchema(GreetingApi.class));
        // Capture starts before the server does, so the reply's validation error logged through
        // LoggerFacade is collected.
        final List<String> errors = GreetingApi.Logs.capture(LoggerFacade.class.getName());
        final String address = RestValidatingInterceptorTest.address();
        final Server server = RestValidatingInterceptorTest.publish(address, new SchemaValidatingInterceptor.InSchemaValidatingInterceptor(schema),
                new SchemaValidatingInterceptor.OutSchemaValidatingInterceptor(schema));
        try {
            assertEquals(200, WebClient.create(address + "/api/greeting").get().getStatus());
            assertTrue(RestValidatingInterceptorTest.post(address, "abc").readEntity(String.class).contains("<text>abcabc</text>"));

            final Response badRequest = RestValidatingInterceptorTest.post(address, "");
            assertEquals(500, badRequest.getStatus());
            assertTrue(badRequest.readEntity(String.class).contains("cvc-minLength-valid"));
            // A bad reply is only logged, and not at all under CI.
            assertTrue(RestValidatingInterceptorTest.post(address, "0123456789ab").readEntity(String.class).contains("0123456789ab0123456789ab"));
            // Expects the log line exactly when not inside CI; the captured lines serve as the
            // failure message.
            assertEquals(!ContinuousIntegrationUtils.isInsideContinuousIntegration(),
                    errors.toString().contains("Invalid XML: cvc-maxLength-valid"), errors.toString());
        } finally {
            JettyUtil.shutdownJetty(server);
        }
    }
}
