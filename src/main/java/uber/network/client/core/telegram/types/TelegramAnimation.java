/*
 * Holds the metadata of one animation file as a mutable bean that Jackson builds with the
 * no-argument constructor, fills through the setters and reads through the getters. No method
 * depends on another, so calls may come in any order. Every numeric field is a primitive long, so
 * a key missing from the JSON leaves it at 0 and a reader cannot tell an absent value from a real
 * zero.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class TelegramAnimation extends TelegramObjectSkeleton {
    /**
     * Duration, file size, height and width stay 0 when the JSON omits them, since a long has no
     * null.
     */
    private long    duration;
    private String  fileId;
    private String  fileName;
    private long    fileSize;
    private String  fileUniqueId;
    private long    height;
    private String  mimeType;
    /**
     * Null when no thumbnail was deserialized, so callers must check before reading it.
     */
    private TelegramPhotoSize thumb;
    private long    width;

    /**
     * Kept explicit so Jackson can instantiate the bean before calling the setters.
     */
    public TelegramAnimation() {
    }

    public long getDuration() {
        return duration;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileUniqueId() {
        return fileUniqueId;
    }

    public long getHeight() {
        return height;
    }

    public String getMimeType() {
        return mimeType;
    }

    public TelegramPhotoSize getThumb() {
        return thumb;
    }

    public long getWidth() {
        return width;
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }

    public void setFileId(final String fileId) {
        this.fileId = fileId;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(final long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileUniqueId(final String fileUniqueId) {
        this.fileUniqueId = fileUniqueId;
    }

    public void setHeight(final long height) {
        this.height = height;
    }

    public void setMimeType(final String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Stores the reference as given, so later changes to that object show through getThumb.
     */
    public void setThumb(final TelegramPhotoSize thumb) {
        this.thumb = thumb;
    }

    public void setWidth(final long width) {
        this.width = width;
    }
}
