package uber.prime.utils.jaxb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Restricts the range of an int field in the XSD generated from the annotated types.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JaxbIntegerRestriction {
    /**
     * @return the least value allowed.
     */
    int minInclusive() default Integer.MIN_VALUE;

    /**
     * @return the greatest value allowed.
     */
    int maxInclusive() default Integer.MAX_VALUE;

    /**
     * @return the documentation of the field.
     */
    String documentation() default "";
}
