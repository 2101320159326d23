package uber.network.client.core.servlet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@code QueryOptionalParam} is a marker annotation for servlet parameters that
 * are optional.
 * <p>
 * It provides information about the default behavior when the caller doesn't
 * provide it.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface QueryOptionalParam
{
  /**
   * Value applied when the caller omits the parameter; empty by default.
   */
  String defaultValue() default "";

  String name();

  /**
   * False by default, matching the optional nature of this marker.
   */
  boolean required() default false;
}
