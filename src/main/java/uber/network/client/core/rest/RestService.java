package uber.network.client.core.rest;

/**
 * Used on client side to build clients that access REST end points.
 */

public interface RestService {

}
