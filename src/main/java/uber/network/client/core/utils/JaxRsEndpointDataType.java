package uber.network.client.core.utils;

/**
 * Marker interface for data type objects returned from a JAX-RS endpoint.
 */
public interface JaxRsEndpointDataType {

}
