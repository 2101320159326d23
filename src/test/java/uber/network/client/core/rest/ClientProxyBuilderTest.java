/*
 * Runs a client proxy end to end. The typed Shop interface is tied by ClientProxyAnnotation to
 * ShopWire, a JAX-RS interface whose methods exchange XML text, and ShopServer implements ShopWire
 * behind a server on a free port. The test expects the proxy to marshal an Item argument to XML,
 * read the XML reply back into an Item, reject a null argument, and pass a void call through to
 * the server.
 */
package uber.network.client.core.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.cxf.endpoint.Server;
import org.junit.jupiter.api.Test;

import uber.network.server.core.jetty.JettyUtil;
import uber.network.server.core.utils.JaxRsServerUtil;
import uber.prime.types.XmlContent;
import uber.prime.utils.ClassUtil;
import uber.prime.utils.jaxb.JAXBUtil;
import uber.prime.utils.jaxb.JaxbElement;
import uber.prime.utils.jaxb.JaxbElementAttributeAnnotation;

@SuppressWarnings("deprecation")
class ClientProxyBuilderTest {

    /**
     * The element and attribute names here set the XML that both proxy and server produce and
     * read.
     */
    @JaxbElement(name = "item")
    public static class Item {
        @JaxbElementAttributeAnnotation(name = "name")
        private String name;
        @JaxbElementAttributeAnnotation(name = "count")
        private int count;

        /**
         * The no-argument constructor is marked for ClassUtil, which needs it to create an Item
         * when XML is read.
         */
        @ClassUtil.NewInstanceConstructor
        Item() {
        }

        Item(final String name, final int count) {
            this.name = name;
            this.count = count;
        }
    }

    /**
     * Calls go to /shop/first, /shop/restock and /shop/clear, with XML both ways.
     */
    @Path("/shop")
    @Produces("application/xml")
    @Consumes("application/xml")
    public interface ShopWire extends RestWireService {
        @GET
        @Path("/first")
        String first();

        @POST
        @Path("/restock")
        String restock(String item);

        @POST
        @Path("/clear")
        void clear();
    }

    /**
     * Method names match those of ShopWire, which is how a typed call is expected to find its wire
     * call.
     */
    @ClientProxyAnnotation(wireProxyClass = ShopWire.class)
    public interface Shop extends RestService {
        Item first();

        Item restock(Item item);

        void clear();
    }

    /** The server side speaks XML text only. */
    public static class ShopServer implements ShopWire {
        /**
         * Counts clear() calls; the test reads it after the proxied call to show the call reached
         * the server.
         */
        private int clears;

        @Override
        public String first() {
            return xml(new Item("apple", 1));
        }

        @Override
        public String restock(final String text) {
            try {
                final Item item = JAXBUtil.unmarshall(Item.class, new XmlContent(text));
                // Restocking adds 10 to the count, so "pear" with 2 comes back with 12.
                return xml(new Item(item.name, item.count + 10));
            } catch (final JAXBUtil.JAXBUtilsUnmarshallException e) {
                // The checked exception is wrapped because the wire method declares none.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void clear() {
            this.clears++;
        }

        private static String xml(final Item item) {
            try {
                return JAXBUtil.marshall(item).getContent();
            } catch (final JAXBUtil.JAXBUtilsMarshallException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    void proxyCallsTheWireInterfaceWithXml() throws Exception {
        final String root;
        // The port is found by binding and closing a socket; root ends in "/" for the server and
        // the proxy alike.
        try (ServerSocket socket = new ServerSocket(0)) {
            root = "http://localhost:" + socket.getLocalPort() + "/";
        }
        final ShopServer shopServer = new ShopServer();
        final Server server = JaxRsServerUtil.createServer(ShopWire.class, shopServer, true, root, "shop");
        try {
            final Shop shop = new ClientProxyBuilder<>(Shop.class, root).build();
            assertEquals("apple", shop.first().name);
            final Item item = shop.restock(new Item("pear", 2));
            assertEquals("pear", item.name);
            assertEquals(12, item.count);
            // A null argument is expected to throw IllegalArgumentException rather than be sent.
            assertThrows(IllegalArgumentException.class, () -> shop.restock(null));
            shop.clear();
            assertEquals(1, shopServer.clears);
        } finally {
            // The server is shut down even when an assertion fails.
            JettyUtil.shutdownJetty(server);
        }
    }
}
