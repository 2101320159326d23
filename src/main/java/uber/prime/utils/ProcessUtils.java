package uber.prime.utils;

/**
 * Process helpers.
 */
public final class ProcessUtils {

    private ProcessUtils() {
    }

    /**
     * @param fallback
     *            the value when the platform gives no process id.
     * @return the id of this process, as text.
     */
    public static String getProcessId(final String fallback) {
        try {
            return Long.toString(ProcessHandle.current().pid());
        }
        catch (final UnsupportedOperationException e) {
            // Reached only where the platform cannot report a process id; the fallback is returned
            // unchanged.
            return fallback;
        }
    }
}
