package uber.prime.utils.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names, on a proxied method, the type a reply body is read into when the return type does not tell it (a collection
 * or a call result).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XmlTypeHint {
    /**
     * @return the element or value type.
     */
    Class<?> value();

    /**
     * @return the array class a JSON array body is read into; {@code Object[].class} when none is given.
     */
    Class<?> arrayType() default Object[].class;

    /**
     * @return true when an empty body is an acceptable reply.
     */
    boolean emptyIsAcceptable() default false;
}
