package uber.prime.utils;

/**
 * Copying helpers.
 */
public final class CloneUtil {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private CloneUtil() {
    }

    /**
     * @param array
     *            an array, or null.
     * @return a shallow copy of it, or null for null.
     */
    public static <T> T[] clone(final T[] array) {
        // The copy is shallow: both arrays share the same element objects.
        return array == null ? null : array.clone();
    }
}
