package uber.prime.utils.jaxb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Restricts the range of a long field in the XSD generated from the annotated types.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JaxbLongRestriction {
    /**
     * @return the least value allowed.
     */
    long minInclusive() default Long.MIN_VALUE;

    /**
     * @return the greatest value allowed.
     */
    long maxInclusive() default Long.MAX_VALUE;

    /**
     * @return the documentation of the field.
     */
    String documentation() default "";
}
