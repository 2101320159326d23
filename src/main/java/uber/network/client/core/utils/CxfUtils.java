/*
 * Static helpers that prepare Apache CXF clients. For JAX-RS proxies they add inbound and outbound
 * interceptors bound to the conduit address, set XML content types and a 5 s synchronous timeout.
 * For WSDL clients they add the same interceptors and set a 30 s connection policy. For TLS setup
 * they restrict cipher suites and load key and trust managers from key store files through the
 * shared loadKeyStore; store and factory failures are wrapped in the checked CxfUtilException. No
 * method keeps state: each one changes only the object passed in.
 */
package uber.network.client.core.utils;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.cxf.configuration.jsse.TLSParameterBase;
import org.apache.cxf.configuration.security.FiltersType;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.jaxrs.client.ClientConfiguration;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

import uber.network.client.core.cxf.CxfInboundInterceptor;
import uber.network.client.core.cxf.CxfOutboundInterceptor;
import uber.network.client.core.cxf.MaskedInboundInterceptor;
import uber.network.client.core.cxf.MaskedOutboundInterceptor;
import uber.prime.types.MimeType;
import uber.prime.utils.StreamUtil;

/**
 * CXF utilities.
 *
 */
public final class CxfUtils {

  /**
   * The exception class for errors in loading key and trust stores.
   *
   */
  public final static class CxfUtilException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private, so only code in this package creates it; the original exception is kept as
     * the cause.
     */
    CxfUtilException(final Exception e) {
      super(e);
    }

  }

  /**
   * A suite is kept only if it matches the include pattern and none of the exclude patterns. For
   * example, TLS_DH_anon_WITH_AES_128_CBC_SHA matches _WITH_AES_ but is dropped by _DH_anon_.
   */
  public static void addFilter(final TLSParameterBase tlsParams) {
    FiltersType filter = new FiltersType();
    filter.getInclude().add(".*_WITH_AES_.*");
    // The excludes remove export-grade, single DES, null-encryption and anonymous Diffie-Hellman
    // suites, even when the name also contains _WITH_AES_.
    filter.getExclude().add(".*_EXPORT_.*");
    filter.getExclude().add(".*_EXPORT1024_.*");
    filter.getExclude().add(".*_WITH_DES_.*");
    filter.getExclude().add(".*_WITH_NULL_.*");
    filter.getExclude().add(".*_DH_anon_.*");
    // Replaces any cipher filter already set on these TLS parameters.
    tlsParams.setCipherSuitesFilter(filter);
  }

  /**
   * The null check skips all setup when WebClient.getConfig returns no configuration for the given
   * object.
   */
  public static void configureClient(final Object proxy) {
    ClientConfiguration clientConfig = WebClient.getConfig(proxy);
    if (clientConfig != null) {
      HTTPConduit conduit = clientConfig.getHttpConduit();

      // add interceptors bound to the conduit's address
      clientConfig.getInInterceptors().add(new CxfInboundInterceptor(conduit.getAddress()));
      clientConfig.getOutInterceptors().add(new CxfOutboundInterceptor(conduit.getAddress()));

      // Content type and accept type both go into the request context, so every request sends text
      // XML and asks for text XML back.
      clientConfig.getRequestContext().put(Message.CONTENT_TYPE, MimeType.TEXT_XML.getMimeType());
      clientConfig.getRequestContext().put(Message.ACCEPT_CONTENT_TYPE, MimeType.TEXT_XML.getMimeType());
      // 5000 ms bounds how long a synchronous call waits for its response.
      clientConfig.setSynchronousTimeout(5000);
    }

  }

  /**
   * A call with no element names binds to the one-argument overload, because Java prefers fixed
   * arity. This overload runs only when names or an explicit array are passed.
   */
  public static void configureClient(final Object proxy, final String... maskedElements) {
    ClientConfiguration clientConfig = WebClient.getConfig(proxy);
    if (clientConfig != null) {
      // The masked interceptors are subtypes of the plain ones and take the element names to mask
      // along with the address.
      CxfInboundInterceptor inboundInterceptor = new MaskedInboundInterceptor(clientConfig.getHttpConduit().getAddress(), maskedElements);
      CxfOutboundInterceptor outboundInterceptor = new MaskedOutboundInterceptor(clientConfig.getHttpConduit().getAddress(), maskedElements);

      // add interceptors bound to the conduit's address
      clientConfig.getInInterceptors().add(inboundInterceptor);
      clientConfig.getOutInterceptors().add(outboundInterceptor);

      clientConfig.getRequestContext().put(Message.CONTENT_TYPE, MimeType.TEXT_XML.getMimeType());
      clientConfig.getRequestContext().put(Message.ACCEPT_CONTENT_TYPE, MimeType.TEXT_XML.getMimeType());
      clientConfig.setSynchronousTimeout(5000);
    }

  }

  /**
   * Configures a client built from a WSDL. The address comes from the caller here, not from the
   * conduit.
   */
  public static void configureWsdlClient(final Client client, final String serviceAddress) {
    client.getInInterceptors().add(new CxfInboundInterceptor(serviceAddress));
    client.getOutInterceptors().add(new CxfOutboundInterceptor(serviceAddress));
    // The cast needs an HTTP transport; any other conduit fails with ClassCastException after the
    // interceptors are already added.
    HTTPConduit httpConduit = (HTTPConduit) client.getConduit();

    HTTPClientPolicy clientPolicy = new HTTPClientPolicy();
    // 30000 ms, so both connect and read wait up to 30 s.
    clientPolicy.setConnectionTimeout(30000);
    clientPolicy.setReceiveTimeout(30000);
    // With chunking off, request bodies are sent with a fixed length rather than chunked.
    clientPolicy.setAllowChunking(false);

    // Swaps in this new policy object, so settings from the conduit's previous policy are not
    // carried over.
    httpConduit.setClient(clientPolicy);
  }

  /**
   * Same as the plain overload, but with masking interceptors; the connection policy values are
   * identical.
   */
  public static void configureWsdlClient(final Client client, final String serviceAddress, final String... maskedElements) {
    CxfInboundInterceptor inboundInterceptor = new MaskedInboundInterceptor(serviceAddress, maskedElements);
    CxfOutboundInterceptor outboundInterceptor = new MaskedOutboundInterceptor(serviceAddress, maskedElements);

    // add interceptors bound to the service address
    client.getInInterceptors().add(inboundInterceptor);
    client.getOutInterceptors().add(outboundInterceptor);

    HTTPConduit httpConduit = (HTTPConduit) client.getConduit();

    HTTPClientPolicy clientPolicy = new HTTPClientPolicy();
    clientPolicy.setConnectionTimeout(30000);
    clientPolicy.setReceiveTimeout(30000);
    clientPolicy.setAllowChunking(false);

    httpConduit.setClient(clientPolicy);
  }

  /**
   * Reads only one level down, the message of the direct cause, not of the deepest cause.
   */
  public static String getRootCause(final Exception e) {
    return e.getCause().getMessage();
  }

  public static void loadKeyManagers(final TLSParameterBase tlsParams, final String keyStoreType, final String keyStoreFileName, final String keyStorePassword) throws CxfUtilException {

    try {
      KeyStore keyStore = loadKeyStore(keyStoreType, keyStoreFileName, keyStorePassword);

      KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // The store password also unlocks the private keys, so key entries must share it.
      keyFactory.init(keyStore, keyStorePassword.toCharArray());

      // Replaces any key managers already on the TLS parameters.
      tlsParams.setKeyManagers(keyFactory.getKeyManagers());
    } catch (Exception e) {
      throw new CxfUtilException(e);
    }

  }

  public static void loadTrustManagers(final TLSParameterBase tlsParams, final String keyStoreType, final String trustKeyStoreFileName, final String trustStorePassword) throws CxfUtilException {

    try {
      KeyStore keyStore = loadKeyStore(keyStoreType, trustKeyStoreFileName, trustStorePassword);

      // The default algorithm comes from the JDK security setting for trust manager factories.
      TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // Trust managers need no password; the password was only used to check the store while
      // loading it.
      trustFactory.init(keyStore);

      tlsParams.setTrustManagers(trustFactory.getTrustManagers());
    } catch (Exception e) {
      throw new CxfUtilException(e);
    }

  }

  /**
   * The type string is handed to KeyStore.getInstance, for example "JKS" or "PKCS12". An unknown
   * type, a missing file or a wrong password ends up as CxfUtilException.
   */
  private static KeyStore loadKeyStore(final String keyStoreType, final String fileName, final String password) throws CxfUtilException {

    try {
      KeyStore keyStore = KeyStore.getInstance(keyStoreType);

      File trustedKeyStoreFile = new File(fileName);
      InputStream input = StreamUtil.open(trustedKeyStoreFile);

      // The password is used to check the integrity of the loaded store.
      keyStore.load(input, password.toCharArray());

      return keyStore;
    } catch (Exception e) {
      throw new CxfUtilException(e);
    }

  }

  private CxfUtils() {
    // prevent default constructor
  }

}
