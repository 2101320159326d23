package uber.prime.utils;

import java.util.Collection;

import uber.core.utils.UrlCollection;

/**
 * Argument and state checks. Every failed check throws an unchecked {@link IllegalArgumentException}
 * carrying the formatted message, so callers neither catch nor declare anything.
 */
public final class ValidateUtils {

    private ValidateUtils() {
    }

    /**
     * Check that a value is not null.
     *
     * @param value
     *            the value to check.
     * @return the value.
     */
    public static <T> T notNull(final T value) {
        // The default message has no arguments, so it is used without formatting.
        return notNull(value, "The value cannot be null");
    }

    /**
     * Check that a value is not null.
     *
     * @param value
     *            the value to check.
     * @param format
     *            the message format used when the check fails.
     * @param args
     *            the format arguments.
     * @return the value.
     */
    public static <T> T notNull(final T value, final String format, final Object... args) {
        if (value == null) {
            // fail always throws, so reaching the return means the value is not null; returning it
            // lets a check wrap an assignment.
            fail(format, args);
        }
        return value;
    }

    /**
     * Check that a string is neither null nor empty.
     *
     * @param value
     *            the string to check.
     * @return the string.
     */
    public static String notEmpty(final String value) {
        return notEmpty(value, "The string cannot be null or empty");
    }

    /**
     * Check that a string is neither null nor empty.
     *
     * @param value
     *            the string to check.
     * @param format
     *            the message format used when the check fails.
     * @param args
     *            the format arguments.
     * @return the string.
     */
    public static String notEmpty(final String value, final String format, final Object... args) {
        // Only null and "" fail; " " passes.
        if (value == null || value.isEmpty()) {
            fail(format, args);
        }
        return value;
    }

    /**
     * Check that a collection is neither null nor empty.
     *
     * @param collection
     *            the collection to check.
     * @param format
     *            the message format used when the check fails.
     * @param args
     *            the format arguments.
     * @return the collection.
     */
    public static <C extends Collection<?>> C notEmpty(final C collection, final String format, final Object... args) {
        // Returning C keeps the caller's type, so a List passed in comes back as a List.
        isNotEmpty(collection, format, args);
        return collection;
    }

    /**
     * Check that a URL collection is neither null nor empty.
     *
     * @param urls
     *            the URLs to check.
     * @param format
     *            the message format used when the check fails.
     * @param args
     *            the format arguments.
     * @return the URLs.
     */
    public static UrlCollection notEmpty(final UrlCollection urls, final String format, final Object... args) {
        // Null counts as empty here, as it does for a Collection.
        isNotEmpty(urls, format, args);
        return urls;
    }

    /**
     * Check that a collection is neither null nor empty.
     *
     * @param collection
     *            the collection to check.
     * @param format
     *            the message format used when the check fails.
     * @param args
     *            the format arguments.
     */
    public static void isNotEmpty(final Collection<?> collection, final String format, final Object... args) {
        if (collection == null || collection.isEmpty()) {
            fail(format, args);
        }
    }

    /**
     * Check that a URL collection is neither null nor empty.
     *
     * @param urls
     *            the URLs to check.
     * @param format
     *            the message format used when the check fails.
     * @param args
     *            the format arguments.
     */
    public static void isNotEmpty(final UrlCollection urls, final String format, final Object... args) {
        if (urls == null || urls.isEmpty()) {
            fail(format, args);
        }
    }

    /**
     * Check that a condition holds.
     *
     * @param condition
     *            the condition.
     */
    public static void isTrue(final boolean condition) {
        isTrue(condition, "The condition must be true");
    }

    /**
     * Check that a condition holds.
     *
     * @param condition
     *            the condition.
     * @param format
     *            the message format used when the check fails.
     * @param args
     *            the format arguments.
     */
    public static void isTrue(final boolean condition, final String format, final Object... args) {
        if (!condition) {
            fail(format, args);
        }
    }

    /**
     * Check that a condition does not hold.
     *
     * @param condition
     *            the condition.
     * @param format
     *            the message format used when the check fails.
     * @param args
     *            the format arguments.
     */
    public static void isFalse(final boolean condition, final String format, final Object... args) {
        if (condition) {
            fail(format, args);
        }
    }

    /**
     * Always fails.
     *
     * @param format
     *            the message format.
     * @param args
     *            the format arguments.
     */
    public static void fail(final String format, final Object... args) {
        // The message is formatted only when a check fails; a format that does not fit its
        // arguments throws IllegalFormatException, itself an IllegalArgumentException, carrying
        // the format error as its message.
        throw new IllegalArgumentException(TextUtil.format(format, args));
    }

    /**
     * Check that two values are equal (both null counts as equal).
     *
     * @param expected
     *            the expected value.
     * @param actual
     *            the actual value.
     */
    public static void isEqual(final Object expected, final Object actual) {
        // Both values go in as arguments, so a mismatch reads e.g. "Expected [a] but got [b]",
        // with null shown as "null".
        isEqual(expected, actual, "Expected [%s] but got [%s]", expected, actual);
    }

    /**
     * Check that two values are equal (both null counts as equal).
     *
     * @param expected
     *            the expected value.
     * @param actual
     *            the actual value.
     * @param format
     *            the message format used when the check fails.
     * @param args
     *            the format arguments.
     */
    public static void isEqual(final Object expected, final Object actual, final String format, final Object... args) {
        // expected.equals decides, so an Integer 1 against a Long 1 fails; two nulls pass.
        if (expected == null ? actual != null : !expected.equals(actual)) {
            fail(format, args);
        }
    }

    /**
     * Check that two numbers are equal.
     *
     * @param expected
     *            the expected number.
     * @param actual
     *            the actual number.
     */
    public static void isEqual(final int expected, final int actual) {
        // Two int arguments pick this overload; boxed Integer arguments pick the Object one, which
        // compares with equals.
        if (expected != actual) {
            fail("Expected %d but got %d", expected, actual);
        }
    }

    /**
     * Check the size of a collection.
     *
     * @param size
     *            the expected size.
     * @param collection
     *            the collection.
     * @param format
     *            the message format used when the check fails.
     * @param args
     *            the format arguments.
     */
    public static void isEquals(final int size, final Collection<?> collection, final String format, final Object... args) {
        // A null collection fails whatever the size; an expected size of 0 passes only for an
        // empty collection.
        if (collection == null || collection.size() != size) {
            fail(format, args);
        }
    }

    /**
     * Check the length of an array.
     *
     * @param length
     *            the expected length.
     * @param array
     *            the array.
     * @param format
     *            the message format used when the check fails.
     * @param args
     *            the format arguments.
     */
    public static void isEqual2(final int length, final Object[] array, final String format, final Object... args) {
        // A null array fails whatever the length, as for collections.
        if (array == null || array.length != length) {
            fail(format, args);
        }
    }
}
