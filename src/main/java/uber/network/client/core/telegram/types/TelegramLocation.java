/*
 * Holds a position plus optional live-location details as a JSON-bound bean with one getter and
 * setter per field. Latitude, longitude and horizontal accuracy are doubles, while heading, live
 * period and alert radius are longs.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class TelegramLocation extends TelegramObjectSkeleton {

  /**
   * Each long reads as 0 when its key is absent and is omitted when 0, so heading, live_period and
   * proximity_alert_radius appear in output only when set.
   */
  private long heading;
  private double horizontalAccuracy;
  /**
   * NON_DEFAULT compares against a fresh instance, so a real coordinate of exactly 0.0, such as a
   * point on the equator, is dropped when writing. It still reads back as 0.0 from the default.
   */
  private double latitude;
  private long livePeriod;
  private double longitude;
  private long proximityAlertRadius;

  public TelegramLocation() {

  }

  public long getHeading() {
    return this.heading;
  }

  public double getHorizontalAccuracy() {
    return this.horizontalAccuracy;
  }

  public double getLatitude() {
    return this.latitude;
  }

  public long getLivePeriod() {
    return this.livePeriod;
  }

  public double getLongitude() {
    return this.longitude;
  }

  public long getProximityAlertRadius() {
    return this.proximityAlertRadius;
  }

  public void setHeading(final long heading) {
    this.heading = heading;
  }

  public void setHorizontalAccuracy(final double horizontalAccuracy) {
    this.horizontalAccuracy = horizontalAccuracy;
  }

  public void setLatitude(final double latitude) {
    this.latitude = latitude;
  }

  public void setLivePeriod(final long livePeriod) {
    this.livePeriod = livePeriod;
  }

  public void setLongitude(final double longitude) {
    this.longitude = longitude;
  }

  public void setProximityAlertRadius(final long proximityAlertRadius) {
    this.proximityAlertRadius = proximityAlertRadius;
  }

}
