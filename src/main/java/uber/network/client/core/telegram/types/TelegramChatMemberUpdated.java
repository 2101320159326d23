/*
 * Captures a change to one chat member: the chat, the user who made the change, when it happened,
 * and the member's state before (oldChatMember) and after (newChatMember), with an optional invite
 * link. Comparing the two TelegramChatMember objects, for example their status strings, is left to
 * the caller; this class only holds them.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class TelegramChatMemberUpdated extends TelegramObjectSkeleton {
    private TelegramChat chat;
    /**
     * A primitive long, so a missing date reads as 0.
     */
    private long    date;
    private TelegramUser from;
    /**
     * Null when the JSON has no invite link entry.
     */
    private TelegramChatInviteLink inviteLink;
    private TelegramChatMember newChatMember;
    private TelegramChatMember oldChatMember;

    public TelegramChat getChat() {
        return chat;
    }

    public long getDate() {
        return date;
    }

    public TelegramUser getFrom() {
        return from;
    }

    public TelegramChatInviteLink getInviteLink() {
        return inviteLink;
    }

    public TelegramChatMember getNewChatMember() {
        return newChatMember;
    }

    public TelegramChatMember getOldChatMember() {
        return oldChatMember;
    }

    public void setChat(final TelegramChat chat) {
        this.chat = chat;
    }

    public void setDate(final long date) {
        this.date = date;
    }

    public void setFrom(final TelegramUser from) {
        this.from = from;
    }

    public void setInviteLink(final TelegramChatInviteLink inviteLink) {
        this.inviteLink = inviteLink;
    }

    public void setNewChatMember(final TelegramChatMember newChatMember) {
        this.newChatMember = newChatMember;
    }

    public void setOldChatMember(final TelegramChatMember oldChatMember) {
        this.oldChatMember = oldChatMember;
    }
}
