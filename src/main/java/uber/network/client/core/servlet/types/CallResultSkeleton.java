package uber.network.client.core.servlet.types;

import com.fasterxml.jackson.annotation.JsonProperty;

import uber.prime.utils.TextUtil;
import uber.prime.utils.jaxb.JaxbElementAttributeAnnotation;
import uber.prime.utils.jaxb.JaxbElementStringAnnotation;

/**
 * Skeleton class for call results.
 *
 */

public abstract class CallResultSkeleton
 {

    /** True if an error occurred */
    @JaxbElementAttributeAnnotation ( name = "error", required = false, defaultValue = "false" )
    @JsonProperty
    private final boolean error;

    /** Optional error message */
    @JaxbElementStringAnnotation ( name = "error-message", required = false, defaultValue = "" )
    @JsonProperty
    private final String errorMessage;

    /**
     * Construct a new instance
     * with an error value of {@code false}
     */

    protected CallResultSkeleton ()
     {

        /* Initialize without an error */
        this ( false, "" );
     }

    /**
     * Construct a new instance
     *
     * @param error The error indicator
     * @param newErrorMessage The optional error message
     * @param args Optional arguments
     */

    protected CallResultSkeleton ( final boolean error, final String newErrorMessage, final Object ... args )
     {

        /* Record arguments */
        this.error = error;
        // The message is formatted once, when the object is built, and stored as text; the
        // arguments themselves are not kept.
        this.errorMessage = TextUtil.format ( newErrorMessage, args );
     }

    /**
     * Return the error message
     *
     * @return The error message
     */

    public String getErrorMessage ()
     {
        // Holds the formatted message and is never recomputed, so it does not change after
        // construction.
        return this.errorMessage;
     }

    /**
     * Return the error flag
     *
     * @return {@code true} if the result was in error
     */

    public boolean isError ()
     {
        // The error flag is final, so shared constants such as VOID, ZERO and TRUE can be handed
        // out as immutable instances.
        return this.error;
     }

    /**
     * Return a text representation of the base class
     *
     * @return A text representation of the base class
     */

    @Override
    public String toString ()
     {

        /* Return a text representation */
        return getClass ().getSimpleName () +
               "( error=" + this.error +
               ", errorMessage=" + this.errorMessage + " )";
     }
 }
