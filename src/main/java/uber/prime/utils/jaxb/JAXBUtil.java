package uber.prime.utils.jaxb;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import uber.prime.logger.LoggerFacade;
import uber.prime.types.XmlContent;
import uber.prime.types.XmlContentBuilder;
import uber.prime.types.XmlContentBuilder.XElement;
import uber.prime.utils.ClassUtil;
import uber.prime.utils.W3CUtils;
import uber.prime.utils.xml.XmlMarshallerException;
import uber.prime.utils.xml.XmlUnmarshallerException;

/**
 * Binds objects to XML and back by reflection, driven by the {@code Jaxb*} annotations of their fields (this is not
 * {@code javax.xml.bind}).
 * <ul>
 * <li>A type is written as the element named by its {@link JaxbElement}.</li>
 * <li>{@link JaxbElementAttributeAnnotation}: an attribute; {@link JaxbElementStringAnnotation}: the text of a child
 * element; {@link JaxbElementContent}: the text of the element itself.</li>
 * <li>{@link JaxbElementObjectAnnotation}: a nested object; {@link JaxbListAnnotation}: repeated nested objects;
 * {@link JaxbSimpleListAnnotation}: repeated child elements of text.</li>
 * <li>A field without annotation, not transient, of a String, primitive, boxed, enum or Calendar type, is an
 * optional attribute named after the field.</li>
 * <li>Values are written as text: a Calendar as an XML dateTime, an enum by its name (a {@link JaxbEnum} by its
 * {@code value()}), other value types by {@code toString()}, read back through their
 * {@link ClassUtil.NewInstanceConstructor} or {@code (String)} constructor or a static {@code valueOf(String)}.</li>
 * </ul>
 * Reading makes each object through its no-argument ({@link ClassUtil.NewInstanceConstructor}) constructor, fills
 * its fields (final ones too, superclass fields included), and then calls its {@code unmarshallComplete()} if it has
 * one. A {@link JaxbUtilObject} writes itself with {@code toXml(XElement)} and is made by its static
 * {@code newInstance(Element)}. Unknown attributes and elements are logged as warnings, unless the type is a
 * {@link JaxbBitBucketObject}.
 */
public final class JAXBUtil {
    /** The {@code defaultValue} of an annotation that gives none. */
    static final String NO_DEFAULT_VALUE = "\u0000";

    private JAXBUtil() {
    }

    /**
     * Write an object as XML.
     *
     * @param object
     *            an object whose type (or a superclass) has a {@link JaxbElement}.
     * @return the XML, without a declaration.
     * @throws JAXBUtilsMarshallException
     *             if the object is null, its type is not bound, or a required value is null.
     */
    public static XmlContent marshall(final Object object) throws JAXBUtilsMarshallException {
        if (object == null) {
            throw new JAXBUtilsMarshallException(null, "Unable to marshall null");
        }
        try {
            final XmlContentBuilder builder = new XmlContentBuilder();
            writeObject(builder.createRoot(null, null, getElementName(object.getClass())), object);
            return builder.build();
        } catch (final ReflectiveOperationException | RuntimeException e) {
            throw new JAXBUtilsMarshallException(e, "Unable to marshall %s: %s", object.getClass().getName(), explain(e));
        }
    }

    /**
     * Read an object from XML.
     *
     * @param <T>
     *            the type of the object.
     * @param clazz
     *            the type of the object; its {@link JaxbElement} must name the root element.
     * @param content
     *            the XML.
     * @return the new object.
     * @throws JAXBUtilsUnmarshallException
     *             if the XML is not well-formed, its root is another element, a required value is missing, or a
     *             value cannot be read into its field.
     */
    public static <T> T unmarshall(final Class<T> clazz, final XmlContent content) throws JAXBUtilsUnmarshallException {
        try {
            final Element root = W3CUtils.parse(content).getDocumentElement();
            final String name = getElementName(clazz);
            if (!name.equals(getName(root))) {
                throw new IllegalArgumentException("the root element is <" + getName(root) + ">, not <" + name + ">");
            }
            return clazz.cast(readObject(clazz, root));
        } catch (final W3CUtils.W3CUtilsException | ReflectiveOperationException | RuntimeException e) {
            throw new JAXBUtilsUnmarshallException(e, "Unable to unmarshall %s: %s", clazz.getName(), explain(e));
        }
    }

