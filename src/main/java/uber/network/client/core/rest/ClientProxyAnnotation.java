package uber.network.client.core.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Links a {@link RestService} interface to its JAX-RS REST class.
 * <p>
 * Rules when building a proxy.
 * <p>
 * - JAX-RS REST class (i.e. 'RestWireService') shall have:
 * - At least one method.
 * - Methods take only String as argument.
 * - @Path annotation at the class level and on each method.
 * - GET or POST annotation on each method.
 * - Return String or void.
 * - @Produces and @Consumes annotations at the class level, set to 'application/xml'.
 * - Real class (i.e. RestService class) shall have:
 * - This annotation at the class level.
 */

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@SuppressWarnings("rawtypes")
public @interface ClientProxyAnnotation {
    // Wire interface whose methods the proxy calls by name; it must follow the rules listed above.
    Class<? extends RestWireService> wireProxyClass();
}
