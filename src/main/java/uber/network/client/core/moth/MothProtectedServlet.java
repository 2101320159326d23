/*
 * Marker interface adding no members to UberHttpServlet; implementers are tagged only.
 */
package uber.network.client.core.moth;

import uber.network.client.core.servlet.UberHttpServlet;

public interface MothProtectedServlet extends UberHttpServlet {

}
