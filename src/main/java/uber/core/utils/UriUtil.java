package uber.core.utils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import uber.prime.exceptions.UberRuntimeException;

/**
 * URI helpers.
 */
public final class UriUtil {

    private UriUtil() {
    }

    /**
     * Convert a URI to a URL.
     *
     * @param uri
     *            the absolute URI.
     * @return the URL.
     * @throws UberRuntimeException
     *             if the URI is not absolute or has no URL protocol handler.
     */
    public static URL toUrl(final URI uri) {
        try {
            // toURL throws IllegalArgumentException for a relative URI and MalformedURLException
            // for an unknown protocol. Both become one unchecked exception.
            return uri.toURL();
        }
        catch (MalformedURLException | IllegalArgumentException e) {
            throw new UberRuntimeException(e, "Cannot convert URI [%s] to a URL", uri);
        }
    }
}
