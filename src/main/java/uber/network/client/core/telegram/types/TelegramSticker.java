/*
 * Describes a sticker: file identifiers, size, dimensions, emoji, set name, two type flags and
 * three nested objects. The nested objects are a mask position, a premium animation held as a
 * TelegramFile and a thumbnail held as a TelegramPhotoSize. Values pass through plain getters and
 * setters. The two flags use explicitly named getters, because isAnimated and isVideo would
 * otherwise produce the keys animated and video.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class TelegramSticker extends TelegramObjectSkeleton {

  private String emoji;
  private String fileId;
  private long fileSize;
  private String fileUniqueId;
  /**
   * Height and width read as 0 when absent, and a 0 is omitted on write.
   */
  private long height;
  /**
   * Read from is_animated and is_video through the named accessors below.
   */
  private boolean isAnimated;
  private boolean isVideo;
  /**
   * The three nested objects stay null unless their keys are present in the payload, and null ones
   * are omitted on write.
   */
  private TelegramMaskPosition maskPosition;
  private TelegramFile premiumAnimation;
  /**
   * The accessor names getSetName and setSetName both reduce to setName, so the JSON key is
   * set_name.
   */
  private String setName;
  private TelegramPhotoSize thumb;
  private long width;

  /**
   * Both flags start false, so a flag missing from a payload reads as false. Under NON_DEFAULT,
   * false then counts as the default and is left out when writing.
   */
  public TelegramSticker() {
    this.isAnimated = false;
    this.isVideo = false;
  }

  public String getEmoji() {
    return this.emoji;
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

  public TelegramMaskPosition getMaskPosition() {
    return this.maskPosition;
  }

  public TelegramFile getPremiumAnimation() {
    return this.premiumAnimation;
  }

  public String getSetName() {
    return this.setName;
  }

  public TelegramPhotoSize getThumb() {
    return this.thumb;
  }

  public long getWidth() {
    return this.width;
  }

  /**
   * Renames the implicit property animated to is_animated. setAnimated shares that implicit name,
   * so reading binds the same key.
   */
  @JsonProperty("is_animated")
  public boolean isAnimated() {
    return this.isAnimated;
  }

  /**
   * Same pairing as above: isVideo and setVideo both reduce to video, and this annotation maps
   * them to is_video.
   */
  @JsonProperty("is_video")
  public boolean isVideo() {
    return this.isVideo;
  }

  public void setAnimated(final boolean isAnimated) {
    this.isAnimated = isAnimated;
  }

  public void setEmoji(final String emoji) {
    this.emoji = emoji;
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

  public void setMaskPosition(final TelegramMaskPosition maskPosition) {
    this.maskPosition = maskPosition;
  }

  public void setPremiumAnimation(final TelegramFile premiumAnimation) {
    this.premiumAnimation = premiumAnimation;
  }

  public void setSetName(final String setName) {
    this.setName = setName;
  }

  public void setThumb(final TelegramPhotoSize thumb) {
    this.thumb = thumb;
  }

  public void setVideo(final boolean isVideo) {
    this.isVideo = isVideo;
  }

  public void setWidth(final long width) {
    this.width = width;
  }

}
