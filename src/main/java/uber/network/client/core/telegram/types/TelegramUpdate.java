/*
 * Represents one item from an update feed: an id plus slots for several kinds of event, each a
 * nested message or membership object. Any slot absent from the payload stays null, so callers
 * check the getters for null to see which kinds arrived. The id is final with no setter, while the
 * other slots go through plain setters.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

import uber.prime.utils.jaxb.JaxbBitBucketObject;
import uber.prime.utils.jaxb.JaxbElement;

@JsonTypeName
@JaxbElement(name = "update")
@JaxbBitBucketObject
public class TelegramUpdate extends TelegramObjectSkeleton {

  /**
   * channelPost, editedChannelPost, editedMessage and message all share the TelegramMessage type,
   * so only the slot they arrive in tells them apart.
   */
  private TelegramMessage channelPost;
  private TelegramChatJoinRequest chatJoinRequest;
  /**
   * chatMember and myChatMember share one type, and only the key they came under distinguishes
   * them.
   */
  private TelegramChatMemberUpdated chatMember;
  private TelegramMessage editedChannelPost;
  private TelegramMessage editedMessage;
  private TelegramMessage message;
  private TelegramChatMemberUpdated myChatMember;
  /**
   * Final and fixed at 0 by the constructor, with no setter. Because 0 also matches the
   * fresh-instance value, update_id is dropped when writing.
   */
  private final long updateId;

  public TelegramUpdate() {
    this.updateId = 0;
  }

  public TelegramMessage getChannelPost() {
    return this.channelPost;
  }

  public TelegramChatJoinRequest getChatJoinRequest() {
    return this.chatJoinRequest;
  }

  public TelegramChatMemberUpdated getChatMember() {
    return this.chatMember;
  }

  public TelegramMessage getEditedChannelPost() {
    return this.editedChannelPost;
  }

  public TelegramMessage getEditedMessage() {
    return this.editedMessage;
  }

  public TelegramMessage getMessage() {
    return this.message;
  }

  public TelegramChatMemberUpdated getMyChatMember() {
    return this.myChatMember;
  }

  public long getUpdateId() {
    return this.updateId;
  }

  public void setChannelPost(final TelegramMessage channelPost) {
    this.channelPost = channelPost;
  }

  public void setChatJoinRequest(final TelegramChatJoinRequest chatJoinRequest) {
    this.chatJoinRequest = chatJoinRequest;
  }

  public void setChatMember(final TelegramChatMemberUpdated chatMember) {
    this.chatMember = chatMember;
  }

  public void setEditedChannelPost(final TelegramMessage editedChannelPost) {
    this.editedChannelPost = editedChannelPost;
  }

  public void setEditedMessage(final TelegramMessage editedMessage) {
    this.editedMessage = editedMessage;
  }

  public void setMessage(final TelegramMessage message) {
    this.message = message;
  }

  public void setMyChatMember(final TelegramChatMemberUpdated myChatMember) {
    this.myChatMember = myChatMember;
  }

}
