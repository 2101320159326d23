package uber.prime.utils;

import java.util.Objects;

/**
 * Hash codes of values, for {@code hashCode()} implementations.
 */
public final class HashUtil {

    private HashUtil() {
    }

    /**
     * @param value
     *            a number.
     * @return its hash code.
     */
    public static int calculate(final int value) {
        // This is the same value Integer.hashCode gives.
        return value;
    }

    /**
     * @param value
     *            a number.
     * @return its hash code.
     */
    public static int calculate(final long value) {
        // This XORs the high and low 32 bits: 1L << 32 gives 1, and -1L gives 0.
        return Long.hashCode(value);
    }

    /**
     * @param value
     *            an object, or null.
     * @return its hash code, 0 for null.
     */
    public static int calculate(final Object value) {
        // Null gives 0 instead of throwing.
        return Objects.hashCode(value);
    }
}
