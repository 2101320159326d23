/*
 * Reports the state of a webhook setup: target url, IP address, pending update count, connection
 * limit, last error details, the allowed update kinds and a certificate flag. It is a plain
 * JSON-bound bean. Only the certificate flag needs an explicit key, because every other name goes
 * through the inherited snake-case strategy.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Collection;

@JsonTypeName
public class TelegramWebhookInfo extends TelegramObjectSkeleton {

  /**
   * Null when the key is absent. The setter stores the given Collection reference as is.
   */
  private Collection<String> allowedUpdates;
  /**
   * The explicit key fixes the JSON name as has_custom_certificate, independent of the Java field
   * spelling. The getter and setter reduce to the field name and share the rename.
   */
  @JsonProperty("has_custom_certificate")
  private boolean hasCustomCertifcate;
  private String ipAddress;
  /**
   * Error dates read as 0 when no error key is present, and 0 is omitted when writing.
   */
  private long lastErrorDate;
  private String lastErrorMessage;
  /**
   * Maps to last_synchronization_error_date through the snake-case strategy, with the same 0
   * default.
   */
  private long lastSynchronizationErrorDate;
  private long maxConnections;
  /**
   * maxConnections and pendingUpdateCount also default to 0, so a genuine count of 0 does not
   * appear in written JSON.
   */
  private long pendingUpdateCount;
  private String url;

  public TelegramWebhookInfo() {

  }

  public Collection<String> getAllowedUpdates() {
    return this.allowedUpdates;
  }

  public String getIpAddress() {
    return this.ipAddress;
  }

  public long getLastErrorDate() {
    return this.lastErrorDate;
  }

  public String getLastErrorMessage() {
    return this.lastErrorMessage;
  }

  public long getLastSynchronizationErrorDate() {
    return this.lastSynchronizationErrorDate;
  }

  public long getMaxConnections() {
    return this.maxConnections;
  }

  public long getPendingUpdateCount() {
    return this.pendingUpdateCount;
  }

  public String getUrl() {
    return this.url;
  }

  public boolean isHasCustomCertifcate() {
    return this.hasCustomCertifcate;
  }

  public void setAllowedUpdates(final Collection<String> allowedUpdates) {
    this.allowedUpdates = allowedUpdates;
  }

  public void setHasCustomCertifcate(final boolean hasCustomCertifcate) {
    this.hasCustomCertifcate = hasCustomCertifcate;
  }

  public void setIpAddress(final String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public void setLastErrorDate(final long lastErrorDate) {
    this.lastErrorDate = lastErrorDate;
  }

  public void setLastErrorMessage(final String lastErrorMessage) {
    this.lastErrorMessage = lastErrorMessage;
  }

  public void setLastSynchronizationErrorDate(final long lastSynchronizationErrorDate) {
    this.lastSynchronizationErrorDate = lastSynchronizationErrorDate;
  }

  public void setMaxConnections(final long maxConnections) {
    this.maxConnections = maxConnections;
  }

  public void setPendingUpdateCount(final long pendingUpdateCount) {
    this.pendingUpdateCount = pendingUpdateCount;
  }

  public void setUrl(final String url) {
    this.url = url;
  }

}
