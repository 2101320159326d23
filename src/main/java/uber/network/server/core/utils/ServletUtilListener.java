package uber.network.server.core.utils;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

/**
 * We post NCSA log information to the receiver of this API.
 */
public interface ServletUtilListener {
    /**
     * Post a message that has to do with the request log.
     *
     * @param request  the Jetty request information.
     * @param response the Jetty response information.
     */
    void post(
              final Request request,
              final Response response);
}
