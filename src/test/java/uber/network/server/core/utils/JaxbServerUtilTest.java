/*
 * Checks that JaxbServerUtil.generateSchema turns the return type of a JAX-RS endpoint into an XML
 * schema whose facets follow the restriction annotations. Each test compiles the generated text
 * with the JDK's W3C SchemaFactory and then validates hand-written instances. An instance that
 * meets every rule passes, and one that breaks a single rule throws SAXException. The nested
 * endpoints and types serve only as input: Order carries string, integer, enum and collection
 * restrictions, and Price a double and a Float.
 */
package uber.network.server.core.utils;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.List;

import javax.jws.WebService;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.xml.XMLConstants;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

import uber.network.client.core.utils.JaxRsEndpoint;
import uber.prime.utils.jaxb.JaxbCollectionRestriction;
import uber.prime.utils.jaxb.JaxbEnum;
import uber.prime.utils.jaxb.JaxbIntegerRestriction;
import uber.prime.utils.jaxb.JaxbStringRestriction;

class JaxbServerUtilTest {

    @WebService(targetNamespace = "urn:test:order")
    public interface OrderApi extends JaxRsEndpoint {
        @GET
        @Path("/order")
        Order order();
    }

    /**
     * propOrder fixes the element sequence, which the instances built by order() follow: id,
     * quantity, size, then lines.
     */
    @XmlType(namespace = "urn:test:order", propOrder = {"id", "quantity", "size", "lines"})
    public static class Order {
        @XmlElement(required = true)
        @JaxbStringRestriction(pattern = "[A-Z]{2}-[0-9]+")
        String id;
        @XmlElement(required = true)
        @JaxbIntegerRestriction(minInclusive = 1, maxInclusive = 9)
        int quantity;
        @XmlElement
        Size size;
        @XmlElement(name = "lines")
        @JaxbCollectionRestriction(type = Line.class, minOccurs = 1, maxOccurs = 2)
        List<Line> lines;
    }

    public static class Line {
        @XmlElement(required = true)
        String sku;
    }

    @WebService(targetNamespace = "urn:test:price")
    public interface PriceApi extends JaxRsEndpoint {
        @GET
        @Path("/price")
        Price price();
    }

    @XmlType(namespace = "urn:test:price", propOrder = {"amount", "rate"})
    public static class Price {
        @XmlElement(required = true)
        double amount;
        @XmlElement
        Float rate;
    }

    public enum Size implements JaxbEnum {
        SMALL;

        /**
         * The sample orders write the size as s, this method's result, not the constant name
         * SMALL, and they still validate.
         */
        public String value() {
            return "s";
        }
    }

    /**
     * Builds an order with the given quantity and that many lines; order(3, 2) meets every
     * restriction, while order(10, 1) breaks only the quantity range.
     */
    private static String order(final int quantity, final int lines) {
        return "<T:Order xmlns:T='urn:test:order'><T:id>AB-12</T:id><T:quantity>" + quantity + "</T:quantity><T:size>s</T:size>"
                + "<T:lines><T:sku>x</T:sku></T:lines>".repeat(lines) + "</T:Order>";
    }

    @Test
    void restrictionsBecomeSchemaFacets() throws Exception {
        final Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new StreamSource(new StringReader(JaxbServerUtil.generateSchema(OrderApi.class).getContent()))).newValidator();
        validator.validate(new StreamSource(new StringReader(order(3, 2))));
        // Quantity 10 is above maxInclusive 9.
        assertThrows(SAXException.class, () -> validator.validate(new StreamSource(new StringReader(order(10, 1)))));
        assertThrows(SAXException.class, () -> validator.validate(new StreamSource(new StringReader(order(3, 3)))));
    }

    @Test
    void doubleAndFloatFieldsBecomeXsdNumbers() throws Exception {
        final Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new StreamSource(new StringReader(JaxbServerUtil.generateSchema(PriceApi.class).getContent()))).newValidator();
        validator.validate(new StreamSource(new StringReader("<T:Price xmlns:T='urn:test:price'><T:amount>2.5</T:amount><T:rate>0.25</T:rate></T:Price>")));
        // The text x is no number, so validation of amount fails.
        assertThrows(SAXException.class, () -> validator.validate(new StreamSource(new StringReader("<T:Price xmlns:T='urn:test:price'><T:amount>x</T:amount></T:Price>"))));
    }
}
