package uber.prime.utils.jaxb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a {@code List<String>} field to the repeated child elements of the given name, one string of text each, in document order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JaxbSimpleListAnnotation {
    /**
     * @return the name of the repeated child element.
     */
    String name();
}
