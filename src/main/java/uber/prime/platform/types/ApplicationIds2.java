package uber.prime.platform.types;

/**
 * The identifiers of the applications. The application a JVM runs is named by the system property
 * {@code knowtal.application}.
 */
public enum ApplicationIds2 {
    /** An application that is not known. */
    UNKNOWN;

    /** The system property naming the application this JVM runs. */
    private static final String APPLICATION_PROPERTY = "knowtal.application";

    /**
     * Get the facet of the application: its identifier in lower case.
     *
     * @return the facet.
     */
    public String getFacet() {
        // Lower-cased with the default locale of the JVM; the constant names are plain ASCII
        // letters.
        return name().toLowerCase();
    }

    /**
     * Tell whether this JVM runs the named application.
     *
     * @param applicationName
     *            the application name, such as {@code "stork"}.
     * @return true if the system property {@code knowtal.application} names that application (case ignored).
     */
    public static boolean isApplication(final String applicationName) {
        // The property is read on every call, not cached, so a change to it applies at once. A
        // null name throws NullPointerException.
        return applicationName.equalsIgnoreCase(System.getProperty(APPLICATION_PROPERTY, ""));
    }
}
