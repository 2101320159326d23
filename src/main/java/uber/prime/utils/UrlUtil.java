package uber.prime.utils;

import java.net.MalformedURLException;
import java.net.URL;

import uber.prime.types.UberStringBuilder;

/**
 * URL helpers. Making a URL from text throws an unchecked {@link IllegalArgumentException} for a
 * malformed one.
 */
public final class UrlUtil {

    private UrlUtil() {
    }

    /**
     * A failure to read or reach a URL.
     */
    public static class UrlUtilException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * @param cause
         *            the failure.
         * @param format
         *            the message format.
         * @param args
         *            the format arguments.
         */
        public UrlUtilException(final Throwable cause, final String format, final Object... args) {
            super(TextUtil.format(format, args), cause);
        }
    }

    /**
     * Make a URL.
     *
     * @param url
     *            the text of the URL.
     * @return the URL.
     */
    public static URL newInstance(final String url) {
        try {
            return new URL(url);
        }
        catch (final MalformedURLException e) {
            // The checked MalformedURLException becomes unchecked, with the text of the URL in the
            // message.
            throw new IllegalArgumentException(TextUtil.format("Malformed URL [%s]", url), e);
        }
    }

    /**
     * Make a URL.
     *
     * @param url
     *            the text of the URL.
     * @return the URL.
     */
    public static URL newInstance(final UberStringBuilder url) {
        return newInstance(url.toString());
    }

    /**
     * @param url
     *            the URL.
     * @return its full text.
     */
    public static String toString(final URL url) {
        return url.toExternalForm();
    }

    /**
     * Drop the path, query and fragment of a URL.
     *
     * @param url
     *            the URL.
     * @return {@code "proto://host:port"} (without ":port" when the URL names none).
     */
    public static String stripPath(final URL url) {
        return url.getProtocol() + "://" + url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort());
    }

    /**
     * Drop a servlet path and what follows it from a URL, e.g. {@code http://h:80/app/api/x} with
     * {@code /api} gives {@code http://h:80/app}. A trailing {@code "/*"} or {@code "/"} of the servlet
     * path is ignored. A URL whose path does not hold that servlet path (as whole segments) is left
     * as is.
     *
     * @param url
     *            the URL.
     * @param servletPath
     *            the servlet path, e.g. "/api".
     * @return the text of the URL without the servlet path.
     */
    public static String stripSerlvetPath(final URL url, final String servletPath) {
        final String text = toString(url);
        String path = servletPath;
        if (path.endsWith("/*")) {
            path = path.substring(0, path.length() - 2);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.isEmpty()) {
            return text;
        }
        final String root = stripPath(url);
        int index = text.indexOf(path, root.length());
        while (index >= 0) {
            final int end = index + path.length();
            // A match counts only at the end or before '/', '?' or '#', so "/api" is not found in
            // "/apis/x".
            if (end == text.length() || "/?#".indexOf(text.charAt(end)) >= 0) {
                return text.substring(0, index);
            }
            // Moving on by one keeps looking for a later whole-segment match.
            index = text.indexOf(path, index + 1);
        }
        return text;
    }
}
