package uber.network.server.core.utils;

/**
 * A servlet that is accessable from a remote client.
 */
public interface ProxyServlet {
    /**
     * Returns the class level interface.
     *
     * @return the class level interface.
     */
    Class<? extends Object> getInterfaceClass();

    /**
     * Returns the target object.
     *
     * @return the target object.
     */
    Object getTarget();
}
