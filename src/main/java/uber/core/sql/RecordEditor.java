package uber.core.sql;

import uber.prime.utils.NetworkUtil;

/**
 * Who edits a record: a user or program name and the host it runs on. It is sent with requests as the
 * {@code X-RecordEditor} header and, for programs, as the {@code User-Agent} header.
 */
public class RecordEditor {
    private final String name;
    private final String host;

    private RecordEditor(final String name, final String host) {
        this.name = name;
        this.host = host;
    }

    /**
     * Create the editor for the user running this JVM, on the local host.
     *
     * @return the editor.
     */
    public static RecordEditor newInstance() {
        // The name is the user.name system property; the host comes from NetworkUtil.getHostName.
        return newInstance(System.getProperty("user.name"));
    }

    /**
     * Create an editor on the local host.
     *
     * @param name
     *            the user or program name.
     * @return the editor.
     */
    public static RecordEditor newInstance(final String name) {
        return newInstance(name, NetworkUtil.getHostName());
    }

    /**
     * Create an editor.
     *
     * @param name
     *            the user or program name, such as a class simple name.
     * @param host
     *            the host name.
     * @return the editor.
     */
    public static RecordEditor newInstance(final String name, final String host) {
        return new RecordEditor(name, host);
    }

    /**
     * Create the editor for a program class, on the local host.
     *
     * @param clazz
     *            the class; its simple name is the editor name.
     * @return the editor.
     */
    public static RecordEditor newInstance(final Class<?> clazz) {
        // Only the simple name is used, so same-named classes in different packages give the same
        // editor. An anonymous class has an empty simple name.
        return newInstance(clazz.getSimpleName());
    }

    /**
     * Create the editor for a program class.
     *
     * @param clazz
     *            the class; its simple name is the editor name.
     * @param host
     *            the host name.
     * @return the editor.
     */
    public static RecordEditor newInstance(final Class<?> clazz, final String host) {
        return newInstance(clazz.getSimpleName(), host);
    }

    /**
     * Get the value recorded as the editor.
     *
     * @return {@code name@host}.
     */
    public String getValue() {
        // Example: name "Importer" on host "db1" gives "Importer@db1". A null part shows as "null"
        // through string concatenation.
        return name + "@" + host;
    }

    /**
     * Show the editor, in the form of a {@code User-Agent} header.
     *
     * @return {@code name (host)}.
     */
    public String toDisplayable() {
        // The same editor shows as "Importer (db1)".
        return name + " (" + host + ")";
    }

    @Override
    public String toString() {
        return getValue();
    }
}
