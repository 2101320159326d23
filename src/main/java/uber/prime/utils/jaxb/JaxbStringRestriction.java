package uber.prime.utils.jaxb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Restricts a string field in the XSD generated from the annotated types: a pattern, or else a length range.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JaxbStringRestriction {
    /**
     * @return the regular expression the value must match; empty for none.
     */
    String pattern() default "";

    /**
     * @return the documentation of the field.
     */
    String documentation() default "";

    /**
     * @return the least length, used when there is no pattern.
     */
    int minLength() default 0;

    /**
     * @return the greatest length, used when there is no pattern.
     */
    int maxLength() default Integer.MAX_VALUE;
}
