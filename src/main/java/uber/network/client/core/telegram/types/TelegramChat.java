/*
 * Describes one chat as a mutable bean that Jackson fills through the setters. Nested objects
 * (location, permissions, photo and a pinned TelegramMessage) are held as references, so one
 * deserialized chat can carry a tree of other types from this package. The five boolean flags name
 * their JSON keys explicitly with @JsonProperty, while the other fields carry no annotation and
 * get their keys from how the mapper is configured. Absent booleans read as false and absent longs
 * as 0, which the getters cannot tell apart from values actually sent.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class TelegramChat extends TelegramObjectSkeleton {
    private String  bio;
    /**
     * The explicit snake_case key ties the JSON field to this flag directly; the getter
     * isCanSetStickerSet and the setter setCanSetStickerSet both derive the same property name as
     * the field, so all three stay linked.
     */
    @JsonProperty("can_set_sticker_set")
    private boolean canSetStickerSet;
    private String  description;
    private String  firstName;
    @JsonProperty("has_private_forwards")
    private boolean hasPrivateForwards;
    @JsonProperty("has_protected_content")
    private boolean hasProtectedContent;
    /**
     * The chat id is a primitive long, so a chat deserialized without an id reports 0 rather than
     * null.
     */
    private long id;
    private String  inviteLink;
    @JsonProperty("join_by_request")
    private boolean joinByRequest;
    @JsonProperty("join_to_send_messages")
    private boolean joinToSendMessages;
    private String  lastName;
    /**
     * Like the id, linkedChatId, messageAutoDeleteTime and slowModeDelay read 0 when their keys
     * are missing.
     */
    private long    linkedChatId;
    private TelegramChatLocation location;
    private long    messageAutoDeleteTime;
    private TelegramChatPermissions permissions;
    private TelegramChatPhoto photo;
    /**
     * Holds a whole TelegramMessage, null unless the JSON included one.
     */
    private TelegramMessage pinnedMessage;
    private long    slowModeDelay;
    private String  stickerSetName;
    private String  title;
    /**
     * The chat type is a free string; nothing here checks it against a fixed set, so comparisons
     * must use the exact text received.
     */
    private String  type;
    private String  username;

    /**
     * Empty constructor kept so Jackson can create the chat before calling the setters.
     */
    public TelegramChat() {

    }

    public String getBio() {
        return bio;
    }

    public String getDescription() {
        return description;
    }

    public String getFirstName() {
        return firstName;
    }

    public long getId() {
        return id;
    }

    public String getInviteLink() {
        return inviteLink;
    }

    public String getLastName() {
        return lastName;
    }

    public long getLinkedChatId() {
        return linkedChatId;
    }

    public TelegramChatLocation getLocation() {
        return location;
    }

    public long getMessageAutoDeleteTime() {
        return messageAutoDeleteTime;
    }

    public TelegramChatPermissions getPermissions() {
        return permissions;
    }

    public TelegramChatPhoto getPhoto() {
        return photo;
    }

    public TelegramMessage getPinnedMessage() {
        return pinnedMessage;
    }

    public long getSlowModeDelay() {
        return slowModeDelay;
    }

    public String getStickerSetName() {
        return stickerSetName;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Boolean readers use the is prefix, which Jackson treats as getters of the same properties
     * the annotated fields define.
     */
    public boolean isCanSetStickerSet() {
        return canSetStickerSet;
    }

    public boolean isHasPrivateForwards() {
        return hasPrivateForwards;
    }

    public boolean isHasProtectedContent() {
        return hasProtectedContent;
    }

    public boolean isJoinByRequest() {
        return joinByRequest;
    }

    public boolean isJoinToSendMessages() {
        return joinToSendMessages;
    }

    public void setBio(final String bio) {
        this.bio = bio;
    }

    public void setCanSetStickerSet(final boolean canSetStickerSet) {
        this.canSetStickerSet = canSetStickerSet;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public void setHasPrivateForwards(final boolean hasPrivateForwards) {
        this.hasPrivateForwards = hasPrivateForwards;
    }

    public void setHasProtectedContent(final boolean hasProtectedContent) {
        this.hasProtectedContent = hasProtectedContent;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public void setInviteLink(final String inviteLink) {
        this.inviteLink = inviteLink;
    }

    public void setJoinByRequest(final boolean joinByRequest) {
        this.joinByRequest = joinByRequest;
    }

    public void setJoinToSendMessages(final boolean joinToSendMessages) {
        this.joinToSendMessages = joinToSendMessages;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public void setLinkedChatId(final long linkedChatId) {
        this.linkedChatId = linkedChatId;
    }

    public void setLocation(final TelegramChatLocation location) {
        this.location = location;
    }

    public void setMessageAutoDeleteTime(final long messageAutoDeleteTime) {
        this.messageAutoDeleteTime = messageAutoDeleteTime;
    }

    public void setPermissions(final TelegramChatPermissions permissions) {
        this.permissions = permissions;
    }

    public void setPhoto(final TelegramChatPhoto photo) {
        this.photo = photo;
    }

    /**
     * Stores the given message reference as is; the chat and the caller then share that object.
     */
    public void setPinnedMessage(final TelegramMessage pinnedMessage) {
        this.pinnedMessage = pinnedMessage;
    }

    public void setSlowModeDelay(final long slowModeDelay) {
        this.slowModeDelay = slowModeDelay;
    }

    public void setStickerSetName(final String stickerSetName) {
        this.stickerSetName = stickerSetName;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setUsername(final String username) {
        this.username = username;
    }
}
