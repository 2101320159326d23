/*
 * Wraps a single TelegramMessage as the result field, added to what TelegramResponse holds. It
 * carries the element name message-response for the project's Jaxb annotations.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

import uber.prime.utils.jaxb.JaxbBitBucketObject;
import uber.prime.utils.jaxb.JaxbElement;

@JsonTypeName
@JaxbElement(name = "message-response")
@JaxbBitBucketObject
public class TelegramMessageResponse extends TelegramResponse {

  private TelegramMessage result;

  public TelegramMessageResponse() {

  }

  public TelegramMessage getResult() {
    return this.result;
  }

  public void setResult(final TelegramMessage result) {
    this.result = result;
  }

}
