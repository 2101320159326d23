/*
 * Runtime-visible parameter annotation holding a single required string value that reflection can
 * read.
 */
package uber.network.client.core.servlet.docs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface ServletParamDoc {

  String value();
}
