/*
 * Fetches context help from a remote help service over HTTP GET and returns it as ContextHelpData
 * unmarshalled from the XML reply. The four getHelp overloads differ only in which query fields
 * they send: module or type, each with or without a ref. Every call builds its own HTTP client,
 * request and response and closes them when it ends. Any exception is wrapped in
 * HelpSystemClientException. The only state kept between calls is the endpoint URL fixed at
 * construction.
 */
package uber.network.client.core.helpsystem;

import uber.network.client.core.httpclient.UberHttpClient;
import uber.prime.exceptions.UberException;
import uber.prime.logger.LoggerProvider;
import uber.prime.types.MimeType;

public final class HelpSystemClient extends LoggerProvider {

  /**
   * Full endpoint: the base address plus /client.php, fixed for the life of the client.
   */
  private final String url;

  public HelpSystemClient () {

    // No trailing slash: the other constructor adds the one before client.php.
    this ("https://help.example");
  }

  public HelpSystemClient (final String url) {

    super (HelpSystemClient.class, "help-system-client");

    this.url = url + "/client.php";
  }

  public ContextHelpData getHelp (final String module) throws HelpSystemClientException {

    debugf ("API Call: Get Help");
    debugf ("    Module: %s", module);

    // The resources close in reverse order (response, then request, then client) whether the call
    // returns or throws.
    try (UberHttpClient client = UberHttpClient.builder ().build ()) {
      try (UberHttpClient.UberHttpGet get = client.newGet (url)
                                                  .queryField ("module", module)
                                                  .accept (MimeType.APPLICATION_XML)
                                                  .build ()) {
        try (UberHttpClient.UberHttpResponseInUberHttpClient response = get.execute ()) {
          // Unmarshalling failures also reach the catch below, so callers see only
          // HelpSystemClientException.
          return response.unmarshallAndClose (ContextHelpData.class);
        }
      }
    } catch (final Exception e) {
      // Catching Exception also takes in runtime exceptions thrown while building or sending the
      // request.
      throw new HelpSystemClientException (e);
    }
  }

  public ContextHelpData getHelp (final String module, final String refId) throws HelpSystemClientException {

    debugf ("API Call: Get Help");
    debugf ("    Module: %s", module);
    debugf ("    Ref ID: %s", refId);

    try (UberHttpClient client = UberHttpClient.builder ().build ()) {
      // Adds ref alongside module, so both go into the query string of the same GET.
      try (UberHttpClient.UberHttpGet get = client.newGet (url)
                                                  .queryField ("module", module)
                                                  .queryField ("ref", refId)
                                                  .accept (MimeType.APPLICATION_XML)
                                                  .build ()) {
        try (UberHttpClient.UberHttpResponseInUberHttpClient response = get.execute ()) {
          return response.unmarshallAndClose (ContextHelpData.class);
        }
      }
    } catch (final Exception e) {
      throw new HelpSystemClientException (e);
    }
  }

  public ContextHelpData getHelp (final ContextHelpData.Type type) throws HelpSystemClientException {

    debugf ("API Call: Get Help");
    debugf ("    Type: %s", type);

    try (UberHttpClient client = UberHttpClient.builder ().build ()) {
      try (UberHttpClient.UberHttpGet get = client.newGet (url)
                                                  .queryField ("type", type.name ())
                                                  .accept (MimeType.APPLICATION_XML)
                                                  .build ()) {
        try (UberHttpClient.UberHttpResponseInUberHttpClient response = get.execute ()) {
          return response.unmarshallAndClose (ContextHelpData.class);
        }
      }
    } catch (final Exception e) {
      throw new HelpSystemClientException (e);
    }
  }

  public ContextHelpData getHelp (final ContextHelpData.Type type, final String refId) throws HelpSystemClientException {

    debugf ("API Call: Get Help");
    debugf ("    Type  : %s", type);
    debugf ("    Ref ID: %s", refId);

    try (UberHttpClient client = UberHttpClient.builder ().build ()) {
      try (UberHttpClient.UberHttpGet get = client.newGet (url)
                                                  .queryField ("type", type.name ())
                                                  .queryField ("ref", refId)
                                                  .accept (MimeType.APPLICATION_XML)
                                                  .build ()) {
        try (UberHttpClient.UberHttpResponseInUberHttpClient response = get.execute ()) {
          return response.unmarshallAndClose (ContextHelpData.class);
        }
      }
    } catch (final Exception e) {
      throw new HelpSystemClientException (e);
    }
  }

  /**
   * Its constructor is package-private, so only code in this package creates it, wrapping the
   * cause passed in.
   */
  public static class HelpSystemClientException extends UberException {

    HelpSystemClientException (final Exception e) {

      super (e);
    }

  }

}
