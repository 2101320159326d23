package uber.network.client.core.servlet.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import uber.prime.utils.ClassUtil;
import uber.prime.utils.jaxb.JaxbBitBucketObject;
import uber.prime.utils.jaxb.JaxbElement;
import uber.prime.utils.jaxb.JaxbElementAttributeAnnotation;

/**
 * Transfer object for call results which returns a boolean result
 * and a potential error.
 *
 */

@JaxbElement ( name = "call-result-boolean" )
@JaxbBitBucketObject
@JsonInclude ( JsonInclude.Include.NON_NULL )
@JsonIgnoreProperties ( ignoreUnknown = true )
@JsonTypeName
public class CallResultBooleanAO
    extends CallResultSkeleton
 {

    /** A result value of {@code false} */
    public static final CallResultBooleanAO FALSE = new CallResultBooleanAO ( false );

    /** A result value of {@code true} */
    public static final CallResultBooleanAO TRUE = new CallResultBooleanAO ( true );

    /** True if successful */
    @JaxbElementAttributeAnnotation ( name = "value", required = false, defaultValue = "true" )
    @JsonProperty
    private final boolean value; // NOPMD

    /**
     * Create a new transfer object with a value of {@code true}
     * and no error
     *
     */

    @ClassUtil.NewInstanceConstructor
    public CallResultBooleanAO ()
     {
        // The default value is true, matching the defaultValue of the value attribute, so an
        // omitted attribute and a reflectively created instance agree.
        this ( true );
     }

    /**
     * Create a new transfer object for the supplied value
     * and no error
     *
     * @param value The value to be returned
     */

    public CallResultBooleanAO ( final boolean value )
     {
        // An empty format string with no arguments leaves the object with no error and an empty
        // error message.
        this ( value, false, "" );
     }

    /**
     * Create a new transfer object for the supplied value
     * and error indicator
     *
     * @param value The value to be returned
     * @param error True if the result is an error
     * @param format The format string to be used for any error message
     * @param args The arguments to be included in the formatted text
     */

    public CallResultBooleanAO ( final boolean value, final boolean error, final String format, final Object ... args )
     {

        /* Initialize the parent */
        super ( error, format, args );

        /* Record the value */
        this.value = value;
     }

    /**
     * Return the value
     *
     * @return The value
     */

    public boolean getValue ()
     {
        // The value is independent of the error flag, so a result can be in error while reporting
        // either true or false.
        return this.value;
     }

    /**
     * Return a text representation of the class
     *
     * @return Our text representation
     */

    @Override
    public String toString ()
     {

        /* Return a text representation of the class */
        return getClass ().getSimpleName () + "( " +
               "error=" + isError () + ", " +
               "errorMessage=" + getErrorMessage () + ", " +
               "value=" + getValue () + " )";
     }
 }
