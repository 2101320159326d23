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
 * Transfer object for call results which returns an integer result
 * and a potential error.
 *
 */

@JaxbElement ( name = "call-result-integer" )
@JaxbBitBucketObject
@JsonInclude ( JsonInclude.Include.NON_NULL )
@JsonIgnoreProperties ( ignoreUnknown = true )
@JsonTypeName
public class CallResultIntegerAO
    extends CallResultSkeleton
 {

    /** An integer zero object */
    public static final CallResultIntegerAO ZERO = new CallResultIntegerAO ( 0 );

    /** An integer maximum value object */
    public static final CallResultIntegerAO MAX = new CallResultIntegerAO ( Integer.MAX_VALUE );

    /** An integer minimum value object */
    public static final CallResultIntegerAO MIN = new CallResultIntegerAO ( Integer.MIN_VALUE );

    /** The result value */
    @JaxbElementAttributeAnnotation ( name = "value", required = false, defaultValue = "0" )
    @JsonProperty
    private final int value; // NOPMD

    /**
     * Create a new transfer object
     *
     */

    @ClassUtil.NewInstanceConstructor
    public CallResultIntegerAO ()
     {

        /* Create a default object */
        this ( 0 );
     }

    /**
     * Create a new transfer object
     *
     * @param value The value to be used in the object
     */

    public CallResultIntegerAO ( final int value )
     {

        /* Create an object */
        this ( value, false, "" );
     }

    /**
     * Create a new transfer object
     *
     * @param value The value to be used in the object
     * @param error True if the result is an error
     * @param format The format string to be used for any error message
     * @param args The arguments to be included in the formatted text
     */

    public CallResultIntegerAO ( final int value, final boolean error, final String format, final Object ... args )
     {

        /* Initialize the parent */
        super ( error, format, args );

        /* Record the value */
        this.value = value;
     }

    /**
     * Retrieve the value
     *
     * @return The value
     */

    public int getValue ()
     {
        // Defaults to 0 both here and in the attribute default, so a missing value cannot be told
        // apart from a real zero.
        return this.value;
     }

    /**
     * Return a text representation of the object
     *
     * @return The text representation
     */

    @Override
    public String toString ()
     {

        /* Return a text representation of the object */
        return getClass ().getSimpleName () + "( " +
               "error=" + isError () + ", " +
               "errorMessage=" + getErrorMessage () + ", " +
               "value=" + getValue () + " )";
     }
 }
