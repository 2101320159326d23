/*
 * Carries the fields of an outgoing message, namely the target chat id, the text and an optional
 * parse mode, serialized as chat_id, text and parse_mode.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

import uber.prime.utils.jaxb.JaxbBitBucketObject;
import uber.prime.utils.jaxb.JaxbElement;

@JsonTypeName
@JaxbElement(name = "send-message-request")
@JaxbBitBucketObject
public class TelegramSendMessageRequest extends TelegramObjectSkeleton {

  /**
   * A chat id of 0 matches the default, so it would be omitted from the written JSON.
   */
  private long chatId;
  /**
   * Left out when null, in which case the request carries no parse_mode key.
   */
  private String parseMode;
  private String text;

  public TelegramSendMessageRequest() {

  }

  public long getChatId() {
    return this.chatId;
  }

  public String getParseMode() {
    return this.parseMode;
  }

  public String getText() {
    return this.text;
  }

  public void setChatId(final long chatId) {
    this.chatId = chatId;
  }

  public void setParseMode(final String parseMode) {
    this.parseMode = parseMode;
  }

  public void setText(final String text) {
    this.text = text;
  }

}
