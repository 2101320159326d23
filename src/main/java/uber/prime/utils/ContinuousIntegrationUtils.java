package uber.prime.utils;

/**
 * Tells whether the code runs on a continuous integration server.
 */
public final class ContinuousIntegrationUtils {

    private ContinuousIntegrationUtils() {
    }

    /**
     * @return whether the environment variable {@code CI} is set to anything but "false" (as CI
     *         servers do).
     */
    public static boolean isInsideContinuousIntegration() {
        final String ci = System.getenv("CI");
        // "true" or "1" counts as inside; unset, blank, or "false" in any case (e.g. "FALSE")
        // counts as outside.
        return ci != null && !ci.isBlank() && !ci.equalsIgnoreCase("false");
    }
}
