/*
 * Wraps one TelegramUser as the result field, added to what TelegramResponse holds. It is tagged
 * with the element name user-response for the project's Jaxb annotations.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

import uber.prime.utils.jaxb.JaxbBitBucketObject;
import uber.prime.utils.jaxb.JaxbElement;

@JsonTypeName
@JaxbElement(name = "user-response")
@JaxbBitBucketObject
public class TelegramUserResponse extends TelegramResponse {

  private TelegramUser result;

  public TelegramUserResponse() {

  }

  public TelegramUser getResult() {
    return this.result;
  }

  public void setResult(final TelegramUser result) {
    this.result = result;
  }

}
