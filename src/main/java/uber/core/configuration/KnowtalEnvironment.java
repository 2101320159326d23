package uber.core.configuration;

/**
 * The environment (development, test, production, ...) this JVM runs in. It is named by the system property
 * {@code knowtal.environment}, else by the environment variable {@code KNOWTAL_ENVIRONMENT}, else it is
 * {@code production}.
 */
public final class KnowtalEnvironment {
    /** The system property naming the environment. */
    private static final String ENVIRONMENT_PROPERTY = "knowtal.environment";

    /** The environment variable naming the environment. */
    private static final String ENVIRONMENT_VARIABLE = "KNOWTAL_ENVIRONMENT";

    /** The name of the development environment. */
    private static final String DEVELOPMENT = "development";

    /** The name of the production environment, used when none is set. */
    private static final String PRODUCTION = "production";

    private KnowtalEnvironment() {
    }

    /**
     * Get the name of the environment.
     *
     * @return the environment name.
     */
    public static String getEnvironment() {
        // An empty property counts as unset, so the environment variable is read next. A non-empty
        // property always wins over the variable.
        String environment = System.getProperty(ENVIRONMENT_PROPERTY);
        if ( environment == null || environment.isEmpty() ) {
            environment = System.getenv(ENVIRONMENT_VARIABLE);
        }
        // Nothing is cached: each call reads the property and the variable again, so a property
        // set at run time takes effect on the next call.
        return environment == null || environment.isEmpty() ? PRODUCTION : environment;
    }

    /**
     * Tell whether this is the development environment.
     *
     * @return true in development.
     */
    public static boolean isDevelopment() {
        // Case is ignored, so "Development" also counts. The production default never counts as
        // development.
        return DEVELOPMENT.equalsIgnoreCase(getEnvironment());
    }
}
