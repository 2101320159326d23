/*
 * Describes one image size by file identifiers, file size and pixel dimensions, as a JSON-bound
 * bean with no logic beyond getters and setters.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class TelegramPhotoSize extends TelegramObjectSkeleton {

  private String fileId;
  private long fileSize;
  private String fileUniqueId;
  /**
   * Height and width are longs that read as 0 when absent. A 0 dimension equals the fresh-instance
   * value, so it is not written; fileSize behaves the same way.
   */
  private long height;
  private long width;

  public TelegramPhotoSize() {

  }

  public String getFileId() {
    return this.fileId;
  }

  public long getFileSize() {
    return this.fileSize;
  }

  public String getFileUniqueId() {
    return this.fileUniqueId;
  }

  public long getHeight() {
    return this.height;
  }

  public long getWidth() {
    return this.width;
  }

  public void setFileId(final String fileId) {
    this.fileId = fileId;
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

  public void setWidth(final long width) {
    this.width = width;
  }

}
