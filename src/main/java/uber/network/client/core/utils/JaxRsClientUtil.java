/*
 * Builds CXF JAX-RS client proxies for interfaces that extend JaxRsEndpoint. String-URL overloads
 * parse the address with UrlUtil.newInstance and forward to URL overloads. The single-interceptor
 * and no-extras string forms funnel into the collection overload, which trims the servlet path
 * found from @Path and checks the class is an interface. It then attaches interceptors and a
 * bearer-token auth supplier and sets a 5 s synchronous timeout. The other URL overloads build the
 * proxy from a path-stripped or unchanged URL and do little or none of that setup; setTimeout
 * adjusts a proxy afterwards.
 */
package uber.network.client.core.utils;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.Path;

import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.jaxrs.client.ClientConfiguration;
import org.apache.cxf.jaxrs.client.JAXRSClientFactory;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.message.Message;

import uber.core.security.UberAccessToken;
import uber.network.client.core.cxf.BearerTokenAuthSupplier;
import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;
import uber.prime.types.UberDuration;
import uber.prime.utils.ClassUtil;
import uber.prime.utils.UrlUtil;
import uber.prime.utils.ValidateUtils;

public final class JaxRsClientUtil {

  /**
   * Pairs a proxy with its interface and the URL exactly as given, so toString can name both in
   * logs.
   */
  public static class UberJaxRsEndpoint<T extends JaxRsEndpoint> {

    private final Class<T> clazz;
    private final T client;
    private final URL endpointUrl;

    UberJaxRsEndpoint(final Class<T> clazz, final T client, final URL endpointUrl) {
      this.clazz = clazz;
      this.client = client;
      this.endpointUrl = endpointUrl;
    }

    public T getClient() {
      return this.client;
    }

    @Override
    public String toString() {
      return "UberJaxRsEndpoint( clazz=" + this.clazz.getSimpleName() + ", endpointUrl=" + UrlUtil.toString(this.endpointUrl) + " )";
    }

  }

  /**
   * Shared logger for the debug lines written whenever a proxy is created.
   */
  private static final ModernLogger LOGGER = LoggerFacade.getInstanceByClassName(JaxRsClientUtil.class, "jaxrs-client-util");

  /**
   * Goes through the five-argument string overload into the collection overload. Servlet-path
   * trimming, the interface check and the 5 s timeout therefore apply here, unlike the plain URL
   * overload.
   */
  public static <T extends JaxRsEndpoint> T createClient(final Class<T> clazz, final String endpointUrl) {
    return createClient(clazz, endpointUrl, null, null, null);
  }

  public static <T extends JaxRsEndpoint> T createClient(final Class<T> clazz, final String endpointUrl,
      final Collection<Interceptor<? extends Message>> inboundInterceptors, final Collection<Interceptor<? extends Message>> outboundInterceptors) {
    return createClient(clazz, UrlUtil.newInstance(endpointUrl), inboundInterceptors, outboundInterceptors, null);
  }

  public static <T extends JaxRsEndpoint> T createClient(final Class<T> clazz, final String endpointUrl,
      final Interceptor<? extends Message> inboundInterceptor, final Interceptor<? extends Message> outboundInterceptor) {
    return createClient(clazz, UrlUtil.newInstance(endpointUrl), inboundInterceptor, outboundInterceptor, null);
  }

  public static <T extends JaxRsEndpoint> T createClient(final Class<T> clazz, final String endpointUrl,
      final Interceptor<? extends Message> inboundInterceptor, final Interceptor<? extends Message> outboundInterceptor, final UberAccessToken accessToken) {
    return createClient(clazz, UrlUtil.newInstance(endpointUrl), inboundInterceptor, outboundInterceptor, accessToken);
  }

  public static <T extends JaxRsEndpoint> T createClient(final Class<T> clazz, final String endpointUrl, final List<Object> providers) {
    return createClient(clazz, UrlUtil.newInstance(endpointUrl), providers);
  }

  /**
   * Takes the full collection-overload path. Unlike the URL-and-token overload, it also trims the
   * servlet path, checks for an interface and sets the 5 s timeout.
   */
  public static <T extends JaxRsEndpoint> T createClient(final Class<T> clazz, final String endpointUrl, final UberAccessToken accessToken) {
    return createClient(clazz, endpointUrl, null, null, accessToken);
  }

  public static <T extends JaxRsEndpoint> T createClient(final Class<T> clazz, final URL endpointUrl) {

    // Uses UrlUtil.stripPath instead of servlet-path trimming, and adds no interceptors, auth or
    // timeout.
    String url = UrlUtil.stripPath(endpointUrl);
    T client = JAXRSClientFactory.create(url, clazz);

    LOGGER.debugf("Created REST client for interface %s on %s", clazz.getSimpleName(), endpointUrl);

    return client;
  }

  public static <T extends JaxRsEndpoint> T createClient(final Class<T> clazz, final URL endpointUrl,
      final Collection<Interceptor<? extends Message>> inboundInterceptors, final Collection<Interceptor<? extends Message>> outboundInterceptors,
      final UberAccessToken accessToken) {
    // Looked up before validation; an empty string comes back when no @Path is found.
    String servletPath = findServletPath(clazz);

    String url = UrlUtil.stripSerlvetPath(endpointUrl, servletPath);

    // Fails for a concrete class, since JAXRSClientFactory builds proxies only from interfaces.
    ValidateUtils.isTrue(ClassUtil.isInterface(clazz), "The class %s is not an interface.  You can't pass it in as the first argument", clazz);

    T client = JAXRSClientFactory.create(url, clazz);

    LOGGER.debugf("Created REST client for interface %s on %s", clazz.getSimpleName(), endpointUrl);

    // If no configuration is returned, interceptors, auth and timeout are all skipped, but the
    // proxy is still returned.
    ClientConfiguration clientConfig = WebClient.getConfig(client);
    if (clientConfig != null) {
      if (inboundInterceptors != null) {
        // Added after any interceptors the proxy already has, in the collection's iteration order.
        inboundInterceptors.forEach(interceptor -> clientConfig.getInInterceptors().add(interceptor));
      }
      if (outboundInterceptors != null) {
        outboundInterceptors.forEach(interceptor -> clientConfig.getOutInterceptors().add(interceptor));
      }
      if (accessToken != null) {
        // Replaces the conduit's auth supplier, so each request carries the given token as a
        // bearer credential.
        clientConfig.getHttpConduit().setAuthSupplier(new BearerTokenAuthSupplier(accessToken));
      }
      clientConfig.setSynchronousTimeout(5000);
    }

    return client;
  }

