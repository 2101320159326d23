/*
 * Holds one document attachment for JSON reading and writing. The inherited snake-case naming
 * binds each field, so fileUniqueId travels as file_unique_id and mimeType as mime_type. Access is
 * through plain getter and setter pairs, with no checks or derived values.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class TelegramDocument extends TelegramObjectSkeleton {

  private String fileId;
  private String fileName;
  /**
   * A missing size reads as 0. Since 0 matches a fresh instance, a zero size is left out on write.
   */
  private long fileSize;
  private String fileUniqueId;
  private String mimeType;
  private TelegramPhotoSize thumb;

  public TelegramDocument() {

  }

  public String getFileId() {
    return this.fileId;
  }

  public String getFileName() {
    return this.fileName;
  }

  public long getFileSize() {
    return this.fileSize;
  }

  public String getFileUniqueId() {
    return this.fileUniqueId;
  }

  public String getMimeType() {
    return this.mimeType;
  }

  public TelegramPhotoSize getThumb() {
    return this.thumb;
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

  public void setThumb(final TelegramPhotoSize thumb) {
    this.thumb = thumb;
  }

}
