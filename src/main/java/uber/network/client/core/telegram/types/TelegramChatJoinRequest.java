/*
 * Records one request to join a chat: the requesting TelegramUser, the TelegramChat, the
 * TelegramChatInviteLink used and an optional bio, each an object reference set by Jackson through
 * the setters.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class TelegramChatJoinRequest extends TelegramObjectSkeleton {
    private String  bio;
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

    public String getBio() {
        return bio;
    }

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

    public void setBio(final String bio) {
        this.bio = bio;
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
}
