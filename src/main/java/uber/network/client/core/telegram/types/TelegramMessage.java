/*
 * Models one chat message as read from JSON: sender, chat, timestamps, text with its entities, and
 * forward and reply details. Each field is a plain bean property named in snake case by the base
 * class. replyToMessage holds another TelegramMessage, so a reply nests the message it answers to
 * whatever depth the payload gives. Of the two is-prefixed booleans, only one needs an explicit
 * JSON name.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

@JsonTypeName
public class TelegramMessage extends TelegramObjectSkeleton {

  private String authorSignature;
  private TelegramChat chat;
  /**
   * Stays 0 when the key is missing, and like the other zero defaults it is skipped on write.
   */
  private long date;
  private long editDate;
  /**
   * Null, not empty, when the payload has no entities key, so callers must check before iterating.
   */
  private List<TelegramMessageEntity> entities;
  private long forwardDate;
  /**
   * The user and chat forward sources are independent fields, and the code does not tie them
   * together; either, both or neither may be null.
   */
  private TelegramUser forwardFrom;
  private TelegramChat forwardFromChat;
  private long forwardFromMessageId;
  private String forwardSenderName;
  private String forwardString;
  private TelegramUser from;
  /**
   * Read through isHasProtectedContent. Jackson strips the is prefix to get hasProtectedContent,
   * which maps to has_protected_content with no explicit name needed.
   */
  private boolean hasProtectedContent;
  private boolean isAutomaticForward;
  private String mediaGroupId;
  /**
   * Defaults to 0 when absent, and a 0 id is not written back.
   */
  private long messageId;
  /**
   * Holds the message being answered, and its own replyToMessage may be set in turn. It is null
   * when the key is absent and is then omitted on write.
   */
  private TelegramMessage replyToMessage;
  private TelegramChat senderChat;
  private String text;
  private TelegramUser viaBot;

  /**
   * Jackson builds the object through this no-argument constructor before calling setters.
   * NON_DEFAULT also uses a fresh instance from it as the baseline for what to omit.
   */
  public TelegramMessage() {

  }

  public String getAuthorSignature() {
    return this.authorSignature;
  }

  public TelegramChat getChat() {
    return this.chat;
  }

  public long getDate() {
    return this.date;
  }

  public long getEditDate() {
    return this.editDate;
  }

  public List<TelegramMessageEntity> getEntities() {
    return this.entities;
  }

  public long getForwardDate() {
    return this.forwardDate;
  }

  public TelegramUser getForwardFrom() {
    return this.forwardFrom;
  }

  public TelegramChat getForwardFromChat() {
    return this.forwardFromChat;
  }

  public long getForwardFromMessageId() {
    return this.forwardFromMessageId;
  }

  public String getForwardSenderName() {
    return this.forwardSenderName;
  }

  public String getForwardString() {
    return this.forwardString;
  }

  public TelegramUser getFrom() {
    return this.from;
  }

  public String getMediaGroupId() {
    return this.mediaGroupId;
  }

  public long getMessageId() {
    return this.messageId;
  }

  public TelegramMessage getReplyToMessage() {
    return this.replyToMessage;
  }

  public TelegramChat getSenderChat() {
    return this.senderChat;
  }

  public String getText() {
    return this.text;
  }

  public TelegramUser getViaBot() {
    return this.viaBot;
  }

  /**
   * The getter is named isAutomaticForward and the setter setAutomaticForward, so both describe
   * the same property; the explicit name ties it to the JSON key is_automatic_forward.
   */
  @JsonProperty("is_automatic_forward")
  public boolean isAutomaticForward() {
    return this.isAutomaticForward;
  }

  public boolean isHasProtectedContent() {
    return this.hasProtectedContent;
  }

  public void setAuthorSignature(final String authorSignature) {
    this.authorSignature = authorSignature;
  }

  /**
   * A payload value for is_automatic_forward lands here during reading. Because false is also the
   * fresh-instance value, a false flag is not written back.
   */
  public void setAutomaticForward(final boolean isAutomaticForward) {
    this.isAutomaticForward = isAutomaticForward;
  }

  public void setChat(final TelegramChat chat) {
    this.chat = chat;
  }

  public void setDate(final long date) {
    this.date = date;
  }

  public void setEditDate(final long editDate) {
    this.editDate = editDate;
  }

  public void setEntities(final List<TelegramMessageEntity> entities) {
    this.entities = entities;
  }

  public void setForwardDate(final long forwardDate) {
    this.forwardDate = forwardDate;
  }

  public void setForwardFrom(final TelegramUser forwardFrom) {
    this.forwardFrom = forwardFrom;
  }

  public void setForwardFromChat(final TelegramChat forwardFromChat) {
    this.forwardFromChat = forwardFromChat;
  }

  public void setForwardFromMessageId(final long forwardFromMessageId) {
    this.forwardFromMessageId = forwardFromMessageId;
  }

  public void setForwardSenderName(final String forwardSenderName) {
    this.forwardSenderName = forwardSenderName;
  }

  public void setForwardString(final String forwardString) {
    this.forwardString = forwardString;
  }

  public void setFrom(final TelegramUser from) {
    this.from = from;
  }

  public void setHasProtectedContent(final boolean hasProtectedContent) {
    this.hasProtectedContent = hasProtectedContent;
  }

  public void setMediaGroupId(final String mediaGroupId) {
    this.mediaGroupId = mediaGroupId;
  }

  public void setMessageId(final long messageId) {
    this.messageId = messageId;
  }

  public void setReplyToMessage(final TelegramMessage replyToMessage) {
    this.replyToMessage = replyToMessage;
  }

  public void setSenderChat(final TelegramChat senderChat) {
    this.senderChat = senderChat;
  }

  public void setText(final String text) {
    this.text = text;
  }

  public void setViaBot(final TelegramUser viaBot) {
    this.viaBot = viaBot;
  }

}
