/*
 * Holds eight chat-wide permission flags, each mapped from an explicit snake_case JSON key, and is
 * referenced by TelegramChat as its permissions. The flags share their key names with the matching
 * flags in TelegramChatMember, but the two classes are separate and nothing here converts one into
 * the other. Every flag is a primitive boolean, so a key left out of the JSON reads as false, the
 * same as an explicit denial, and a caller cannot tell the two apart from this object.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class TelegramChatPermissions extends TelegramObjectSkeleton {
    @JsonProperty("can_add_web_page_previews")
    private boolean canAddWebPagePreviews;
    @JsonProperty("can_change_info")
    private boolean canChangeInfo;
    @JsonProperty("can_invite_users")
    private boolean canInviteUsers;
    @JsonProperty("can_pin_messages")
    private boolean canPinMessages;
    @JsonProperty("can_send_media_messages")
    private boolean canSendMediaMessages;
    @JsonProperty("can_send_messages")
    private boolean canSendMessages;
    @JsonProperty("can_send_other_messages")
    private boolean canSendOtherMessages;
    @JsonProperty("can_send_polls")
    private boolean canSendPolls;

    public boolean isCanAddWebPagePreviews() {
        return canAddWebPagePreviews;
    }

    public boolean isCanChangeInfo() {
        return canChangeInfo;
    }

    public boolean isCanInviteUsers() {
        return canInviteUsers;
    }

    public boolean isCanPinMessages() {
        return canPinMessages;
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

    /**
     * Setters only assign their own flag; no flag implies or clears another here.
     */
    public void setCanAddWebPagePreviews(final boolean canAddWebPagePreviews) {
        this.canAddWebPagePreviews = canAddWebPagePreviews;
    }

    public void setCanChangeInfo(final boolean canChangeInfo) {
        this.canChangeInfo = canChangeInfo;
    }

    public void setCanInviteUsers(final boolean canInviteUsers) {
        this.canInviteUsers = canInviteUsers;
    }

    public void setCanPinMessages(final boolean canPinMessages) {
        this.canPinMessages = canPinMessages;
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
}
