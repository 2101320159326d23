package uber.prime.utils.jaxb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to the text of a child element. The field may be of the same types as for
 * {@link JaxbElementAttributeAnnotation}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JaxbElementStringAnnotation {
    /**
     * @return the child element name; empty for the field name.
     */
    String name() default "";

    /**
     * @return true when a missing child element fails the unmarshalling.
     */
    boolean required() default true;

    /**
     * @return the text read in place of a missing optional child element; when none is given the field keeps the
     *         value its constructor gave it.
     */
    String defaultValue() default JAXBUtil.NO_DEFAULT_VALUE;

    /**
     * @return true to bind a boolean field without the warning that a boolean is better kept in an attribute.
     */
    boolean ignoreBooleanWarning() default false;
}
