package uber.prime.utils.jaxb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a {@code List} field to the repeated child elements of its composite types, in document order. Each child element is named by the {@link JaxbElement} of its type, and the types may be mixed in one list.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JaxbListAnnotation {
    /**
     * @return the types of the list elements; only their {@code type} is read.
     */
    JaxbElementObjectAnnotation[] compositeTypes();
}
