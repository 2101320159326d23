/*
 * Holds the identifiers of a chat's photo in two sizes, big and small, each as a file id and a
 * unique file id; TelegramChat refers to it as its photo. All four are strings that stay null when
 * absent, and no file data is stored here.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class TelegramChatPhoto extends TelegramObjectSkeleton {
    private String  bigFileId;
    private String  bigFileUniqueId;
    private String  smallFileId;
    private String  smallFileUniqueId;

    public String getBigFileId() {
        return bigFileId;
    }

    public String getBigFileUniqueId() {
        return bigFileUniqueId;
    }

    public String getSmallFileId() {
        return smallFileId;
    }

    public String getSmallFileUniqueId() {
        return smallFileUniqueId;
    }

    public void setBigFileId(final String bigFileId) {
        this.bigFileId = bigFileId;
    }

    public void setBigFileUniqueId(final String bigFileUniqueId) {
        this.bigFileUniqueId = bigFileUniqueId;
    }

    public void setSmallFileId(final String smallFileId) {
        this.smallFileId = smallFileId;
    }

    public void setSmallFileUniqueId(final String smallFileUniqueId) {
        this.smallFileUniqueId = smallFileUniqueId;
    }
}
