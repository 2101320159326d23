package uber.prime.types;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uber.prime.exceptions.UberRuntimeException;
import uber.prime.utils.W3CUtils;
import uber.prime.utils.W3CUtils.W3CUtilsException;

/**
 * Builds an XML document element by element, and gives it as {@link XmlContent}.
 */
public class XmlContentBuilder {
    private final Document document;

    /**
     * Start an empty document.
     */
    public XmlContentBuilder() {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for the createElementNS and setAttributeNS calls that
            // build every node here.
            factory.setNamespaceAware(true);
            this.document = factory.newDocumentBuilder().newDocument();
        }
        catch ( final ParserConfigurationException e ) {
            throw new UberRuntimeException(e, "Unable to create an XML document");
        }
    }

    /**
     * Create the root element of the document.
     *
     * @param prefix
     *            the namespace prefix, or null or empty for none
     * @param namespace
     *            the namespace URI, or null or empty for none
     * @param localName
     *            the local name
     * @return the root element
     */
    public XElement createRoot(final String prefix, final String namespace, final String localName) {
        final Element root = createElement(this.document, prefix, namespace, localName);
        // A DOM document takes only one element child. A second createRoot throws a DOMException.
        this.document.appendChild(root);
        return new XElement(this.document, root);
    }

    /**
     * @return the XML of the document, without a declaration
     */
    public XmlContent build() {
        // The document element stays null until createRoot has been called.
        return new XmlContent(this.document.getDocumentElement());
    }

    private static Element createElement(final Document document, final String prefix, final String namespace, final String localName) {
        // Without a namespace, the prefix is ignored and the element gets a plain local name.
        if ( isEmpty(namespace) ) {
            return document.createElementNS(null, localName);
        }
        // With a prefix the qualified name is "prefix:local". For example, ("soap", uri,
        // "Envelope") gives "soap:Envelope".
        return document.createElementNS(namespace, isEmpty(prefix) ? localName : prefix + ":" + localName);
    }

    /**
     * Null and empty text are treated alike.
     */
    private static boolean isEmpty(final String text) {
        return text == null || text.isEmpty();
    }

    /**
     * An element of the document being built.
     */
    public static class XElement {
        private final Document document;

        private final Element element;

        /**
         * The owner document is kept because every child node must be created by the document it
         * will be appended to.
         */
        XElement(final Document document, final Element element) {
            this.document = document;
            this.element = element;
        }

        /**
         * Append a child element.
         *
         * @param prefix
         *            the namespace prefix, or null or empty for none
         * @param namespace
         *            the namespace URI, or null or empty for none
         * @param localName
         *            the local name
         * @return the child element
         */
        public XElement addElement(final String prefix, final String namespace, final String localName) {
            final Element child = createElement(this.document, prefix, namespace, localName);
            // Children are appended after existing ones, so the call order is the document order.
            this.element.appendChild(child);
            return new XElement(this.document, child);
        }

        /**
         * Declare a namespace prefix on this element.
         *
         * @param prefix
         *            the prefix, or empty for the default namespace
         * @param namespace
         *            the namespace URI
         */
        public void addNamespace(final String prefix, final String namespace) {
            // "" gives "xmlns" and "soap" gives "xmlns:soap". These names must be set in the XMLNS
            // namespace URI, or DOM throws a namespace error.
            final String name = isEmpty(prefix) ? XMLConstants.XMLNS_ATTRIBUTE : XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix;
            this.element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, name, namespace);
        }

        /**
         * Set an attribute without a namespace.
         *
         * @param name
         *            the attribute name
         * @param value
         *            the value
         */
        public void addAttribute(final String name, final String value) {
            // Setting the same name again replaces the earlier value.
            this.element.setAttributeNS(null, name, value);
        }

        /**
         * Set an attribute without a namespace.
         *
         * @param name
         *            the attribute name
         * @param value
         *            the value
         */
        public void addAttribute(final String name, final int value) {
            addAttribute(name, Integer.toString(value));
        }

        /**
         * Set an attribute without a namespace.
         *
         * @param name
         *            the attribute name
         * @param value
         *            the value
         */
        public void addAttribute(final String name, final long value) {
            addAttribute(name, Long.toString(value));
        }

        /**
         * Set an attribute in a namespace.
         *
         * @param prefix
         *            the namespace prefix
         * @param namespace
         *            the namespace URI
         * @param name
         *            the local name of the attribute
         * @param value
         *            the value
         */
        public void addAttribute(final String prefix, final String namespace, final String name, final String value) {
            // The prefix is always joined with a colon, unlike in addElement, so callers pass a
            // non-empty one.
            this.element.setAttributeNS(namespace, prefix + ":" + name, value);
        }

        /**
         * Append a text node; the serialiser escapes it.
         *
         * @param text
         *            the text
         */
        public void addTextNode(final String text) {
            this.element.appendChild(this.document.createTextNode(text));
        }

        /**
         * Append text, as {@link #addTextNode(String)} does.
         *
         * @param text
         *            the text
         */
        public void addText(final String text) {
            addTextNode(text);
        }

        /**
         * Append formatted text.
         *
         * @param format
         *            the text format
         * @param args
         *            the format arguments
         */
        public void printf(final String format, final Object... args) {
            // String.format uses the JVM's default locale, so number formats such as "%,d" or
            // "%.2f" vary with it.
            addTextNode(String.format(format, args));
        }

        /**
         * Append the root element of an XML text as a child.
         *
         * @param content
         *            the XML text
         * @throws W3CUtilsException
         *             if the content is not well-formed XML
         */
        public void addChild(final XmlContent content) throws W3CUtilsException {
            // The parsed root belongs to another document, so it is deep-copied in. A parse
            // failure throws before anything is appended.
            this.element.appendChild(this.document.importNode(W3CUtils.parse(content).getDocumentElement(), true));
        }
    }
}
