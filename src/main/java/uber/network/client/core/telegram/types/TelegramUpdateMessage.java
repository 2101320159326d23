/*
 * Holds a batch reply made of an ok flag and a list of TelegramUpdate items, bound to the keys ok
 * and result.
 */
package uber.network.client.core.telegram.types;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

import uber.prime.utils.jaxb.JaxbBitBucketObject;
import uber.prime.utils.jaxb.JaxbElement;

@JsonTypeName
@JaxbElement(name = "update-msg")
@JaxbBitBucketObject
public class TelegramUpdateMessage extends TelegramObjectSkeleton {

  /**
   * False when absent. False also equals the fresh-instance value, so only a true ok is written.
   */
  private boolean ok;
  /**
   * Null rather than empty when the result key is missing.
   */
  private List<TelegramUpdate> result;

  public TelegramUpdateMessage() {

  }

  public List<TelegramUpdate> getResult() {
    return this.result;
  }

  public boolean isOk() {
    return this.ok;
  }

  public void setOk(final boolean ok) {
    this.ok = ok;
  }

  public void setResult(final List<TelegramUpdate> result) {
    this.result = result;
  }

}
