package uber.prime.utils.jaxb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type whose unknown XML attributes and elements are dropped silently by {@link JAXBUtil#unmarshall(Class, uber.prime.types.XmlContent)}; without it, each one is logged as a warning.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JaxbBitBucketObject {
}
