package uber.prime.utils.jaxb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to an attribute of the type's element. The field may be a String, a primitive or its box, an enum, a
 * {@link java.util.Calendar} or a value type that is made from its text (see {@link JAXBUtil}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JaxbElementAttributeAnnotation {
    /**
     * @return the attribute name; empty for the field name.
     */
    String name() default "";

    /**
     * @return true when a missing attribute fails the unmarshalling.
     */
    boolean required() default true;

    /**
     * @return the text read in place of a missing optional attribute; when none is given the field keeps the value
     *         its constructor gave it.
     */
    String defaultValue() default JAXBUtil.NO_DEFAULT_VALUE;

    /**
     * @return true when a missing optional attribute sets the field to null.
     */
    boolean defaultValueIsNull() default false;
}
