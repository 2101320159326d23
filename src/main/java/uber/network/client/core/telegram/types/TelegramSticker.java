package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Size, mask and thumbnail fields stay at their defaults (0 or null) when the payload lacks them.
 */
@JsonTypeName
public class TelegramSticker extends TelegramObjectSkeleton {

  private String emoji;
  private String fileId;
  private long fileSize;
  private String fileUniqueId;
  private long height;
  /**
   * Final and set only in the constructor, with no setter, so reading a payload does not change
   * this value through an accessor.
   */
  private final boolean isAnimated;
  private final boolean isVideo;
  /**
   * Null for stickers without a mask position.
   */
  private TelegramMaskPosition maskPosition;
  /**
   * Null unless the payload includes a premium animation.
   */
  private TelegramFile premiumAnimation;
  private String setName;
  private TelegramPhotoSize thumb;
  private long width;

  /**
   * Both flags start true. Under NON_DEFAULT, true then counts as the default and is left out when
   * writing.
   */
  public TelegramSticker() {
    this.isAnimated = true;
    this.isVideo = true;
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

  public boolean isAnimated() {
    return this.isAnimated;
  }

  public boolean isVideo() {
    return this.isVideo;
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

  public void setWidth(final long width) {
    this.width = width;
  }

}
