/*
 * Exercises CxfUtils for TLS setup and for logging and masking interceptors on CXF clients. Before
 * the tests, the JDK's keytool writes a PKCS12 keystore with a self-signed localhost key into a
 * temporary folder. The TLS test serves GreetingApi with that key over HTTPS, and its clients
 * trust the same file. Plain client traffic is captured from the normal interceptor loggers,
 * masked client traffic from the masked ones, and a hand-built message checks masking inside
 * escaped XML. The last tests check a wrong keystore password and the timeout and masking given to
 * a WSDL client.
 */
package uber.network.client.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.cxf.BusFactory;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.endpoint.ClientImpl;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.apache.cxf.service.ServiceImpl;
import org.apache.cxf.service.model.EndpointInfo;
import org.apache.cxf.service.model.InterfaceInfo;
import org.apache.cxf.service.model.ServiceInfo;
import org.apache.cxf.transport.http.HTTPConduit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uber.network.client.core.cxf.CxfInboundInterceptor;
import uber.network.client.core.cxf.CxfOutboundInterceptor;
import uber.network.client.core.cxf.MaskedInboundInterceptor;
import uber.network.client.core.cxf.MaskedOutboundInterceptor;
import uber.network.server.core.jetty.JettyUtil;
import uber.network.server.core.utils.JaxRsServerUtil;

class CxfUtilsTest {

    @TempDir
    static Path dir;
    private static String keystore;

    /** Makes a PKCS12 keystore holding a self-signed key for localhost with the JDK's keytool. */
    @BeforeAll
    static void keystore() throws Exception {
        keystore = new File(dir.toFile(), "test.p12").getPath();
        final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "test",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keystore, "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // A non-zero keytool exit stops the class here, before any test tries to load a keystore
        // that was never written.
        assertEquals(0, keytool.waitFor());
    }

    @Test
    void tlsServiceWithLoggedAndMaskedClients() throws Exception {
        final int port;
        // Closing the socket frees the port again so Jetty can bind it with TLS.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final TLSServerParameters serverTls = new TLSServerParameters();
        CxfUtils.loadKeyManagers(serverTls, "PKCS12", keystore, "secret");
        CxfUtils.addFilter(serverTls);
        JettyUtil.configureJettyForTls(serverTls, port);
        final String address = "https://localhost:" + port + "/tls";
        final Server server = JaxRsServerUtil.createServer(GreetingApi.class, new GreetingApi.Impl(), true, address, "tls greetings");
        try {
            final List<String> in = GreetingApi.Logs.capture(CxfInboundInterceptor.class.getName());
            final List<String> out = GreetingApi.Logs.capture(CxfOutboundInterceptor.class.getName());
            final GreetingApi plain = JaxRsClientUtil.createClientNoStrip(GreetingApi.class, address);
            trust(plain, keystore);
            CxfUtils.configureClient(plain);
            // The server doubles the text, so the reply logged inbound holds ab12ab12 and the
            // request logged outbound holds ab12.
            assertEquals("ab12ab12", plain.echo(new GreetingApi.Greeting("ab12")).text);
            assertTrue(in.toString().contains("<text>ab12ab12</text>"), in.toString());
            assertTrue(out.toString().contains("<text>ab12</text>"), out.toString());

            final List<String> maskedIn = GreetingApi.Logs.capture(MaskedInboundInterceptor.class.getName());
            final List<String> maskedOut = GreetingApi.Logs.capture(MaskedOutboundInterceptor.class.getName());
            final GreetingApi masked = JaxRsClientUtil.createClientNoStrip(GreetingApi.class, address);
            trust(masked, keystore);
            // Naming the text element masks its content with one X per character, 4 going out and
            // 8 coming back.
            CxfUtils.configureClient(masked, "text");
            assertEquals("ab12ab12", masked.echo(new GreetingApi.Greeting("ab12")).text);
            assertTrue(maskedIn.toString().contains("<text>XXXXXXXX</text>"), maskedIn.toString());
            assertTrue(maskedOut.toString().contains("<text>XXXX</text>"), maskedOut.toString());
            // The real value must appear in neither masked log.
            assertFalse((maskedIn.toString() + maskedOut).contains("ab12"));

            // Escaped XML in a leaf is masked as a document of its own; text that only looks like XML is masked as is.
            final String body = "<Envelope><Body><request><payload>&lt;a&gt;&lt;password&gt;secret&lt;/password&gt;&lt;/a&gt;</payload></request>"
                    + "<login><password>open&lt;/sesame</password></login></Body></Envelope>";
            // Empty protocol headers and a body stream are set so the interceptor can be run
            // directly, without a live exchange.
            final Message message = new MessageImpl();
            message.put(Message.PROTOCOL_HEADERS, new HashMap<String, List<String>>());
            message.setContent(InputStream.class, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            // The escaped XML in payload is masked as a document of its own, while the login
            // password holds text that only looks like markup and is masked as a whole.
            new MaskedInboundInterceptor("local", "password").handleMessage(message);
            assertTrue(maskedIn.toString().contains("<payload>"), maskedIn.toString());
            assertFalse(maskedIn.toString().contains("secret") || maskedIn.toString().contains("sesame"), maskedIn.toString());
        } finally {
            JettyUtil.shutdownJetty(server);
        }
    }

    private static void trust(final Object proxy, final String keystore) throws CxfUtils.CxfUtilException {
        final TLSClientParameters tls = new TLSClientParameters();
        CxfUtils.loadTrustManagers(tls, "PKCS12", keystore, "secret");
        CxfUtils.addFilter(tls);
        // The trust settings go onto the proxy's HTTP conduit so the client accepts the
        // self-signed server certificate.
        WebClient.getConfig(proxy).getHttpConduit().setTlsClientParameters(tls);
    }

    @Test
    void wrongKeystorePasswordFails() throws Exception {
        assertThrows(CxfUtils.CxfUtilException.class, () -> CxfUtils.loadKeyManagers(new TLSServerParameters(), "PKCS12", keystore, "wrong"));
    }

    @Test
    void wsdlClientGetsLoggingAndTimeouts() throws Exception {
        final ServiceInfo service = new ServiceInfo();
        new InterfaceInfo(service, new QName("urn:test", "Soap"));
        final EndpointInfo info = new EndpointInfo(service, "http://cxf.apache.org/transports/http");
        // Nothing is ever sent to this address; the test only inspects the client's configuration.
        info.setAddress("http://localhost:1/soap");
        final ClientImpl client = new ClientImpl(BusFactory.getDefaultBus(), new org.apache.cxf.endpoint.EndpointImpl(BusFactory.getDefaultBus(), new ServiceImpl(info.getService()), info));
        CxfUtils.configureWsdlClient(client, "http://localhost:1/soap", "password");
        // configureWsdlClient is expected to set a 30000 ms receive timeout on the conduit and add
        // a MaskedInboundInterceptor.
        assertEquals(30000, ((HTTPConduit) client.getConduit()).getClient().getReceiveTimeout());
        assertTrue(client.getInInterceptors().stream().anyMatch(i -> i instanceof MaskedInboundInterceptor));
    }
}
