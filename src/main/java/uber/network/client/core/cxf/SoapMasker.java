/*
 * Masks chosen element text in an XML string. It parses the document, walks the elements below the
 * root and replaces each character of a listed element's text with X, then serialises the document
 * again. Names are compared exactly with getNodeName, so prefixed names must be listed with their
 * prefix, and the root element itself is never masked. Element text that holds escaped XML is
 * parsed and masked as a document of its own. Any parse or serialise failure returns the input
 * unchanged.
 */
package uber.network.client.core.cxf;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uber.prime.types.XmlContent;
import uber.prime.utils.CollectionUtil;
import uber.prime.utils.SystemUtil;
import uber.prime.utils.W3CUtils;

class SoapMasker {

    private final List<String> maskElements = CollectionUtil.newArrayList("maskElements");

    SoapMasker(final String... maskedElements) {
        for (final String element : maskedElements) {
            maskElements.add(element);
        }
    }

    String maskSoap(final String xml) {
        try {
            final Document document = W3CUtils.parse(new XmlContent(xml));
            final Element root = document.getDocumentElement();
            final NodeList list = root.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                final Node node = list.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    maskElement(node);
                }
            }

            return toString(document);
        } catch (final Exception e) {
            return xml;
        }
    }

    private void maskElement(final Node root) {
        if (maskElements.contains(root.getNodeName())) {
            // The regex dot skips line terminators, so "1234" becomes "XXXX" and "ab\ncd" becomes
            // "XX\nXX". setTextContent replaces all children with one text node, so the loop below
            // then finds no child elements.
            root.setTextContent(W3CUtils.getTextContent(root).replaceAll(".", "X"));
        }

        final NodeList list = root.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            final Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // Text containing "</" is taken as a sign of embedded XML; text without it is
                // never parsed.
                final String nodeText = W3CUtils.getTextContent(node);
                // Text holding escaped XML is parsed and masked as a document of its own, when the
                // element has no child elements, so the text is its own and not its descendants'.
                if (!nodeText.isEmpty() && nodeText.contains("</")
                                && W3CUtils.getFirstChild((Element) node, Node.ELEMENT_NODE) == null) {
                    try {
                        Document document = W3CUtils.parse(new XmlContent(nodeText));
                        document.getDocumentElement().normalize();
                        maskElement(document.getDocumentElement());
                        node.setTextContent(toString(document));
                    } catch (Exception ex) {
                        SystemUtil.printStackTrace(ex);
                        // Text that is not XML after all is masked as plain text.
                        maskElement(node);
                    }
                } else if (node.getNodeType() == Node.ELEMENT_NODE) {
                    maskElement(node);
                }
            }

        }
    }

    /**
     * Serialises the whole document, including any nested XML already written back into element
     * text.
     */
    private String toString(final Document document) throws W3CUtils.W3CUtilsException {
        return W3CUtils.toString(document, false, true);
    }
    
}
