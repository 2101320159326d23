/*
 * Describes a user or bot account: id, names, username, language code and six boolean capability
 * flags. All six flags carry explicit JSON names on their private fields. The is-style getters and
 * plain setters reduce to the field names, so each accessor pair picks up its field's rename.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class TelegramUser extends TelegramObjectSkeleton {

  /**
   * For this flag and the next two, plus supports_inline_queries, the explicit name matches what
   * the snake-case strategy would derive anyway.
   */
  @JsonProperty("added_to_attachment_menu")
  private boolean addedToAttachmentMenu;
  /**
   * The field name bot would snake-case to bot, so is_bot is what maps the JSON key. isBot and
   * setBot both reduce to bot and share this rename.
   */
  @JsonProperty("is_bot")
  private boolean bot;
  @JsonProperty("can_join_groups")
  private boolean canJoinGroups;
  @JsonProperty("can_read_all_group_messages")
  private boolean canReadAllGroupMessages;
  private String firstName;
  /**
   * A missing id reads as 0, and a 0 id is omitted on write.
   */
  private long id;
  private String languageCode;
  private String lastName;
  /**
   * Same case as bot: without this name the key would be premium rather than is_premium.
   */
  @JsonProperty("is_premium")
  private boolean premium;
  @JsonProperty("supports_inline_queries")
  private boolean supportsInlineQueries;
  private String username;

  /**
   * All flags start false, so a flag missing from a reply reads as false. NON_DEFAULT compares
   * against a fresh instance, so false values are skipped and only true ones are written.
   */
  public TelegramUser() {
  }

  public String getFirstName() {
    return this.firstName;
  }

  public long getId() {
    return this.id;
  }

  public String getLanguageCode() {
    return this.languageCode;
  }

  public String getLastName() {
    return this.lastName;
  }

  public String getUsername() {
    return this.username;
  }

  public boolean isAddedToAttachmentMenu() {
    return this.addedToAttachmentMenu;
  }

  public boolean isBot() {
    return this.bot;
  }

  public boolean isCanJoinGroups() {
    return this.canJoinGroups;
  }

  public boolean isCanReadAllGroupMessages() {
    return this.canReadAllGroupMessages;
  }

  public boolean isPremium() {
    return this.premium;
  }

  public boolean isSupportsInlineQueries() {
    return this.supportsInlineQueries;
  }

  public void setAddedToAttachmentMenu(final boolean addedToAttachmentMenu) {
    this.addedToAttachmentMenu = addedToAttachmentMenu;
  }

  public void setBot(final boolean isBot) {
    this.bot = isBot;
  }

  public void setCanJoinGroups(final boolean canJoinGroups) {
    this.canJoinGroups = canJoinGroups;
  }

  public void setCanReadAllGroupMessages(final boolean canReadAllGroupMessages) {
    this.canReadAllGroupMessages = canReadAllGroupMessages;
  }

  public void setFirstName(final String firstName) {
    this.firstName = firstName;
  }

  public void setId(final long id) {
    this.id = id;
  }

  public void setLanguageCode(final String languageCode) {
    this.languageCode = languageCode;
  }

  public void setLastName(final String lastName) {
    this.lastName = lastName;
  }

  public void setPremium(final boolean isPremium) {
    this.premium = isPremium;
  }

  public void setSupportsInlineQueries(final boolean supportsInlineQueries) {
    this.supportsInlineQueries = supportsInlineQueries;
  }

  public void setUsername(final String username) {
    this.username = username;
  }

}
