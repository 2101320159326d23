package uber.network.client.core.fogbugz;

import uber.prime.exceptions.UberException;

/**
 * Raised when a call to the FogBugz XML API fails: an HTTP or I/O error, an unreadable answer or a
 * refused logon.
 */
public class FogBugzApiException extends UberException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception with a message.
   * 
   * @param message What went wrong.
   */
  public FogBugzApiException (final String message) {

    // The message is passed on as given.
    super (message);
  }

  /**
   * Creates the exception from its cause.
   * 
   * @param cause The failure underneath.
   */
  public FogBugzApiException (final Throwable cause) {

    // The cause is kept, so the HTTP, I/O or parse failure underneath stays visible.
    super (cause);
  }

}
