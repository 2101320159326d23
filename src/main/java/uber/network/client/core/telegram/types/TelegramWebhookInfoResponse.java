/*
 * Wraps one TelegramWebhookInfo as its result, added to what TelegramResponse holds. It is tagged
 * with the element name webhook-info-response for the project's Jaxb annotations.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

import uber.prime.utils.jaxb.JaxbBitBucketObject;
import uber.prime.utils.jaxb.JaxbElement;

@JsonTypeName
@JaxbElement(name = "webhook-info-response")
@JaxbBitBucketObject
public class TelegramWebhookInfoResponse extends TelegramResponse {

  private TelegramWebhookInfo result;

  public TelegramWebhookInfoResponse() {

  }

  public TelegramWebhookInfo getResult() {
    return this.result;
  }

  public void setResult(final TelegramWebhookInfo result) {
    this.result = result;
  }

}
