package uber.prime.utils;

/**
 * Tells whether the code was started from the Eclipse IDE.
 */
public final class EclipseUtil {

    private EclipseUtil() {
    }

    /**
     * @return whether the class path holds Eclipse's Java launchers (org.eclipse.jdt), as it does for
     *         programs and tests run from Eclipse.
     */
    public static boolean isInsideOfEclipse() {
        // The empty default makes a missing class path give false rather than
        // NullPointerException.
        return System.getProperty("java.class.path", "").contains("org.eclipse.jdt");
    }
}
