package uber.network.server.core.utils;

import uber.network.client.core.utils.JaxRsEndpoint;
import uber.prime.types.XmlContent;

/**
 * This class makes it easier to set up JAXB servers.
 */
public final class JaxbServerUtil {
    /**
     * Generates the contents of a schema from the given collection of
     * JAX-RS interfaces (e.g., {@code jaxRsInterfaces}).
     *
     * @param jaxRsInterfaces the JAX-RS interfaces we want to publish.
     * @return the XmlContent object from above.
     * @throws UberSchemaGeneratorException if something fails.
     */
    @SafeVarargs
    public static XmlContent generateSchema(final Class<? extends JaxRsEndpoint>... jaxRsInterfaces)
            throws UberSchemaGeneratorException {
        // A new generator is made on every call, so results are not cached between calls.
        return new UberSchemaGenerator(jaxRsInterfaces).execute();
    }

    /**
     * Do not instantiate this class.
     */
    private JaxbServerUtil() {
    }
}
