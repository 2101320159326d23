package uber.network.client.core.websocket.framing;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import uber.prime.types.XmlContent;
import uber.prime.types.XmlContentBuilder;
import uber.prime.utils.ClassUtil;
import uber.prime.utils.W3CUtils;
import uber.prime.utils.jaxb.JAXBUtil;
import uber.prime.utils.jaxb.JaxbElement;
import uber.prime.utils.jaxb.JaxbUtilObject;

/**
 * Wraps the payload of an XML frame, marshalled as a "data" element.
 */
@JaxbElement(name = "data")
public class DataPayloadXml implements JaxbUtilObject {
    private final Object object;

    /**
     * Construct a JAXB object via constructional reflection (and not via a constructor)
     */
    @ClassUtil.InvokedByReflection
    public static DataPayloadXml newInstance(final Element root) {
        return new DataPayloadXml(root);
    }

    DataPayloadXml() {
        this((Object) null);
    }

    DataPayloadXml(final Element object) {
        // An element named "data" is the wrapper itself; anything else is kept as it stands.
        if ("data".equals(object.getLocalName())) {
            //
            // We peel off the data level and keep its first element child.
            //
            this.object = new XmlContent(W3CUtils.getFirstChild(object, Node.ELEMENT_NODE));

        } else {
            this.object = object;
        }
    }

    @ClassUtil.NewInstanceConstructor
    DataPayloadXml(final Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public boolean isObjectEmpty() {
        return object == null;
    }

    @SuppressWarnings("nls")
    @Override
    public String toString() {
        // Prints the payload itself, so a large payload gives a long string; a null payload prints
        // as "null".
        return getClass().getSimpleName() + "( object=" + object + " )";
    }

    /**
     * Convert this JAXB object to an XML representation via reflection (and not via a getter)
     *
     * @param root the XML representation of this JAXB object gets added to this root
     */
    @ClassUtil.InvokedByReflection
    public void toXml(final XmlContentBuilder.XElement root) throws JAXBUtil.JAXBUtilsMarshallException, W3CUtils.W3CUtilsException {
        // A null or unmarshallable payload throws, so marshalling the frame fails with it.
        root.addChild(JAXBUtil.marshall(object));
    }
}
