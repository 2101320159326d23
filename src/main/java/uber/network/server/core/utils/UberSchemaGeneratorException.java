/*
 * Exception for schema generation failures, constructible only within this package from a cause, a
 * message, or a cause plus a message with format arguments.
 */
package uber.network.server.core.utils;

import uber.prime.exceptions.UberException;

/**
 * Indicates a schema generation failure.
 */
public final class UberSchemaGeneratorException extends UberException
{
    private static final long serialVersionUID = 1L;


    UberSchemaGeneratorException( final Exception e )
    {
        super( e );
    }

    UberSchemaGeneratorException( final String msg )
    {
        super( msg );
    }

    UberSchemaGeneratorException( final Throwable t, final String msg, final Object... args )
    {
        super( t, msg, args );
    }
}

// EOF
