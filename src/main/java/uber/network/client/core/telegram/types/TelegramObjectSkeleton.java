/*
 * Sets the JSON rules its subclasses inherit: unknown keys are ignored, camelCase names become
 * snake_case, and values equal to a fresh instance's are left out when writing.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public abstract class TelegramObjectSkeleton {

  public TelegramObjectSkeleton() {

  }

}
