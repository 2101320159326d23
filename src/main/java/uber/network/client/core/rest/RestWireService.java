/*
 * Marker for JAX-RS wire interfaces; adds nothing to JaxRsEndpoint.
 */
package uber.network.client.core.rest;

import uber.network.client.core.utils.JaxRsEndpoint;

public interface RestWireService extends JaxRsEndpoint {

}
