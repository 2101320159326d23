package uber.prime.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Network helpers: the local host name, network interfaces, and the checks that tell the developers'
 * own machines (by host name) from every other host.
 */
public final class NetworkUtil {

    /** Host name (without domain) of Marty's development box; other boxes of his start with it. */
    private static final String MARTY_BOX = "marty";

    /** Host name prefix of Omey's development boxes. */
    private static final String OMEY_BOX = "omey";

    /**
     * This caches the first answer, including the "localhost" fallback, for the life of the JVM.
     * Racing first calls may each resolve it, and either result is kept.
     */
    private static volatile String hostName;

    private NetworkUtil() {
    }

    /**
     * @return the local host name, or "localhost" when it cannot be resolved.
     */
    public static String getHostName() {
        if (hostName == null) {
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            }
            catch (final UnknownHostException e) {
                hostName = "localhost";
            }
        }
        return hostName;
    }

    /**
     * @param name
     *            a network interface name, e.g. "eth0".
     * @return the interface, or null if there is none of that name.
     */
    public static NetworkInterface getNetworkInterface(final String name) {
        try {
            return NetworkInterface.getByName(name);
        }
        catch (final SocketException e) {
            return null;
        }
    }

    /** The host name without its domain, in lower case. */
    private static String getShortHostName() {
        // Locale.ROOT keeps lower-casing independent of the default locale. For example,
        // "Box7.lan" gives "box7".
        final String name = getHostName().toLowerCase(Locale.ROOT);
        final int dot = name.indexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * @return whether this host is one of Marty's boxes (its name starts with "marty").
     */
    public static boolean isMartyBox() {
        // This is a prefix test, so any host whose short name starts with the first prefix counts.
        return getShortHostName().startsWith(MARTY_BOX);
    }

    /**
     * @return whether this host is Marty's own development box (named exactly "marty").
     */
    public static boolean isMartyBoxActual() {
        // This is an exact test; only the bare prefix itself matches.
        return getShortHostName().equals(MARTY_BOX);
    }

    /**
     * @return whether this host is one of Omey's boxes (its name starts with "omey").
     */
    public static boolean isOmeyBox() {
        return getShortHostName().startsWith(OMEY_BOX);
    }

    /**
     * @return whether this host is a developer's desktop (one of Marty's or Omey's boxes).
     */
    public static boolean isDevelopmentDesktop() {
        return isMartyBox() || isOmeyBox();
    }

    /**
     * @return whether this host is a developer's own development box (named exactly "marty" or
     *         "omey").
     */
    public static boolean isDevelopmentBoxActual() {
        // The second half is the exact-name counterpart of isOmeyBox.
        return isMartyBoxActual() || getShortHostName().equals(OMEY_BOX);
    }
}
