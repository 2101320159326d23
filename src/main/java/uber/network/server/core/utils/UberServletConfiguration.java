package uber.network.server.core.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Servlet instance level annotation. allows providing a {@link UberServletFactory} for servlet instance configuration
 * creation.
 */
@Inherited
@Target( ElementType.TYPE )
@Retention( RetentionPolicy.RUNTIME )
public @interface UberServletConfiguration
{
    Class<? extends UberServletFactory> factory();
}

// EOF
