package uber.core.utils;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;
import uber.prime.utils.UrlUtil;

/**
 * Keeps count of the servers of this JVM that use each port number. A server registers its address before it binds
 * the port and unregisters it once per registration when it shuts down; the port is free again when its count drops
 * to zero.
 */
public final class PortNumberManagerUtil {
    private static final ModernLogger LOGGER = LoggerFacade.getInstanceByClassName(PortNumberManagerUtil.class, "port-number-manager");

    /** The number of registrations of each port in use. */
    private static final Map<Integer, Integer> USAGE = new ConcurrentHashMap<>();

    private PortNumberManagerUtil() {
    }

    /**
     * Register the port of a server address.
     *
     * @param address
     *            the server address, a URL.
     */
    public static void register(final String address) {
        int port = getPort(UrlUtil.newInstance(address));
        // merge adds atomically, so concurrent registrations of one port are all counted. The
        // first registration stores 1.
        int count = USAGE.merge(port, 1, Integer::sum);
        LOGGER.debugf("Registered port %d for %s (%d users)", port, address, count);
    }

    /**
     * Unregister the port of a server URL once.
     *
     * @param url
     *            the server URL.
     */
    public static void unregister(final URL url) {
        int port = getPort(url);
        // Returning null removes the entry, so the map only holds counts of 1 or more. A port that
        // is not registered is left alone and logged with 0 users.
        Integer count = USAGE.computeIfPresent(port, (key, value) -> value > 1 ? value - 1 : null);
        LOGGER.debugf("Unregistered port %d for %s (%d users)", port, url, count == null ? 0 : count);
    }

    private static int getPort(final URL url) {
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }
}
