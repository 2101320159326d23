package uber.prime.types;

import java.nio.charset.Charset;

/**
 * A character set, held by name, as declared in a Content-Type header
 * (<code>charset=UTF-8</code>).
 */
public final class CharacterSet {

    /** UTF-8, the default of the HTTP clients. */
    public static final CharacterSet UTF8 = new CharacterSet("UTF-8");

    /**
     * The character set name as given, e.g. <code>UTF-8</code> or <code>ISO-8859-1</code>.
     */
    private final String name;

    private CharacterSet(final String name) {
        this.name = name;
    }

    /**
     * Returns the character set of a name, such as the value after <code>charset=</code>.
     *
     * @param name
     *            the character set name, e.g. "UTF-8"
     * @return {@link #UTF8} for UTF-8 in any case, a new instance otherwise
     */
    public static CharacterSet getInstance(final String name) {
        // Trimmed so a header value such as " UTF-8" after "charset=" matches. A null name throws
        // NullPointerException.
        final String trimmed = name.trim();
        // UTF-8 in any case maps to the shared UTF8 instance. Other names keep their case, so
        // toCharSetDeclaration repeats them as given.
        return UTF8.name.equalsIgnoreCase(trimmed) ? UTF8 : new CharacterSet(trimmed);
    }

    /**
     * @return the Java character set
     * @throws java.nio.charset.UnsupportedCharsetException
     *             if this JVM does not support the character set
     */
    public Charset getCharacterSet() {
        // Resolved on each call, so an unsupported name fails here rather than in getInstance.
        return Charset.forName(this.name);
    }

    /**
     * @return the declaration for a Content-Type header, e.g. <code>charset=UTF-8</code>
     */
    public String toCharSetDeclaration() {
        return "charset=" + this.name;
    }

    /**
     * @return the character set name
     */
    @Override
    public String toString() {
        return this.name;
    }
}
