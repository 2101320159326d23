package uber.prime.utils.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import uber.prime.types.JsonContent;

/**
 * Binds objects to JSON with Jackson. The Jackson annotations on the types are honoured (naming
 * strategy, include rules, ignored unknown properties, custom (de)serializers), and array classes
 * bind to JSON arrays.
 */
public final class JsonUtil {

    /**
     * A failure to write or read JSON.
     */
    public static class JsonUtilException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * The cause comes first, the reverse of Exception's order. It is package-private, so only
         * this class raises it.
         */
        JsonUtilException(final Throwable cause, final String message) {
            super(message, cause);
        }
    }

    /**
     * Thread safe once configured; Jackson's defaults, so unknown properties fail unless the type
     * or the caller says otherwise.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtil() {
    }

    /**
     * @param object
     *            the object to write
     * @return its JSON
     * @throws JsonUtilException
     *             if Jackson cannot write it
     */
    public static JsonContent marshall(final Object object) throws JsonUtilException {
        try {
            // A null object writes the JSON text null rather than failing.
            return new JsonContent(MAPPER.writeValueAsString(object));
        }
        catch ( final Exception e ) {
            // Jackson's message goes into ours, so one log line names both the class and the
            // cause.
            throw new JsonUtilException(e, "Failed to marshall " + object.getClass().getName() + " to JSON: " + e.getMessage());
        }
    }

    /**
     * Reads JSON into an object; unknown properties fail unless the type ignores them.
     *
     * @param <T>
     *            the type to read
     * @param clazz
     *            the class to read, an array class for a JSON array
     * @param content
     *            the JSON
     * @return the object
     * @throws JsonUtilException
     *             if the JSON does not fit the class
     */
    @SuppressWarnings("unchecked")
    public static <T> T unmarshall(final Class<T> clazz, final JsonContent content) throws JsonUtilException {
        // The cast holds because the reader is built for clazz itself.
        return (T) unmarshall(clazz, content, true);
    }

    /**
     * Reads JSON into an object.
     *
     * @param clazz
     *            the class to read, an array class for a JSON array (the result is then an array)
     * @param content
     *            the JSON
     * @param failOnUnknownProperties
     *            true to fail on a property the class does not have (a type's
     *            <code>@JsonIgnoreProperties(ignoreUnknown = true)</code> still wins)
     * @return the object
     * @throws JsonUtilException
     *             if the JSON does not fit the class
     */
    public static Object unmarshall(final Class<?> clazz, final JsonContent content, final boolean failOnUnknownProperties) throws JsonUtilException {
        try {
            // with and without return new readers, so the per-call feature never changes the
            // shared MAPPER and concurrent calls do not interfere.
            final ObjectReader reader = MAPPER.readerFor(clazz);
            return (failOnUnknownProperties ? reader.with(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES) : reader.without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES))
                .readValue(content.getContent());
        }
        catch ( final Exception e ) {
            // Catching Exception also wraps a null content, which fails on getContent(), as
            // JsonUtilException.
            throw new JsonUtilException(e, "Failed to unmarshall JSON to " + clazz.getName() + ": " + e.getMessage());
        }
    }
}
