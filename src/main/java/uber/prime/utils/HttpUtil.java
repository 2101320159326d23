package uber.prime.utils;

import java.util.Locale;

import org.apache.http.impl.EnglishReasonPhraseCatalog;

/**
 * HTTP helpers.
 */
public final class HttpUtil {

    private HttpUtil() {
    }

    /**
     * @param statusCode
     *            an HTTP status code.
     * @return its reason phrase, e.g. "Not Found" for 404, or "Unknown" for a code without one.
     */
    public static String toString(final int statusCode) {
        // The catalog rejects codes outside 100 to 599 with IllegalArgumentException, so those
        // codes are answered before it is called.
        if (statusCode < 100 || statusCode >= 600) {
            return "Unknown";
        }
        final String reason = EnglishReasonPhraseCatalog.INSTANCE.getReason(statusCode, Locale.ENGLISH);
        // A code inside the range with no registered phrase, e.g. 299, gives null from the
        // catalog.
        return reason == null ? "Unknown" : reason;
    }
}
