package uber.network.client.core.servlet;

/**
 * Common interface that identifies clients that have a proxy that
 * delegates their service calls to a servlet (e.g., a REST or SOAP service.).
 */
public interface ServletProxyBasedClient
{
  // No methods
}
