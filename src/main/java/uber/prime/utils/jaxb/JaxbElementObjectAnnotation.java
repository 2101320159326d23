package uber.prime.utils.jaxb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to a nested object, written as the child element named by the {@link JaxbElement} of its type. It
 * also names the element types of a {@link JaxbListAnnotation}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JaxbElementObjectAnnotation {
    /**
     * @return the type of the object; {@code Object.class} for the type of the field.
     */
    Class<?> type() default Object.class;

    /**
     * @return true when a missing child element fails the unmarshalling; a missing optional one leaves the object
     *         the constructor made.
     */
    boolean required() default true;

    /**
     * @return true to write no element for an empty object: null, an empty collection, or one whose
     *         {@code isEmpty()} or {@code isObjectEmpty()} says so.
     */
    boolean ignoreIfEmpty() default false;
}
