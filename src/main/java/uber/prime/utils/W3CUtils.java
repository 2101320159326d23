package uber.prime.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import uber.prime.exceptions.UberException;
import uber.prime.types.XmlContent;

/**
 * Helpers for W3C DOM documents: namespace-aware parsing, serialising, and reading children, attributes and text.
 */
public final class W3CUtils {
    /** The parser setting that stops a DOCTYPE from fetching its external DTD. */
    private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    private W3CUtils() {
    }

    /**
     * Parse a document from a stream.
     *
     * @param input
     *            the XML bytes; not closed here.
     * @return the namespace-aware document.
     * @throws W3CUtilsException
     *             if the bytes are not well-formed XML or cannot be read.
     */
    public static Document parse(final InputStream input) throws W3CUtilsException {
        // An InputSource with no encoding set lets the parser find it from a byte-order mark or
        // the XML declaration.
        return parse(new InputSource(input));
    }

    /**
     * Parse a document from XML text.
     *
     * @param content
     *            the XML text.
     * @return the namespace-aware document.
     * @throws W3CUtilsException
     *             if the text is not well-formed XML.
     */
    public static Document parse(final XmlContent content) throws W3CUtilsException {
        // The text is already characters, so an encoding named in its XML declaration plays no
        // part.
        return parse(new InputSource(new StringReader(content.getContent())));
    }

    /**
     * Serialise a document.
     *
     * @param document
     *            the document.
     * @param xmlDeclaration
     *            true to start with the {@code <?xml ...?>} declaration.
     * @param indent
     *            true to put each element on its own indented line.
     * @return the XML text.
     * @throws W3CUtilsException
     *             if the document cannot be serialised.
     */
    public static String toString(final Document document, final boolean xmlDeclaration, final boolean indent)
                    throws W3CUtilsException {
        try {
            // Without indenting the caller's document is written as it is; with it only a deep
            // copy loses its blank text, so the caller's document is left unchanged.
            Node source = document;
            if (indent) {
                // The indenting serialiser adds its own white space, so the blank text between elements goes first.
                source = document.cloneNode(true);
                dropBlankText(source);
            }
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The property omits the declaration when set to "yes", hence the inverted value.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, xmlDeclaration ? "no" : "yes");
            // With a StringWriter no bytes are written; this only sets the encoding named in the
            // declaration.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            if (indent) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // Two spaces per nesting level; a key in this namespace applies only to a
                // serialiser that knows it.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            }
            final StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(source), new StreamResult(writer));
            return writer.toString();
        } catch (final TransformerException e) {
            throw new W3CUtilsException(e, "Unable to serialise XML: %s", e.getMessage());
        }
    }

    /**
     * Find the first child element with a name.
     *
     * @param parent
     *            the parent element.
     * @param name
     *            the local name (or, for a document parsed without namespaces, the node name) of the child.
     * @return the child, or null if there is none.
     */
    public static Element getChild(final Element parent, final String name) {
        // Only direct children are searched; the first in document order wins.
        for (final Element child : toElementIterator(parent)) {
            // Local names are compared, so "ns:item" matches "item" whatever its namespace URI.
            if (name.equals(getName(child))) {
                return child;
            }
        }
        return null;
    }

    /**
     * Find the first child node of a type.
     *
     * @param parent
     *            the parent element.
     * @param nodeType
     *            the node type, such as {@link Node#ELEMENT_NODE}.
     * @return the child, or null if there is none.
     */
    public static Node getFirstChild(final Element parent, final short nodeType) {
        // Direct children only; asking for Node.TEXT_NODE may return the white space before the
        // first element.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == nodeType) {
                return node;
            }
        }
        return null;
    }

    /**
     * Read an attribute.
     *
     * @param element
     *            the element.
     * @param name
     *            the attribute name.
     * @param defaultValue
     *            the value of a missing attribute.
     * @return the attribute value, or the default when the element has no such attribute.
     */
    public static String getAttribute(final Element element, final String name, final String defaultValue) {
        // hasAttribute tells a missing attribute from an empty one, because getAttribute gives ""
        // for both; attr="" returns "", not the default.
        return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }

    /**
     * Read the text of a node and its descendants.
     *
     * @param node
     *            the node.
     * @return the text; empty when there is none.
     */
    public static String getTextContent(final Node node) {
        final String text = node.getTextContent();
        // DOM gives null text for a Document or a DocumentType node; this maps it to "".
        return text == null ? "" : text;
    }

    /**
     * Read the text of an element and its descendants.
     *
     * @param element
     *            the element.
     * @param trim
     *            true to strip leading and trailing white space.
     * @return the text; empty when there is none.
     */
    public static String getTextContent(final Element element, final boolean trim) {
        final String text = getTextContent(element);
        return trim ? text.trim() : text;
    }

    /**
     * List the element children of a node, in document order.
     *
     * @param node
     *            the node, or null for none.
     * @return the child elements.
     */
    public static Iterable<Element> toElementIterator(final Node node) {
        final List<Element> elements = new ArrayList<>();
        if (node != null) {
            // The live NodeList is copied, so the result stays the same if children are later
            // added or removed.
            final NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    elements.add((Element) children.item(i));
                }
            }
        }
        return elements;
    }

    /**
     * The local name of a node, or its node name when it was made without namespaces.
     *
     * @param node
     *            the node.
     * @return the name.
     */
    private static String getName(final Node node) {
        // getLocalName is null for nodes made by DOM Level 1 calls such as createElement, or
        // parsed without namespaces.
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    private static void dropBlankText(final Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            // The next sibling is taken first, because once removed the child's getNextSibling is
            // null.
            final Node next = child.getNextSibling();
            // Only whitespace-only Text nodes go; CDATA sections and comments are other node types
            // and stay.
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().isBlank()) {
                node.removeChild(child);
            } else {
                dropBlankText(child);
            }
            child = next;
        }
    }

    private static Document parse(final InputSource source) throws W3CUtilsException {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness gives parsed nodes a local name, which getChild compares.
            factory.setNamespaceAware(true);
            // A parser that does not know this feature makes setFeature throw
            // ParserConfigurationException, reported below as a parse failure.
            factory.setFeature(LOAD_EXTERNAL_DTD, false);
            final DocumentBuilder builder = factory.newDocumentBuilder();
            // Errors are thrown, not printed on stderr as well.
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(source);
        } catch (final ParserConfigurationException | SAXException | IOException e) {
            // A parser setup failure is reported with the same "Unable to parse XML" message as
            // bad input.
            throw new W3CUtilsException(e, "Unable to parse XML: %s", e.getMessage());
        }
    }

    /**
     * Raised when XML cannot be parsed or serialised.
     */
    public static class W3CUtilsException extends UberException {
        private static final long serialVersionUID = 1L;

        /**
         * Initialize an exception with a cause and a formatted message.
         *
         * @param cause
         *            the cause.
         * @param format
         *            the message format.
         * @param args
         *            the format arguments.
         */
        public W3CUtilsException(final Throwable cause, final String format, final Object... args) {
            super(cause, format, args);
        }
    }
}
