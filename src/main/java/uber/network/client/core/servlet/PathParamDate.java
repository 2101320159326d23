package uber.network.client.core.servlet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@code PathParamDate} is a marker annotation for servlet parameters that are
 * dates.
 * <p>
 * The {@code format} meta-data attribute is used to provide any formatting if
 * necessary.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface PathParamDate
{

  /**
   * An empty format means no explicit pattern is given for the date value.
   */
  String format() default "";

  /**
   * Name of the path parameter that holds the date; it has no default and must be supplied.
   */
  String name();

}
