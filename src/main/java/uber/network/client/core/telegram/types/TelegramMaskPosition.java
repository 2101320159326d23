/*
 * Holds a named point plus a scale and two shift values, each bound to a snake-case JSON key.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName
public class TelegramMaskPosition extends TelegramObjectSkeleton {

  private String point;
  private double scale;
  private double xShift;
  private double yShift;

  public TelegramMaskPosition() {

  }

  public String getPoint() {
    return this.point;
  }

  public double getScale() {
    return this.scale;
  }

  /**
   * The lower-case x after get yields the property name xShift, which the snake-case strategy
   * turns into x_shift. The y pair works the same way.
   */
  public double getxShift() {
    return this.xShift;
  }

  public double getyShift() {
    return this.yShift;
  }

  public void setPoint(final String point) {
    this.point = point;
  }

  public void setScale(final double scale) {
    this.scale = scale;
  }

  public void setxShift(final double xShift) {
    this.xShift = xShift;
  }

  public void setyShift(final double yShift) {
    this.yShift = yShift;
  }

}
