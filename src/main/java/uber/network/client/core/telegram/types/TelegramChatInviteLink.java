/*
 * Describes one chat invite link as a mutable bean, with its creator held as a TelegramUser
 * reference. No constructor is declared, so Java's default no-argument constructor is the one
 * Jackson uses before calling the setters. Its three boolean flags take explicit JSON keys; the
 * other fields are unannotated and the counts are primitive longs.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class TelegramChatInviteLink extends TelegramObjectSkeleton {
    @JsonProperty("creates_join_requests")
    private boolean createsJoinRequests;
    private TelegramUser creator;
    /**
     * expireDate, memberLimit and pendingJoinRequestCount are 0 both when the key is missing and
     * when 0 is sent.
     */
    private long    expireDate;
    private String  inviteLink;
    private long    memberLimit;
    private String  name;
    private long    pendingJoinRequestCount;
    /**
     * The field is named primary while the JSON key is is_primary; the annotation supplies the
     * key, and isPrimary and setPrimary match the field name primary.
     */
    @JsonProperty("is_primary")
    private boolean primary;
    @JsonProperty("is_revoked")
    private boolean revoked;

    public TelegramUser getCreator() {
        return creator;
    }

    public long getExpireDate() {
        return expireDate;
    }

    public String getInviteLink() {
        return inviteLink;
    }

    public long getMemberLimit() {
        return memberLimit;
    }

    public String getName() {
        return name;
    }

    public long getPendingJoinRequestCount() {
        return pendingJoinRequestCount;
    }

    public boolean isCreatesJoinRequests() {
        return createsJoinRequests;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isRevoked() {
        return revoked;
    }

    public void setCreatesJoinRequests(final boolean createsJoinRequests) {
        this.createsJoinRequests = createsJoinRequests;
    }

    public void setCreator(final TelegramUser creator) {
        this.creator = creator;
    }

    public void setExpireDate(final long expireDate) {
        this.expireDate = expireDate;
    }

    public void setInviteLink(final String inviteLink) {
        this.inviteLink = inviteLink;
    }

    public void setMemberLimit(final long memberLimit) {
        this.memberLimit = memberLimit;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setPendingJoinRequestCount(final long pendingJoinRequestCount) {
        this.pendingJoinRequestCount = pendingJoinRequestCount;
    }

    /**
     * The parameter is named isPrimary but assigns the field primary; since the names differ, no
     * this qualifier is needed.
     */
    public void setPrimary(final boolean isPrimary) {
        primary = isPrimary;
    }

    public void setRevoked(final boolean isRevoked) {
        revoked = isRevoked;
    }
}
