/*
 * Exception type for API documentation generation errors, with no-argument, message-only, and
 * cause-plus-format-arguments constructors that all defer to UberException.
 */
package uber.network.client.core.servlet.docs;

import uber.prime.exceptions.UberException;

public final class ApiDocGeneratorException extends UberException {

  public ApiDocGeneratorException() {
    super();
  }

  public ApiDocGeneratorException(String message) {
    super(message);
  }

  public ApiDocGeneratorException(Throwable cause, String msg, Object... args) {
    super(cause, msg, args);
  }

}