    // ///////////////////////////////
    // Writing
    // ///////////////////////////////

    private static void writeObject(final XElement element, final Object object) throws ReflectiveOperationException {
        if (object instanceof JaxbUtilObject) {
            accessible(object.getClass().getMethod("toXml", XElement.class)).invoke(object, element);
            return;
        }
        for (final Field field : getFields(object.getClass())) {
            final Object value = field.get(object);
            final JaxbElementAttributeAnnotation attribute = field.getAnnotation(JaxbElementAttributeAnnotation.class);
            final JaxbElementStringAnnotation string = field.getAnnotation(JaxbElementStringAnnotation.class);
            final JaxbElementObjectAnnotation child = field.getAnnotation(JaxbElementObjectAnnotation.class);
            final JaxbListAnnotation list = field.getAnnotation(JaxbListAnnotation.class);
            final JaxbSimpleListAnnotation simpleList = field.getAnnotation(JaxbSimpleListAnnotation.class);
            if (attribute != null) {
                if (isPresent(field, value, attribute.required())) {
                    element.addAttribute(getName(field, attribute.name()), toText(value));
                }
            } else if (string != null) {
                if (isPresent(field, value, string.required())) {
                    element.addElement(null, null, getName(field, string.name())).addTextNode(toText(value));
                }
            } else if (field.isAnnotationPresent(JaxbElementContent.class)) {
                if (value != null) {
                    element.addTextNode(toText(value));
                }
            } else if (child != null) {
                if (isPresent(field, value, child.required()) && !(child.ignoreIfEmpty() && isEmpty(value))) {
                    writeObject(element.addElement(null, null, getElementName(getType(field, child))), value);
                }
            } else if (list != null) {
                for (final Object item : (Collection<?>) value) {
                    writeObject(element.addElement(null, null, getElementName(getCompositeType(list, item))), item);
                }
            } else if (simpleList != null) {
                for (final Object item : (Collection<?>) value) {
                    element.addElement(null, null, simpleList.name()).addTextNode(toText(item));
                }
            } else if (value != null) {
                element.addAttribute(field.getName(), toText(value));
            }
        }
    }

    private static boolean isPresent(final Field field, final Object value, final boolean required) {
        if (value == null && required) {
            throw new IllegalArgumentException("the required field " + field.getName() + " is null");
        }
        return value != null;
    }

