package uber.core.security;

/**
 * An access token, such as an OAuth bearer token.
 */
public class UberAccessToken {
    private final String value;

    /**
     * Initialize the token.
     *
     * @param value
     *            the raw token.
     */
    public UberAccessToken(final String value) {
        // The value is kept as given; null is not rejected.
        this.value = value;
    }

    /**
     * Get the raw token.
     *
     * @return the raw token.
     */
    public String getValue() {
        return value;
    }
}
