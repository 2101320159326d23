package uber.network.server.core.utils;

import java.util.Map;

import uber.network.client.core.httpclient.UberHttpClient;
import uber.prime.types.CharacterSet;
import uber.prime.types.MimeType;
import uber.prime.utils.CollectionUtil;

/**
 * Represents the common aspect of HTTP requests and responses.
 */
public abstract class UberHTTPMessage
{
    /**
     * Keys compare without case, so "content-type" and "Content-Type" are one entry, in line with
     * HTTP header names.
     */
    private final Map<String, String> headers;


    public UberHTTPMessage()
    {
        // Only one value is kept per name; setting a header again replaces the earlier value.
        headers = CollectionUtil.newTreeMap(
            "headers",
            String.class,
            String.CASE_INSENSITIVE_ORDER );
    }

    /**
     * Makes sure the HTTP message contains a 'Content-Type' header.
     *
     * @throws UberParseException
     *             if the HTTP message does not contain a 'Content-Type' header
     */
    public void ensureContentType()
    throws UberParseException
    {
        if ( getContentType() == null )
        {
            throw new UberParseException( "Missing HTTP Content-Type header" );
        }
    }

    /**
     * Makes sure the HTTP message contains a valid 'Content-Type' header.
     *
     * @param contentType
     *             the expected HTTP message content type
     *
     * @throws UberParseException
     *             if the HTTP message does not contain a valid 'Content-Type' header
     */
    public void ensureContentType(final MimeType contentType)
    throws UberParseException
    {
        if ( getContentType() == null )
        {
            throw new UberParseException( "Missing HTTP Content-Type header" );
        }

        // The header may carry a charset parameter; whether that still matches is for
        // MimeType.match to decide.
        if ( contentType.match( getContentType() ) == false )
        {
            throw new UberParseException( "The HTTP Content-Type header must be " + contentType );
        }
    }

    /**
     * Returns the {@link MimeType} indicated by the message's 'Content-Type' header or <b>null</b>
     * if it can't be found.
     *
     * @return  the {@link MimeType} indicated by the message's 'Content-Type' header or <b>null</b>
     *          if it can't be found
     */
    public MimeType getContentType()
    {
        // A header that is present but malformed is passed to MimeType.getInstance as it stands;
        // only a missing header gives null.
        final String value = getHeader( "Content-Type" );

        if ( value == null )
        {
            return null;
        }

        return MimeType.getInstance( value );
    }

    public String getContentTypeRaw()
    {
        return getHeader( "Content-Type" );
    }

    public String getHeader(final String key)
    {
        return headers.get( key );
    }

    public Map<String, String> getHeaders()
    {
        return headers;
    }

    @Deprecated
    public void setContentType(final MimeType contentType)
    {
        // Uses the HTTP client's default character set, so the header always gets a charset
        // parameter.
        setContentType( contentType, UberHttpClient.DEFAULT_CHARACTER_SET );
    }

    public void setContentType(final MimeType contentType, final CharacterSet charSet)
    {
        // A null charSet writes the bare mime type; a null contentType removes the header even if
        // charSet is given.
        if ( contentType != null && charSet != null )
        {
            setHeader( "Content-Type", contentType.toString() + "; " + charSet.toCharSetDeclaration() );
        }
        else
        {
            setHeader( "Content-Type", contentType != null ? contentType.toString() : null );
        }
    }

    public void setHeader(final String name, final String value)
    {
        // A null value removes the header rather than storing null, so getHeader returning null
        // always means absent.
        if ( value != null )
        {
            headers.put( name, value );
        }
        else
        {
            headers.remove( name );
        }
    }
}

// EOF
