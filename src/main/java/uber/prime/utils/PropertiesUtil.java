package uber.prime.utils;

/**
 * Reads system properties, with defaults.
 */
public final class PropertiesUtil {

    private PropertiesUtil() {
    }

    /**
     * @param name
     *            the property name.
     * @return its value, or null.
     */
    public static String getProperty(final String name) {
        return System.getProperty(name);
    }

    /**
     * @param name
     *            the property name.
     * @param defaultValue
     *            the value when the property is not set.
     * @return its value.
     */
    public static String getProperty(final String name, final String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    /**
     * @param name
     *            the property name.
     * @param defaultValue
     *            the value when the property is not set or is not a number.
     * @return its value.
     */
    public static int getProperty(final String name, final int defaultValue) {
        // A value that does not parse gives the default too; Integer.decode rules apply, so "0x10"
        // reads as 16 and "010" as 8.
        return Integer.getInteger(name, defaultValue);
    }

    /**
     * @param name
     *            the property name.
     * @param defaultValue
     *            the value when the property is not set.
     * @return whether it is "true" (in any case).
     */
    public static boolean getProperty(final String name, final boolean defaultValue) {
        final String value = System.getProperty(name);
        // Only a set property overrides the default; " TRUE " counts as true, and any other set
        // text, even "yes", as false.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
