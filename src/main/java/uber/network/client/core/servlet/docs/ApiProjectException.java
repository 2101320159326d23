/*
 * Error raised when loading project or servlet documentation fails; the message-only constructor
 * formats msg with args via TextUtil first.
 */
package uber.network.client.core.servlet.docs;

import uber.prime.exceptions.UberException;
import uber.prime.utils.TextUtil;

public final class ApiProjectException extends UberException {

  public ApiProjectException(String msg, Object... args) {
    super(TextUtil.format(msg, args));
  }

  public ApiProjectException(Throwable cause, String msg, Object... args) {
    super(cause, msg, args);
  }

}
