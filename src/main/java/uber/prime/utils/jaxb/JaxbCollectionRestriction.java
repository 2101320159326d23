package uber.prime.utils.jaxb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a {@code List} field in the XSD generated from the annotated types: the element class, which the erased generic type no longer gives, and the occurrences.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JaxbCollectionRestriction {
    /**
     * @return the class of the list elements.
     */
    Class<?> type();

    /**
     * @return the least number of elements.
     */
    int minOccurs() default 0;

    /**
     * @return the greatest number of elements; {@link Integer#MAX_VALUE} stands for unbounded.
     */
    int maxOccurs() default Integer.MAX_VALUE;

    /**
     * @return the documentation of the field.
     */
    String documentation() default "";
}
