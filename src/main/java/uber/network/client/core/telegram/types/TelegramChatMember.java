/*
 * Describes one member of a chat together with that member's rights, as a flat bean whose sixteen
 * can_* flags and two is_* flags each carry an explicit JSON key. The status string is stored
 * unchanged, and nothing here ties which flags apply to which status, so every flag missing from
 * the JSON simply reads false. TelegramChatMemberUpdated holds two of these objects to describe a
 * before and an after state of the same member.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class TelegramChatMember extends TelegramObjectSkeleton {
    /**
     * Every flag defaults to false when its key is missing, so false here means either denied or
     * not sent.
     */
    @JsonProperty("can_add_web_page_previews")
    private boolean canAddWebPagePreviews;
    @JsonProperty("can_be_edited")
    private boolean canBeEdited;
    @JsonProperty("can_change_info")
    private boolean canChangeInfo;
    @JsonProperty("can_delete_messages")
    private boolean canDeleteMessages;
    @JsonProperty("can_edit_messages")
    private boolean canEditMessages;
    @JsonProperty("can_invite_users")
    private boolean canInviteUsers;
    @JsonProperty("can_manage_chat")
    private boolean canManageChat;
    @JsonProperty("can_manage_video_chats")
    private boolean canManageVideoChats;
    @JsonProperty("can_pin_messages")
    private boolean canPinMessages;
    @JsonProperty("can_post_messages")
    private boolean canPostMessages;
    @JsonProperty("can_promote_members")
    private boolean canPromoteMembers;
    @JsonProperty("can_restrict_members")
    private boolean canRestrictMembers;
    @JsonProperty("can_send_media_messages")
    private boolean canSendMediaMessages;
    @JsonProperty("can_send_messages")
    private boolean canSendMessages;
    @JsonProperty("can_send_other_messages")
    private boolean canSendOtherMessages;
    @JsonProperty("can_send_polls")
    private boolean canSendPolls;
    /**
     * Null when the JSON carries no custom title.
     */
    private String  customTitle;
    /**
     * Field named isAnonymous with getter isAnonymous() and setter setAnonymous(); bean naming on
     * the getter alone would suggest the key "anonymous", so the annotation fixes it as
     * is_anonymous.
     */
    @JsonProperty("is_anonymous")
    private boolean isAnonymous;
    /**
     * Same pattern as isAnonymous: the annotation pins the key is_member for the
     * isMember()/setMember() pair.
     */
    @JsonProperty("is_member")
    private boolean isMember;
    /**
     * Stored as a free string with no enum or validation, so checks must compare the exact text
     * received.
     */
    private String  status;
    /**
     * A primitive long, 0 when the key is absent.
     */
    private long    untilDate;
    /**
     * Null unless the JSON contained a user object.
     */
    private TelegramUser user;

    public String getCustomTitle() {
        return customTitle;
    }

    public String getStatus() {
        return status;
    }

    public long getUntilDate() {
        return untilDate;
    }

    public TelegramUser getUser() {
        return user;
    }

    /**
     * Named like the field, so it reads the same boolean that the is_anonymous key fills.
     */
    public boolean isAnonymous() {
        return isAnonymous;
    }

    public boolean isCanAddWebPagePreviews() {
        return canAddWebPagePreviews;
    }

    public boolean isCanBeEdited() {
        return canBeEdited;
    }

    public boolean isCanChangeInfo() {
        return canChangeInfo;
    }

    public boolean isCanDeleteMessages() {
        return canDeleteMessages;
    }

    public boolean isCanEditMessages() {
        return canEditMessages;
    }

    public boolean isCanInviteUsers() {
        return canInviteUsers;
    }

    public boolean isCanManageChat() {
        return canManageChat;
    }

    public boolean isCanManageVideoChats() {
        return canManageVideoChats;
    }

    public boolean isCanPinMessages() {
        return canPinMessages;
    }

    public boolean isCanPostMessages() {
        return canPostMessages;
    }

    public boolean isCanPromoteMembers() {
        return canPromoteMembers;
    }

    public boolean isCanRestrictMembers() {
        return canRestrictMembers;
    }

    public boolean isCanSendMediaMessages() {
        return canSendMediaMessages;
    }

    public boolean isCanSendMessages() {
        return canSendMessages;
    }

    public boolean isCanSendOtherMessages() {
        return canSendOtherMessages;
    }

    public boolean isCanSendPolls() {
        return canSendPolls;
    }

    public boolean isMember() {
        return isMember;
    }

    /**
     * The setter name drops the field's is prefix, matching the getter isAnonymous().
     */
    public void setAnonymous(final boolean isAnonymous) {
        this.isAnonymous = isAnonymous;
    }

    public void setCanAddWebPagePreviews(final boolean canAddWebPagePreviews) {
        this.canAddWebPagePreviews = canAddWebPagePreviews;
    }

    public void setCanBeEdited(final boolean canBeEdited) {
        this.canBeEdited = canBeEdited;
    }

    public void setCanChangeInfo(final boolean canChangeInfo) {
        this.canChangeInfo = canChangeInfo;
    }

    public void setCanDeleteMessages(final boolean canDeleteMessages) {
        this.canDeleteMessages = canDeleteMessages;
    }

    public void setCanEditMessages(final boolean canEditMessages) {
        this.canEditMessages = canEditMessages;
    }

    public void setCanInviteUsers(final boolean canInviteUsers) {
        this.canInviteUsers = canInviteUsers;
    }

    public void setCanManageChat(final boolean canManageChat) {
        this.canManageChat = canManageChat;
    }

    public void setCanManageVideoChats(final boolean canManageVideoChats) {
        this.canManageVideoChats = canManageVideoChats;
    }

    public void setCanPinMessages(final boolean canPinMessages) {
        this.canPinMessages = canPinMessages;
    }

    public void setCanPostMessages(final boolean canPostMessages) {
        this.canPostMessages = canPostMessages;
    }

    public void setCanPromoteMembers(final boolean canPromoteMembers) {
        this.canPromoteMembers = canPromoteMembers;
    }

    public void setCanRestrictMembers(final boolean canRestrictMembers) {
        this.canRestrictMembers = canRestrictMembers;
    }

    public void setCanSendMediaMessages(final boolean canSendMediaMessages) {
        this.canSendMediaMessages = canSendMediaMessages;
    }

    public void setCanSendMessages(final boolean canSendMessages) {
        this.canSendMessages = canSendMessages;
    }

    public void setCanSendOtherMessages(final boolean canSendOtherMessages) {
        this.canSendOtherMessages = canSendOtherMessages;
    }

    public void setCanSendPolls(final boolean canSendPolls) {
        this.canSendPolls = canSendPolls;
    }

    public void setCustomTitle(final String customTitle) {
        this.customTitle = customTitle;
    }

    /**
     * Drops the is prefix like setAnonymous, pairing with isMember().
     */
    public void setMember(final boolean isMember) {
        this.isMember = isMember;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setUntilDate(final long untilDate) {
        this.untilDate = untilDate;
    }

    /**
     * Keeps the given TelegramUser reference without copying it.
     */
    public void setUser(final TelegramUser user) {
        this.user = user;
    }
}