  public static <T extends JaxRsEndpoint> T createClient(final Class<T> clazz, final URL endpointUrl,
      final Interceptor<? extends Message> inboundInterceptor, final Interceptor<? extends Message> outboundInterceptor, final UberAccessToken accessToken) {
    // A null interceptor stays null instead of becoming a one-element list holding null, which
    // would later be added to the chain.
    return createClient(clazz, endpointUrl, inboundInterceptor == null ? null : Arrays.asList(inboundInterceptor),
        outboundInterceptor == null ? null : Arrays.asList(outboundInterceptor), accessToken);
  }

  /**
   * The URL is used whole, with no stripping; providers go to the factory, and nothing is logged.
   */
  public static <T extends JaxRsEndpoint> T createClient(final Class<T> clazz, final URL endpointUrl, final List<Object> providers) {

    String url = UrlUtil.toString(endpointUrl);
    return JAXRSClientFactory.create(url, clazz, providers);
  }

  /**
   * Auth is set only when both a configuration and a token exist; no timeout or interceptors are
   * applied.
   */
  public static <T extends JaxRsEndpoint> T createClient(final Class<T> clazz, final URL endpointUrl, final UberAccessToken accessToken) {
    String url = UrlUtil.stripPath(endpointUrl);
    T client = JAXRSClientFactory.create(url, clazz);

    ClientConfiguration clientConfig = WebClient.getConfig(client);
    if (clientConfig != null && accessToken != null) {
      clientConfig.getHttpConduit().setAuthSupplier(new BearerTokenAuthSupplier(accessToken));
    }

    LOGGER.debugf("Created REST client for interface %s on %s", clazz.getSimpleName(), endpointUrl);
    return client;
  }

  public static <T extends JaxRsEndpoint> UberJaxRsEndpoint<T> createClientNew(final Class<T> clazz, final String endpointUrl) {
    return createClientNew(clazz, UrlUtil.newInstance(endpointUrl));
  }

  /**
   * The proxy uses the stripped URL, while the wrapper keeps the URL as passed for display.
   */
  public static <T extends JaxRsEndpoint> UberJaxRsEndpoint<T> createClientNew(final Class<T> clazz, final URL endpointUrl) {
    String url = UrlUtil.stripPath(endpointUrl);
    T client = JAXRSClientFactory.create(url, clazz);
    LOGGER.debugf("Created REST client for interface %s on %s", clazz.getSimpleName(), endpointUrl);
    return new UberJaxRsEndpoint<T>(clazz, client, endpointUrl);
  }

  /**
   * Do not strip the serlvet path. The URL is used as given, so it should already contain the servlet path.
   */
  public static <T extends JaxRsEndpoint> T createClientNoStrip(final Class<T> clazz, final String endpointUrl) {

    return createClientNoStrip(clazz, UrlUtil.newInstance(endpointUrl));
  }

  /**
   * Do not strip the serlvet path. The URL is used as given, so it should already contain the servlet path.
   */
  public static <T extends JaxRsEndpoint> T createClientNoStrip(final Class<T> clazz, final URL endpointUrl) {

    String url = UrlUtil.toString(endpointUrl);
    T client = JAXRSClientFactory.create(url, clazz);

    LOGGER.debugf("Created REST client for interface %s on %s", clazz.getSimpleName(), endpointUrl);

    return client;
  }

  /**
   * A duration of 10 s, for example, sets both the synchronous and the receive timeout to 10000
   * ms.
   */
  public static <T extends JaxRsEndpoint> void setTimeout(final T client, final UberDuration timeout) {
    ClientConfiguration config = WebClient.getConfig(client);
    if (config != null) {
      config.setSynchronousTimeout(timeout.asMilliseconds());
      // The synchronous timeout only bounds waits for responses on another thread; a plain call waits on the
      // conduit's receive timeout.
      config.getHttpConduit().getClient().setReceiveTimeout(timeout.asMilliseconds());
    }
  }

  /**
   * Finds the path to trim from the endpoint URL. It looks at the class itself, then its
   * superclasses, then its directly declared interfaces.
   */
  private static String findServletPath(final Class<?> clazz) {
    Path path = ClassUtil.getAnnotation(clazz, Path.class);
    // For an interface, getSuperclass returns null, so this loop runs only for class arguments.
    Class<?> superClass = clazz.getSuperclass();
    while (path == null && superClass != null) {
      path = ClassUtil.getAnnotation(superClass, Path.class);
      if (path == null) {
        superClass = superClass.getSuperclass();
      }
    }

    if (path == null) { // look in interfaces:

      // Only interfaces declared directly on clazz are checked, in declaration order; the first
      // @Path found wins.
      for (Class<?> interfaceClass : clazz.getInterfaces()) {
        path = ClassUtil.getAnnotation(interfaceClass, Path.class);
        if (path != null) {
          break;
        }
      }
    }
    return path != null ? path.value() : "";
  }

  private JaxRsClientUtil() {}

}
