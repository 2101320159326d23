package uber.prime.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import uber.prime.types.UberStringBuilder;

/**
 * Base64 (RFC 4648, standard alphabet) of UTF-8 text.
 */
public final class BASE64Util {

    private BASE64Util() {
    }

    /**
     * @param text
     *            the text.
     * @return the Base64 of its UTF-8 bytes.
     */
    public static String encode(final String text) {
        // This uses the standard alphabet with padding and no line breaks. For example, "hi" gives
        // "aGk=".
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param text
     *            the text.
     * @return the Base64 of its UTF-8 bytes.
     */
    public static String encode(final UberStringBuilder text) {
        return encode(text.toString());
    }

    /**
     * @param base64
     *            Base64 text.
     * @return the decoded bytes.
     */
    public static byte[] decode(final String base64) {
        // Characters outside the standard alphabet, such as URL-safe '-' and '_' or line breaks,
        // throw IllegalArgumentException.
        return Base64.getDecoder().decode(base64);
    }
}
