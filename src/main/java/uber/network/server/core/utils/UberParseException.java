package uber.network.server.core.utils;

import uber.prime.exceptions.UberException;

/**
 * Indicates a failure related to HTTP message parsing.
 */
public class UberParseException extends UberException
{
    /**
     * Package-private, so only this package can raise it.
     */
    UberParseException( final String message )
    {
        super( message );
    }
}

// EOF
