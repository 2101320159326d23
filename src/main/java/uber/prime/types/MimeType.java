package uber.prime.types;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A MIME type such as <code>application/json</code>, held without its parameters and without a
 * <code>+suffix</code>. {@link #getInstance(String)} returns the canonical constant for the types
 * below, so they can be compared with <code>==</code>.
 */
public final class MimeType {

    /**
     * The canonical instances, by MIME string. Filled by {@link #constant(String)}.
     */
    private static final Map<String, MimeType> CANONICAL = new HashMap<>();

    /** Any type: <code>*&#47;*</code>. */
    public static final MimeType ALL = constant("*/*");

    /** No type known, e.g. a response without a Content-Type header. */
    public static final MimeType UNKNOWN = constant("unknown");

    /** <code>text/plain</code>. */
    public static final MimeType TEXT_PLAIN = constant("text/plain");

    /** <code>text/html</code>. */
    public static final MimeType TEXT_HTML = constant("text/html");

    /** <code>text/xml</code>. */
    public static final MimeType TEXT_XML = constant("text/xml");

    /** <code>application/json</code>. */
    public static final MimeType APPLICATION_JSON = constant("application/json");

    /** <code>application/xml</code>. */
    public static final MimeType APPLICATION_XML = constant("application/xml");

    /** <code>application/x-www-form-urlencoded</code>. */
    public static final MimeType APPLICATION_X_WWW_FORM_URL_ENCODED = constant("application/x-www-form-urlencoded");

    /** <code>multipart/form-data</code>. */
    public static final MimeType MULTIPART_FORM_DATA = constant("multipart/form-data");

    /**
     * The MIME string, lower case, without parameters or suffix.
     */
    private final String mimeType;

    private MimeType(final String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * This runs during class initialization, so CANONICAL must be declared above every constant,
     * or it is still null here. The map is written only then, so later reads need no lock.
     */
    private static MimeType constant(final String mimeType) {
        final MimeType result = new MimeType(mimeType);
        CANONICAL.put(mimeType, result);
        return result;
    }

    /**
     * Returns the MIME type of a header value. Parameters (<code>;charset=</code>,
     * <code>;boundary=</code>, <code>;q=</code>) and a <code>+suffix</code> are dropped, and case is
     * ignored: <code>"Application/Problem+JSON; charset=UTF-8"</code> gives
     * <code>application/problem</code>.
     *
     * @param value
     *            the MIME type or Content-Type header value
     * @return the canonical constant for a known type, a new instance otherwise; {@link #UNKNOWN}
     *         for null or blank
     */
    public static MimeType getInstance(final String value) {
        // Null or blank gives UNKNOWN, never an instance holding an empty type.
        if ( value == null || value.isBlank() ) {
            return UNKNOWN;
        }
        String result = stripParameters(value);
        // Only the first '+' counts: "application/a+b+json" becomes application/a.
        final int plus = result.indexOf('+');
        if ( plus != -1 ) {
            result = result.substring(0, plus);
        }
        // A known type gives its constant, so == works for it. Any other type gets a new instance
        // on each call and must be compared with equals.
        final MimeType constant = CANONICAL.get(result);
        return constant != null ? constant : new MimeType(result);
    }

    /**
     * Returns the structured syntax suffix of a MIME type: <code>"application/problem+json"</code>
     * gives <code>"json"</code>.
     *
     * @param value
     *            the MIME type or Content-Type header value
     * @return the suffix in lower case, or null when there is none
     */
    public static String getSuffix(final String value) {
        // Unlike getInstance, a blank value is let through; it has no '+', so the result is null.
        if ( value == null ) {
            return null;
        }
        final String type = stripParameters(value);
        final int plus = type.indexOf('+');
        // Everything after the first '+' is kept: "application/a+b+json" gives "b+json".
        return plus == -1 ? null : type.substring(plus + 1);
    }

    private static String stripParameters(final String value) {
        // Parameters start at the first ';': "text/html; charset=UTF-8" keeps "text/html".
        final int semicolon = value.indexOf(';');
        final String type = semicolon == -1 ? value : value.substring(0, semicolon);
        // The root locale keeps lower-casing the same on every JVM, e.g. 'I' stays 'i' under a
        // Turkish default locale.
        return type.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * @return the MIME string, e.g. <code>application/json</code>
     */
    public String getMimeType() {
        return this.mimeType;
    }

    /**
     * Tells whether two types match: equal, or one is a wildcard (<code>*&#47;*</code> or
     * <code>text/*</code>) covering the other.
     *
     * @param other
     *            the type to compare with
     * @return true when the types match
     */
    public boolean match(final MimeType other) {
        return other != null && (covers(this.mimeType, other.mimeType) || covers(other.mimeType, this.mimeType));
    }

    private static boolean covers(final String pattern, final String type) {
        if ( pattern.equals(type) || pattern.equals("*/*") ) {
            return true;
        }
        return pattern.endsWith("/*") && type.startsWith(pattern.substring(0, pattern.length() - 1));
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality is by the string, so a new instance equals the constant for the same type.
        return obj instanceof MimeType && ((MimeType) obj).mimeType.equals(this.mimeType);
    }

    @Override
    public int hashCode() {
        return this.mimeType.hashCode();
    }

    /**
     * @return the MIME string, as joined into Accept and Content-Type headers
     */
    @Override
    public String toString() {
        return this.mimeType;
    }
}
