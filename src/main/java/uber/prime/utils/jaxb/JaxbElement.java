package uber.prime.utils.jaxb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the XML element of a type bound by {@link JAXBUtil}: the root element when the type is marshalled on its own, and the child element when it is nested in another type or a list.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JaxbElement {
    /**
     * @return the element name.
     */
    String name();
}
