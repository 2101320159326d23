package uber.prime.types;

/**
 * The build number of an application version, <code>major.minor.build</code>.
 */
public class BuildNumber {

    /** The build number of an application without a version: 0.0.0. */
    public static final BuildNumber VERSION_ZERO = new BuildNumber(0, 0, 0);

    private final int major;
    private final int minor;
    private final int build;

    /**
     * Private, so only the constants declared here, such as VERSION_ZERO, exist.
     */
    private BuildNumber(final int major, final int minor, final int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    /**
     * @return the canonical form, e.g. <code>1.4.211</code>
     */
    public String toCanonical() {
        // The parts are joined without padding: major 1, minor 4, build 211 give 1.4.211.
        return this.major + "." + this.minor + "." + this.build;
    }
}
