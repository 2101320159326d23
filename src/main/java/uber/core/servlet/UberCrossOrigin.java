package uber.core.servlet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the cross-origin (CORS) access allowed to a service interface or to one of its methods.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface UberCrossOrigin {

    /**
     * The request methods allowed across origins.
     *
     * @return the allowed methods.
     */
    RequestMethod[] allowedMethods() default {};

    /**
     * The request headers allowed across origins.
     *
     * @return the allowed headers.
     */
    String[] allowedHeaders() default {};
}
