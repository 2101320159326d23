package uber.network.client.core.servlet.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import uber.prime.utils.jaxb.JaxbBitBucketObject;
import uber.prime.utils.jaxb.JaxbElement;
import uber.prime.utils.jaxb.JaxbElementAttributeAnnotation;

/**
 * Transfer object for call results which returns a long result
 * and a potential error.
 *
 */

@JaxbElement ( name = "long-result" )
@JaxbBitBucketObject
@JsonInclude ( JsonInclude.Include.NON_NULL )
@JsonIgnoreProperties ( ignoreUnknown = true )
@JsonTypeName
public class CallResultLongAO
    extends CallResultSkeleton
 {

    /** An long zero object */
    public static final CallResultLongAO ZERO = new CallResultLongAO ( 0L );

    /** An long maximum value object */
    public static final CallResultLongAO MAX = new CallResultLongAO ( Long.MAX_VALUE );

    /** An long minimum value object */
    public static final CallResultLongAO MIN = new CallResultLongAO ( Long.MIN_VALUE );

    /** The result value */
    @JaxbElementAttributeAnnotation ( name = "value", required = false, defaultValue = "0" )
    @JsonProperty
    private final long value;

    /**
     * Create a new transfer object
     *
     */

    public CallResultLongAO ()
     {

        /* Create a default object */
        this ( 0L );
     }

    /**
     * Create a new transfer object
     *
     * @param value The value to be used in the object
     */

    public CallResultLongAO ( final long value )
     {

        /* Create an object */
        this ( value, false, "" );
     }

    /**
     * Create a new transfer object
     *
     * @param newValue The value to be used in the object
     * @param newError True if the result is an error
     * @param format The format string to be used for any error message
     * @param args The arguments to be included in the formatted text
     */

    public CallResultLongAO ( final long newValue, final boolean newError, final String format, final Object ... args )
     {

        /* Initialize the parent */
        super ( newError, format, args );

        /* Record the value */
        this.value = newValue;
     }

    /**
     * Retrieve the value
     *
     * @return The value
     */

    public long getValue ()
     {
        // Unlike the other result types, this class lacks the new-instance constructor annotation,
        // and its element name follows a different pattern from the boolean and integer results.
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
