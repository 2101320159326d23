package uber.network.client.core.servlet.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;

import uber.prime.utils.ClassUtil;
import uber.prime.utils.jaxb.JaxbBitBucketObject;
import uber.prime.utils.jaxb.JaxbElement;

/**
 * Transfer object for call results which return no result
 * and a potential error.
 *
 */

@JaxbElement ( name = "void-result" )
@JaxbBitBucketObject
@JsonInclude ( JsonInclude.Include.NON_NULL )
@JsonIgnoreProperties ( ignoreUnknown = true )
@JsonTypeName
public class CallResultVoidAO
    extends CallResultSkeleton
 {

    /** A constant which contains a default instance with an error of {@code false} */
    public static final CallResultVoidAO VOID = new CallResultVoidAO ();

    /**
     * Create a new transfer object which contains no error
     *
     */

    @ClassUtil.NewInstanceConstructor
    public CallResultVoidAO ()
     {

        /* Initialize the parent */
        super ();
     }

    /**
     * Create a new transfer object
     *
     * @param error True if the result is an error
     * @param format The format string to be used for any error message
     * @param args The arguments to be included in the formatted text
     */

    public CallResultVoidAO ( final boolean error, final String format, final Object ... args )
     {

        /* Initialize the parent */
        super ( error, format, args );
     }
 }
