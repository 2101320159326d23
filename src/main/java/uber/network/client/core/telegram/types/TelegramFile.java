/*
 * Carries one file's identifiers, path and size as a JSON-bound bean. Fields map to snake-case
 * keys such as file_path and file_unique_id, and keys with no matching property are skipped when
 * reading.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class TelegramFile extends TelegramObjectSkeleton {

  private String fileId;
  private String filePath;
  /**
   * Stays 0 when the key is absent, and writing leaves a 0 size out.
   */
  private long fileSize;
  private String fileUniqueId;

  public TelegramFile() {

  }

  public String getFileId() {
    return this.fileId;
  }

  public String getFilePath() {
    return this.filePath;
  }

  public long getFileSize() {
    return this.fileSize;
  }

  public String getFileUniqueId() {
    return this.fileUniqueId;
  }

  public void setFileId(final String fileId) {
    this.fileId = fileId;
  }

  public void setFilePath(final String filePath) {
    this.filePath = filePath;
  }

  public void setFileSize(final long fileSize) {
    this.fileSize = fileSize;
  }

  public void setFileUniqueId(final String fileUniqueId) {
    this.fileUniqueId = fileUniqueId;
  }

}
