package uber.prime.utils;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import uber.prime.types.XmlContent;
import uber.prime.types.XmlContentBuilder;
import uber.prime.types.XmlContentBuilder.XElement;
import uber.prime.utils.XSDSchemaUtil.RBGMessageValidationException;
import uber.prime.utils.XSDSchemaUtil.UberSchema;

class XSDSchemaUtilTest {
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    @Test
    void documentsAreValidatedAgainstABuiltSchema() throws Exception {
        final XmlContentBuilder builder = new XmlContentBuilder();
        final XElement root = builder.createRoot("X", XSD, "schema");
        root.addAttribute("targetNamespace", "urn:t");
        final XElement element = root.addElement("X", XSD, "element");
        element.addAttribute("name", "count");
        element.addAttribute("type", "X:" + XSDSchemaUtil.mapValueTypeToXsdType(int.class));
        final UberSchema schema = XSDSchemaUtil.getSchema(builder.build());

        schema.validateDocument(new XmlContent("<count xmlns=\"urn:t\">12</count>").toDocument(), "good");
        XSDSchemaUtil.validateDocument(W3CUtils.parse(new XmlContent("<t:count xmlns:t=\"urn:t\">3</t:count>")).getDocumentElement(), "good", schema);

        final RBGMessageValidationException e = assertThrows(RBGMessageValidationException.class,
                        () -> schema.validateDocument(new XmlContent("<count xmlns=\"urn:t\">twelve</count>").toDocument(), "bad"));
        assertTrue(e.getErrors().get(0).contains("twelve"), e.getErrors().get(0));
        assertThrows(XSDSchemaUtil.XSDSchemaUtilsException.class, () -> XSDSchemaUtil.getSchema(new XmlContent("<X:schema xmlns:X=\"" + XSD + "\"><X:bogus/></X:schema>")));
    }
}
