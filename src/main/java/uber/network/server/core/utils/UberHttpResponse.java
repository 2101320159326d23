package uber.network.server.core.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

import uber.prime.types.CharacterSet;
import uber.prime.types.JsonContent;
import uber.prime.types.UberStringBuilder;
import uber.prime.types.XmlContent;

/**
 * Represents the parsed data from an HTTP(S) response.
 */
public class UberHttpResponse extends UberHTTPMessage
{
    private byte[] binaryContent;
    private CharacterSet charSet;
    private final int statusCode;
    private String statusMessage;
    private String stringContent;


    /**
     * The status code is fixed once built. The charset starts as UTF8 and is not taken from the
     * Content-Type header.
     */
    public UberHttpResponse( final int statusCode )
    {
        this.statusCode = statusCode;
        charSet = CharacterSet.UTF8;
    }


    /**
     * With no arguments the loop never matches, so it always throws.
     */
    public void ensureStatusCode( final int... expectedStatusCode )
    throws ServletUtil.ServletUtilException
    {
        for ( final int code : expectedStatusCode )
        {
            if ( statusCode == code )
            {
                return;
            }
        }

        // This throws ServletUtilException, while the other checks here throw UberParseException.
        throw new ServletUtil.ServletUtilException(
            "Unexpected HTTP status code "
                + statusCode + ", must be " + Arrays.toString( expectedStatusCode ));
    }

    public void ensureStatusCodeNotOK()
    throws UberParseException
    {
        // Only 200 is rejected; other 2xx codes pass.
        if ( statusCode == HttpServletResponse.SC_OK )
        {
            throw new UberParseException( "Unexpected HTTP status code, must not be 200 (OK)" );
        }
    }

    /**
     * Returns the response's 'Cache-Control' header.
     *
     * @return  the response's 'Cache-Control' header {@link String} value or {@code null}
     *          if it does not have one
     */
    public String getCacheControl()
    {
        return getHeader( "Cache-Control" );
    }

    public CharacterSet getCharSet()
    {
        return charSet;
    }

    public byte[] getBinaryContent()
    {
        return binaryContent;
    }

    public URI getLocation()
    {
        final String value = getHeader( "Location" );

        if ( value == null )
        {
            return null;
        }

        // A malformed Location gives null, just as a missing one does.
        try
        {
            return new URI( value );
        }

        catch ( final URISyntaxException e )
        {
            return null;
        }
    }

    public String getPragma()
    {
        return getHeader( "Pragma" );
    }

    /**
     * Returns the HTTP status code for the HTTP response.
     *
     * @return  the HTTP status code
     */
    public int getStatusCode()
    {
        return statusCode;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public String getStringContent()
    {
        return stringContent;
    }

    /**
     * Returns the response's 'WWW-Authenticate' header.
     *
     * @return  the response's 'WWW-Authenticate' header
     */
    public String getWWWAuthenticate()
    {
        return getHeader( "WWW-Authenticate" );
    }

    /**
     * Indicates whether or not the response's status code indicates success.
     *
     * @return  <b>true</b> if the response's status code indicates success, <b>false</b> otherwise
     */
    public boolean indicatesSuccess()
    {
        // Covers 200 to 299, for example 204 is success and 304 is not.
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * Sets the response's 'Cache-Control' header.
     *
     * @param   cacheControl
     *          the 'Cache-Control' header {@link String} value
     */
    public void setCacheControl(final String cacheControl)
    {
        setHeader( "Cache-Control", cacheControl );
    }

    public void setCharSet(final CharacterSet charSet)
    {
        this.charSet = charSet;
    }

    /**
     * Binary and string content are separate fields; setting one leaves the other as it was.
     */
    public void setContent( final byte[] binaryContent )
    {
        this.binaryContent = binaryContent;
    }

    /**
     * The JSON and XML forms store their getContent() result through the string overload.
     */
    public void setContent( final JsonContent content )
    {
        setContent( content.getContent() );
    }

    public void setContent( final String content )
    {
        stringContent = content;
    }

    public void setContent( final UberStringBuilder content )
    {
        setContent( content.toString() );
    }

    public void setContent( final XmlContent content )
    {
        setContent( content.getContent() );
    }

    public void setLocation(final URI location)
    {
        setHeader( "Location", location != null ? location.toString() : null );
    }

    public void setPragma(final String pragma)
    {
        setHeader( "Pragma", pragma );
    }

    public void setStatusMessage(final String message)
    {
        statusMessage = message;
    }

    public void setWWWAuthenticate(final String wwwAuthenticate)
    {
        setHeader( "WWW-Authenticate", wwwAuthenticate );
    }
}

// EOF
