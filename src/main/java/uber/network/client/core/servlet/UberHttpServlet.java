/*
 * Defines the "/processOptions" path constant shared by implementing servlet types.
 */
package uber.network.client.core.servlet;

public interface UberHttpServlet {

    String API_PATH_PROCESS_OPTIONS = "/processOptions";

}
