package uber.prime.utils.jaxb;

/**
 * Marks a type that writes and reads its own XML. {@link JAXBUtil} calls its public {@code toXml(XElement)} with the
 * element named by its {@link JaxbElement}, and makes it with its public static {@code newInstance(Element)}.
 */
public interface JaxbUtilObject {
}
