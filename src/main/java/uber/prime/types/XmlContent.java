package uber.prime.types;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import uber.prime.exceptions.UberRuntimeException;
import uber.prime.utils.UrlUtil;
import uber.prime.utils.W3CUtils;
import uber.prime.utils.W3CUtils.W3CUtilsException;

/**
 * An XML text, kept without the {@code <?xml ...?>} declaration when it is made from a DOM node.
 */
public class XmlContent {
    /** No XML at all, e.g. a reply without a body. */
    public static final XmlContent EMPTY = new XmlContent("");

    private final String content;

    /**
     * @param content
     *            the XML text
     */
    public XmlContent(final String content) {
        this.content = content;
    }

    /**
     * @param bytes
     *            the XML text in UTF-8
     */
    public XmlContent(final byte[] bytes) {
        // The bytes are always decoded as UTF-8, whatever encoding an XML declaration inside them
        // names.
        this(new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * @param node
     *            the element (or document) whose XML to hold
     */
    public XmlContent(final Node node) {
        this(toText(node));
    }

    /**
     * @param url
     *            where to read the XML text from, in UTF-8
     * @throws UrlUtil.UrlUtilException
     *             if the URL cannot be read
     */
    public XmlContent(final URL url) throws UrlUtil.UrlUtilException {
        this(read(url));
    }

    /**
     * @return the XML text
     */
    public String getContent() {
        return this.content;
    }

    /**
     * @return the XML text in UTF-8
     */
    public byte[] getBytes() {
        return this.content.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return true when there is no text at all
     */
    public boolean isEmpty() {
        return this.content.isEmpty();
    }

    /**
     * @param prefix
     *            the text to look for
     * @return true when the XML text starts with the prefix
     */
    public boolean startsWith(final String prefix) {
        return this.content.startsWith(prefix);
    }

    /**
     * @return the XML indented, without a declaration, or the text as it is when it is not XML
     */
    public String prettyPrint() {
        return prettyPrint(false, true);
    }

    /**
     * @param xmlDeclaration
     *            true to start with the {@code <?xml ...?>} declaration
     * @param indent
     *            true to put each element on its own indented line
     * @return the XML serialised again, or the text as it is when it is not XML
     */
    public String prettyPrint(final boolean xmlDeclaration, final boolean indent) {
        try {
            // When the text does not parse, the raw text is returned, so printing never fails on
            // content that is not XML.
            return W3CUtils.toString(toDocument(), xmlDeclaration, indent);
        }
        catch ( final W3CUtilsException e ) {
            return this.content;
        }
    }

    /**
     * @return the XML parsed into a namespace-aware document
     * @throws W3CUtilsException
     *             if the text is not well-formed XML
     */
    public Document toDocument() throws W3CUtilsException {
        return W3CUtils.parse(this);
    }

    /**
     * @return the XML text
     */
    @Override
    public String toString() {
        return this.content;
    }

    private static String toText(final Node node) {
        try {
            if ( node instanceof Document ) {
                // A whole document is serialised as it is, without a declaration.
                return W3CUtils.toString((Document) node, false, false);
            }
            // Any other node is deep-copied into a fresh namespace-aware document, because a DOM
            // node can only be appended within its own owner document. The node given stays where
            // it is.
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            final Document document = factory.newDocumentBuilder().newDocument();
            document.appendChild(document.importNode(node, true));
            return W3CUtils.toString(document, false, false);
        }
        catch ( final ParserConfigurationException | W3CUtilsException e ) {
            // Failures are rethrown unchecked, so the Node constructor declares no checked
            // exception.
            throw new UberRuntimeException(e, "Unable to serialise the XML node %s", node.getNodeName());
        }
    }

    private static String read(final URL url) throws UrlUtil.UrlUtilException {
        // try-with-resources closes the stream on every path. The whole body is read into memory.
        try ( InputStream input = url.openStream() ) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch ( final IOException e ) {
            // An IOException is rewrapped, so callers handle only UrlUtilException.
            throw new UrlUtil.UrlUtilException(e, "Unable to read %s", url);
        }
    }
}
