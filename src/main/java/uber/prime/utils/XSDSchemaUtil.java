package uber.prime.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import uber.prime.exceptions.UberException;
import uber.prime.types.XmlContent;

/**
 * Loads XML schemas (XSD) and validates documents against them.
 */
public final class XSDSchemaUtil {
    private XSDSchemaUtil() {
    }

    /**
     * Load a schema.
     *
     * @param xsd
     *            the XSD text.
     * @return the schema.
     * @throws XSDSchemaUtilsException
     *             if the text is not a valid XSD.
     */
    public static UberSchema getSchema(final XmlContent xsd) throws XSDSchemaUtilsException {
        try {
            // A SchemaFactory is not thread-safe, so one is made per call.
            final SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            final Schema schema = factory.newSchema(new StreamSource(new StringReader(xsd.getContent())));
            // The XSD text is parsed a second time as a DOM to read its targetNamespace; a schema
            // without one is named "schema " with nothing after it.
            final String targetNamespace = W3CUtils.getAttribute(xsd.toDocument().getDocumentElement(), "targetNamespace", "");
            return new UberSchema(schema, "schema " + targetNamespace);
        } catch (final SAXException | W3CUtils.W3CUtilsException e) {
            throw new XSDSchemaUtilsException(e, "Invalid XML schema: %s", e.getMessage());
        }
    }

    /**
     * Validate an element and its content against a schema.
     *
     * @param element
     *            the element, usually the document element.
     * @param name
     *            what is validated, named in the exception.
     * @param schema
     *            the schema.
     * @throws RBGMessageValidationException
     *             with every error found.
     */
    public static void validateDocument(final Element element, final String name, final UberSchema schema)
                    throws RBGMessageValidationException {
        schema.validate(element, name);
    }

    /**
     * The XSD built-in type of a value class.
     *
     * @param type
     *            a String, a boxed or primitive number or boolean, a Date, a Calendar or an XMLGregorianCalendar.
     * @return the XSD type name without prefix: "string", "int", "long", "boolean", "double", "float" or "dateTime".
     */
    public static String mapValueTypeToXsdType(final Class<?> type) {
        if (type == String.class) {
            return "string";
        }
        if (type == Integer.class || type == int.class) {
            return "int";
        }
        if (type == Long.class || type == long.class) {
            return "long";
        }
        if (type == Boolean.class || type == boolean.class) {
            return "boolean";
        }
        if (type == Double.class || type == double.class) {
            return "double";
        }
        if (type == Float.class || type == float.class) {
            return "float";
        }
        // Subclasses of Date and Calendar, such as GregorianCalendar, also map to "dateTime".
        if (Date.class.isAssignableFrom(type) || Calendar.class.isAssignableFrom(type)
                        || XMLGregorianCalendar.class.isAssignableFrom(type)) {
            return "dateTime";
        }
        // Types not listed, such as Short, Byte, Character or BigDecimal, have no mapping and fail
        // here.
        throw new IllegalArgumentException("No XSD type for " + type);
    }

    /**
     * A loaded schema.
     */
    public static class UberSchema {
        private final Schema schema;

        private final String schemaFile;

        UberSchema(final Schema schema, final String schemaFile) {
            this.schema = schema;
            this.schemaFile = schemaFile;
        }

        /**
         * @return what the schema was loaded from, for messages.
         */
        public String getSchemaFile() {
            return this.schemaFile;
        }

        /**
         * Validate a document against this schema.
         *
         * @param document
         *            the namespace-aware document.
         * @param name
         *            what is validated, named in the exception.
         * @throws RBGMessageValidationException
         *             with every error found.
         */
        public void validateDocument(final Document document, final String name) throws RBGMessageValidationException {
            validate(document, name);
        }

        void validate(final Node node, final String name) throws RBGMessageValidationException {
            final List<String> errors = new ArrayList<>();
            // A Validator is not thread-safe while a Schema is, so each call makes its own and one
            // UberSchema can serve concurrent callers.
            final Validator validator = this.schema.newValidator();
            validator.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(final SAXParseException exception) {
                    // Warnings do not make a document invalid.
                }

                // Recording without rethrowing lets validation go on past the first error, so the
                // exception reports every error found.
                @Override
                public void error(final SAXParseException exception) {
                    errors.add(exception.getMessage());
                }

                @Override
                public void fatalError(final SAXParseException exception) {
                    errors.add(exception.getMessage());
                }
            });
            try {
                validator.validate(new DOMSource(node));
            } catch (final SAXException | IOException e) {
                // A fatal error is already collected by the handler before the validator throws,
                // so the exception's message is added only when nothing was collected, which
                // avoids listing the same error twice.
                if (errors.isEmpty()) {
                    errors.add(e.getMessage());
                }
            }
            if (!errors.isEmpty()) {
                throw new RBGMessageValidationException(errors, name);
            }
        }
    }

    /**
     * Raised when a schema cannot be loaded.
     */
    public static class XSDSchemaUtilsException extends UberException {
        private static final long serialVersionUID = 1L;

        XSDSchemaUtilsException(final Throwable cause, final String format, final Object... args) {
            super(cause, format, args);
        }
    }

    /**
     * Raised when a document does not match its schema; it holds every error found.
     */
    public static class RBGMessageValidationException extends UberException {
        private static final long serialVersionUID = 1L;

        private final List<String> errors;

        RBGMessageValidationException(final List<String> errors, final String name) {
            // errors.get(0) needs a non-empty list; validate throws only when at least one error
            // was collected.
            super(String.format("%s: %d validation error(s), the first: %s", name, errors.size(), errors.get(0)));
            // The list is wrapped, not copied; validate passes a local list that nothing else
            // changes afterwards.
            this.errors = Collections.unmodifiableList(errors);
        }

        /**
         * @return the validation errors, in the order found.
         */
        public List<String> getErrors() {
            return this.errors;
        }
    }
}