    private static boolean isEmpty(final Object value) throws ReflectiveOperationException {
        if (value == null) {
            return true;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        for (final String name : new String[] { "isEmpty", "isObjectEmpty" }) {
            final Method method = findMethod(value.getClass(), name);
            if (method != null && method.getReturnType() == boolean.class) {
                return (Boolean) accessible(method).invoke(value);
            }
        }
        return false;
    }

    private static Class<?> getCompositeType(final JaxbListAnnotation list, final Object item) {
        for (final JaxbElementObjectAnnotation composite : list.compositeTypes()) {
            if (composite.type().isInstance(item)) {
                return composite.type();
            }
        }
        throw new IllegalArgumentException("no composite type of the list takes " + item.getClass().getName());
    }

    private static String toText(final Object value) throws ReflectiveOperationException {
        if (value instanceof Calendar) {
            final GregorianCalendar calendar = new GregorianCalendar(((Calendar) value).getTimeZone());
            calendar.setTimeInMillis(((Calendar) value).getTimeInMillis());
            return getDatatypeFactory().newXMLGregorianCalendar(calendar).toXMLFormat();
        }
        if (value instanceof JaxbEnum) {
            return (String) accessible(value.getClass().getMethod("value")).invoke(value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value.toString();
    }

    // ///////////////////////////////
    // Reading
    // ///////////////////////////////

    private static Object readObject(final Class<?> type, final Element element) throws ReflectiveOperationException {
        if (JaxbUtilObject.class.isAssignableFrom(type)) {
            return accessible(type.getMethod("newInstance", Element.class)).invoke(null, element);
        }
        final Object object = newInstance(type);
        final Set<String> attributes = new HashSet<>();
        final Set<String> elements = new HashSet<>();
        for (final Field field : getFields(type)) {
            final JaxbElementAttributeAnnotation attribute = field.getAnnotation(JaxbElementAttributeAnnotation.class);
            final JaxbElementStringAnnotation string = field.getAnnotation(JaxbElementStringAnnotation.class);
            final JaxbElementObjectAnnotation child = field.getAnnotation(JaxbElementObjectAnnotation.class);
            final JaxbListAnnotation list = field.getAnnotation(JaxbListAnnotation.class);
            final JaxbSimpleListAnnotation simpleList = field.getAnnotation(JaxbSimpleListAnnotation.class);
            if (attribute != null) {
                final String name = getName(field, attribute.name());
                attributes.add(name);
                if (element.hasAttribute(name)) {
                    setValue(field, object, element.getAttribute(name), element);
                } else {
                    setMissing(field, object, element, "attribute " + name, attribute.required(), attribute.defaultValue(), attribute.defaultValueIsNull());
                }
            } else if (string != null) {
                final String name = getName(field, string.name());
                elements.add(name);
                if ((field.getType() == boolean.class || field.getType() == Boolean.class) && !string.ignoreBooleanWarning()) {
                    LoggerFacade.warnf("The boolean %s.%s is read from the element <%s>; an attribute is the usual place", type.getName(), field.getName(), name);
                }
                final Element text = W3CUtils.getChild(element, name);
                if (text != null) {
                    setValue(field, object, W3CUtils.getTextContent(text), element);
                } else {
                    setMissing(field, object, element, "element <" + name + ">", string.required(), string.defaultValue(), false);
                }
            } else if (field.isAnnotationPresent(JaxbElementContent.class)) {
                final String text = getOwnText(element);
                if (text != null) {
                    setValue(field, object, text, element);
                }
            } else if (child != null) {
                final Class<?> childType = getType(field, child);
                final String name = getElementName(childType);
                elements.add(name);
                final Element childElement = W3CUtils.getChild(element, name);
                if (childElement != null) {
                    field.set(object, readObject(childType, childElement));
                } else {
                    setMissing(field, object, element, "element <" + name + ">", child.required(), NO_DEFAULT_VALUE, false);
                }
            } else if (list != null) {
                final List<Object> items = getList(field, object);
                for (final JaxbElementObjectAnnotation composite : list.compositeTypes()) {
                    elements.add(getElementName(composite.type()));
                }
                for (final Element childElement : W3CUtils.toElementIterator(element)) {
                    for (final JaxbElementObjectAnnotation composite : list.compositeTypes()) {
                        if (getElementName(composite.type()).equals(getName(childElement))) {
                            items.add(readObject(composite.type(), childElement));
                            break;
                        }
                    }
                }
            } else if (simpleList != null) {
                final List<Object> items = getList(field, object);
                elements.add(simpleList.name());
                for (final Element childElement : W3CUtils.toElementIterator(element)) {
                    if (simpleList.name().equals(getName(childElement))) {
                        items.add(W3CUtils.getTextContent(childElement));
                    }
                }
            } else {
                attributes.add(field.getName());
                if (element.hasAttribute(field.getName())) {
                    setValue(field, object, element.getAttribute(field.getName()), element);
                }
            }
        }
        if (!type.isAnnotationPresent(JaxbBitBucketObject.class)) {
            warnUnknown(type, element, attributes, elements);
        }
        final Method complete = findMethod(type, "unmarshallComplete");
        if (complete != null) {
            accessible(complete).invoke(object);
        }
        return object;
    }

    private static void setValue(final Field field, final Object object, final String text, final Element element) {
        try {
            field.set(object, fromText(field.getType(), text));
        } catch (final ReflectiveOperationException | RuntimeException e) {
            throw new IllegalArgumentException("the value '" + text + "' of " + field.getName() + " in <" + getName(element)
                            + "> does not fit " + field.getType().getSimpleName() + " (" + explain(e) + ")", e);
        }
    }

    private static void setMissing(final Field field, final Object object, final Element element, final String what, final boolean required,
                    final String defaultValue, final boolean defaultValueIsNull) throws IllegalAccessException {
        if (required) {
            throw new IllegalArgumentException("<" + getName(element) + "> lacks the required " + what + " (field " + field.getName() + ")");
        }
        if (defaultValueIsNull) {
            field.set(object, null);
        } else if (!NO_DEFAULT_VALUE.equals(defaultValue)) {
            setValue(field, object, defaultValue, element);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> getList(final Field field, final Object object) throws IllegalAccessException {
        List<Object> items = (List<Object>) field.get(object);
        if (items == null) {
            items = new ArrayList<>();
            field.set(object, items);
        }
        return items;
    }

    private static String getOwnText(final Element element) {
        StringBuilder text = null;
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                text = text == null ? new StringBuilder() : text;
                text.append(node.getNodeValue());
            }
        }
        return text == null ? null : text.toString();
    }

    private static void warnUnknown(final Class<?> type, final Element element, final Set<String> attributes, final Set<String> elements) {
        final NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            final Attr attr = (Attr) map.item(i);
            // Namespace declarations and attributes of other vocabularies (xsi:schemaLocation) are not data.
            if (attr.getNamespaceURI() == null && !attributes.contains(attr.getName())) {
                LoggerFacade.warnf("%s ignores the unknown attribute %s of <%s>", type.getName(), attr.getName(), getName(element));
            }
        }
        for (final Element child : W3CUtils.toElementIterator(element)) {
            if (!elements.contains(getName(child))) {
                LoggerFacade.warnf("%s ignores the unknown element <%s> in <%s>", type.getName(), getName(child), getName(element));
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object fromText(final Class<?> type, final String text) throws ReflectiveOperationException {
        if (type == String.class) {
            return text;
        }
        final String value = text.trim();
        // A primitive or boxed java.lang number is read by the static valueOf(String) of its box.
        final Class<?> boxed = MethodType.methodType(type).wrap().returnType();
        if (Number.class.isAssignableFrom(boxed) && boxed.getPackageName().equals("java.lang")) {
            return boxed.getMethod("valueOf", String.class).invoke(null, value);
        }
        if (boxed == Boolean.class) {
            if ("true".equals(value) || "1".equals(value)) {
                return Boolean.TRUE;
            }
            if ("false".equals(value) || "0".equals(value)) {
                return Boolean.FALSE;
            }
            throw new IllegalArgumentException("not a boolean");
        }
        if (Calendar.class.isAssignableFrom(type)) {
            return getDatatypeFactory().newXMLGregorianCalendar(value).toGregorianCalendar();
        }
        if (type.isEnum() && JaxbEnum.class.isAssignableFrom(type)) {
            for (final Object constant : type.getEnumConstants()) {
                if (toText(constant).equals(value)) {
                    return constant;
                }
            }
            throw new IllegalArgumentException("no constant has this value");
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, value);
        }
        return newValue(type, text);
    }

    /**
     * Make a value type from its text: through its (String) constructor, the marked one first, or its static
     * valueOf(String).
     */
    private static Object newValue(final Class<?> type, final String text) throws ReflectiveOperationException {
        Constructor<?> stringConstructor = null;
        for (final Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0] == String.class
                            && (stringConstructor == null || constructor.isAnnotationPresent(ClassUtil.NewInstanceConstructor.class))) {
                stringConstructor = constructor;
            }
        }
        if (stringConstructor != null) {
            return accessible(stringConstructor).newInstance(text);
        }
        final Method valueOf = type.getMethod("valueOf", String.class);
        if (!Modifier.isStatic(valueOf.getModifiers()) || !type.isAssignableFrom(valueOf.getReturnType())) {
            throw new NoSuchMethodException(type.getName() + " has no (String) constructor nor static valueOf(String)");
        }
        return accessible(valueOf).invoke(null, text);
    }

    private static Object newInstance(final Class<?> type) throws ReflectiveOperationException {
        for (final Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.isAnnotationPresent(ClassUtil.NewInstanceConstructor.class) && constructor.getParameterCount() == 0) {
                return accessible(constructor).newInstance();
            }
        }
        return accessible(type.getDeclaredConstructor()).newInstance();
    }

    // ///////////////////////////////
    // Reflection helpers
    // ///////////////////////////////

    /**
     * The bound fields of a type, superclass fields first: the annotated ones, and the unannotated, non-transient
     * fields of a value type.
     */
    private static List<Field> getFields(final Class<?> type) {
        final LinkedList<Field> fields = new LinkedList<>();
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            final Field[] declared = current.getDeclaredFields();
            for (int i = declared.length - 1; i >= 0; i--) {
                final Field field = declared[i];
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic() && (isAnnotated(field)
                                || (!Modifier.isTransient(field.getModifiers()) && isValueType(field.getType())))) {
                    fields.addFirst(accessible(field));
                }
            }
        }
        return fields;
    }

    private static boolean isAnnotated(final Field field) {
        return field.isAnnotationPresent(JaxbElementAttributeAnnotation.class) || field.isAnnotationPresent(JaxbElementStringAnnotation.class)
                        || field.isAnnotationPresent(JaxbElementContent.class) || field.isAnnotationPresent(JaxbElementObjectAnnotation.class)
                        || field.isAnnotationPresent(JaxbListAnnotation.class) || field.isAnnotationPresent(JaxbSimpleListAnnotation.class);
    }

    private static boolean isValueType(final Class<?> type) {
        return type.isPrimitive() || type == String.class || type == Boolean.class || type.isEnum() || Calendar.class.isAssignableFrom(type)
                        || (Number.class.isAssignableFrom(type) && type.getName().startsWith("java.lang."));
    }

    private static Class<?> getType(final Field field, final JaxbElementObjectAnnotation annotation) {
        return annotation.type() == Object.class ? field.getType() : annotation.type();
    }

    /**
     * The element name of a type, from its own or an inherited {@link JaxbElement}.
     */
    private static String getElementName(final Class<?> type) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            final JaxbElement annotation = current.getAnnotation(JaxbElement.class);
            if (annotation != null) {
                return annotation.name();
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no @" + JaxbElement.class.getSimpleName());
    }

    private static String getName(final Field field, final String name) {
        return name.isEmpty() ? field.getName() : name;
    }

    private static String getName(final Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    /**
     * A no-argument method declared by the type or a superclass, or null.
     */
    private static Method findMethod(final Class<?> type, final String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (final Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 0) {
                    return method;
                }
            }
        }
        return null;
    }

    private static <T extends java.lang.reflect.AccessibleObject> T accessible(final T object) {
        object.setAccessible(true);
        return object;
    }

    private static DatatypeFactory getDatatypeFactory() {
        try {
            return DatatypeFactory.newInstance();
        } catch (final DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String explain(final Throwable e) {
        final Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
        return cause.getMessage() != null ? cause.getMessage() : cause.toString();
    }

    /**
     * Raised when an object cannot be written as XML.
     */
    public static class JAXBUtilsMarshallException extends XmlMarshallerException {
        private static final long serialVersionUID = 1L;

        /**
         * Initialize an exception with a cause and a formatted message.
         *
         * @param cause
         *            the cause, or null.
         * @param format
         *            the message format.
         * @param args
         *            the format arguments.
         */
        public JAXBUtilsMarshallException(final Throwable cause, final String format, final Object... args) {
            super(cause, format, args);
        }
    }

    /**
     * Raised when XML cannot be read into an object.
     */
    public static class JAXBUtilsUnmarshallException extends XmlUnmarshallerException {
        private static final long serialVersionUID = 1L;

        /**
         * Initialize an exception with a cause and a formatted message.
         *
         * @param cause
         *            the cause, or null.
         * @param format
         *            the message format.
         * @param args
         *            the format arguments.
         */
        public JAXBUtilsUnmarshallException(final Throwable cause, final String format, final Object... args) {
            super(cause, format, args);
        }
    }
}
