/*
 * Runtime-visible method annotation carrying a key and an ignore flag that defaults to false,
 * readable through reflection.
 */
package uber.network.client.core.servlet.docs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface ServletMethodDocumentation {

  boolean ignore() default false;

  String key();
}
