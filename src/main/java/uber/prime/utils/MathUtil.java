package uber.prime.utils;

/**
 * Number helpers.
 */
public final class MathUtil {

    /** Zero as a Long. */
    public static final Long LONG_ZERO = 0L;

    private MathUtil() {
    }

    /**
     * @param value
     *            a text, or null.
     * @return whether it is a decimal long.
     */
    public static boolean isValidLong(final String value) {
        // Null and "" both give false.
        if (value == null) {
            return false;
        }
        try {
            // Accepts a leading + or -, but no spaces or decimals: "+5" is valid, " 5" is not, and
            // 9223372036854775808 overflows and is not.
            Long.parseLong(value);
            return true;
        }
        catch (final NumberFormatException e) {
            return false;
        }
    }
}
