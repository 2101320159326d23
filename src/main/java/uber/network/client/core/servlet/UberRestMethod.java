package uber.network.client.core.servlet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be used to say that a REST method is public or private.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface UberRestMethod {
    /**
     * Defaults to public, so an annotated method without this element is treated as publicly
     * accessible.
     */
    boolean publicAccess() default true;
}
