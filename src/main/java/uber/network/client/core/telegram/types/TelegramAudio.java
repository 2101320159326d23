/*
 * Holds the metadata of one audio file as a mutable bean that Jackson builds with the no-argument
 * constructor and fills through independent setters, so their order does not matter. Title,
 * performer, file name and MIME type are plain strings that stay null when absent. Duration and
 * file size are primitive longs, so a missing key reads as 0, the same as a real zero.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class TelegramAudio extends TelegramObjectSkeleton {
    /**
     * Duration and file size default to 0 when the JSON leaves them out.
     */
    private long    duration;
    private String  fileId;
    private String  fileName;
    private long    fileSize;
    private String  fileUniqueId;
    private String  mimeType;
    private String  performer;
    /**
     * Null unless the JSON carried a thumbnail; read it only after a null check.
     */
    private TelegramPhotoSize thumb;
    private String  title;

    /**
     * Explicit no-argument constructor for Jackson to create the object before setting fields.
     */
    public TelegramAudio() {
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

    public String getMimeType() {
        return mimeType;
    }

    public String getPerformer() {
        return performer;
    }

    public TelegramPhotoSize getThumb() {
        return thumb;
    }

    public String getTitle() {
        return title;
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

    public void setMimeType(final String mimeType) {
        this.mimeType = mimeType;
    }

    public void setPerformer(final String performer) {
        this.performer = performer;
    }

    /**
     * Keeps the given reference, so the audio and the caller share one TelegramPhotoSize.
     */
    public void setThumb(final TelegramPhotoSize thumb) {
        this.thumb = thumb;
    }

    public void setTitle(final String title) {
        this.title = title;
    }
}
