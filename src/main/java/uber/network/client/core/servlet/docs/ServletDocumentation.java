/*
 * Runtime-visible type annotation naming the documentation resource that ServletInfo resolves
 * relative to the annotated servlet class.
 */
package uber.network.client.core.servlet.docs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface ServletDocumentation {

  String resource();
}
