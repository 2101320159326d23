package uber.prime.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import uber.prime.types.CharacterSet;

/**
 * Text helpers: formatting, decoding bytes into strings, trimming and URL escaping. Bytes without a
 * named character set are decoded as UTF-8.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /**
     * Format a message, as {@link String#format(String, Object...)}; a message without arguments is
     * kept as is, so that a '%' in a concatenated message is no conversion.
     *
     * @param format
     *            the format.
     * @param args
     *            the format arguments.
     * @return the formatted text.
     */
    public static String format(final String format, final Object... args) {
        // A null or empty argument array skips parsing, so "100%" survives; with arguments the
        // format must be valid, e.g. ("%d%%", 5) gives "5%".
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    /**
     * Escape a path variable or a query value for a URL: UTF-8 percent-encoding, a space becoming
     * {@code %20} so that the value means the same in a path and in a query.
     *
     * @param value
     *            the raw value.
     * @return the escaped value.
     */
    public static String escapeUrl2(final String value) {
        // URLEncoder encodes a literal '+' as "%2B", so only spaces still show as '+' here; "a
        // b+c" gives "a%20b%2Bc".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Drop the non-printable (control) characters of a text.
     *
     * @param value
     *            the text.
     * @return the text without its control characters.
     */
    public static String filter(final String value) {
        // Character.isISOControl covers U+0000 to U+001F and U+007F to U+009F, so tab, CR and LF
        // are dropped as well.
        final StringBuilder buffer = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (!Character.isISOControl(c)) {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * Repeat a character.
     *
     * @param count
     *            how many times; zero or less gives the empty string.
     * @param c
     *            the character.
     * @return the generated text.
     */
    public static String generateChars(final int count, final char c) {
        // A count of zero or less never enters the loop.
        final StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < count; i++) {
            buffer.append(c);
        }
        return buffer.toString();
    }

    /**
     * Decode UTF-8 bytes.
     *
     * @param bytes
     *            the bytes.
     * @return the text.
     */
    public static String newString(final byte[] bytes) {
        // Malformed UTF-8 sequences decode to the replacement character U+FFFD instead of failing.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Decode a range of UTF-8 bytes.
     *
     * @param bytes
     *            the bytes.
     * @param offset
     *            the first byte.
     * @param length
     *            the number of bytes.
     * @return the text.
     */
    public static String newString(final byte[] bytes, final int offset, final int length) {
        // An offset or length outside the array throws IndexOutOfBoundsException.
        return new String(bytes, offset, length, StandardCharsets.UTF_8);
    }

    /**
     * The decimal text of a number.
     *
     * @param value
     *            the number.
     * @return its decimal text.
     */
    public static String newString(final int value) {
        return Integer.toString(value);
    }

    /**
     * Read a stream to its end and decode it. The stream is not closed.
     *
     * @param is
     *            the stream.
     * @param characterSet
     *            the character set of its bytes.
     * @return the text.
     * @throws IOException
     *             when the stream cannot be read.
     */
    public static String newString(final InputStream is, final CharacterSet characterSet) throws IOException {
        return newString(is.readAllBytes(), characterSet);
    }

    /**
     * Decode bytes in a named character set.
     *
     * @param bytes
     *            the bytes.
     * @param charset
     *            the character set name, e.g. "UTF-8".
     * @return the text.
     * @throws UnsupportedEncodingException
     *             when the character set is unknown.
     */
    public static String newString(final byte[] bytes, final String charset) throws UnsupportedEncodingException {
        // Unlike the decoders taking a Charset, an unknown name surfaces here as a checked
        // exception.
        return new String(bytes, charset);
    }

    /**
     * Decode bytes in a character set.
     *
     * @param bytes
     *            the bytes.
     * @param characterSet
     *            the character set.
     * @return the text.
     * @throws UnsupportedEncodingException
     *             when the character set is unknown.
     */
    public static String newString(final byte[] bytes, final CharacterSet characterSet) throws UnsupportedEncodingException {
        // The set is looked up by its toString text, so that text has to be a character set name
        // the platform knows.
        return newString(bytes, characterSet.toString());
    }

    /**
     * Trim white space from both ends.
     *
     * @param value
     *            the text.
     * @return the trimmed text.
     */
    public static String trim(final String value) {
        // String.trim removes every character up to U+0020, control characters included, but not
        // other Unicode spaces such as U+00A0.
        return value.trim();
    }

    /**
     * Trim the given characters from both ends of a text, e.g. {@code trim(line, "\r\n")}.
     *
     * @param value
     *            the text.
     * @param chars
     *            the characters to remove.
     * @return the trimmed text.
     */
    public static String trim(final String value, final String chars) {
        int start = 0;
        int end = value.length();
        // Each character of chars is one member of a set, in any order; trim("\r\nab\n", "\r\n")
        // gives "ab".
        while (start < end && chars.indexOf(value.charAt(start)) >= 0) {
            start++;
        }
        // The end > start guard keeps the two scans from crossing, so text made only of those
        // characters gives "".
        while (end > start && chars.indexOf(value.charAt(end - 1)) >= 0) {
            end--;
        }
        return value.substring(start, end);
    }
}
