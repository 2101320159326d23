package uber.network.client.core.utils;

/**
 * An interface to make it easy to identify jax-rs endpoints / id's.  There are no methods
 * on this interface other than hashcode, equals, and tostring which are implied.
 */
public interface JaxRsEndpoint {

}
