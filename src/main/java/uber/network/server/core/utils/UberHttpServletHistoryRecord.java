/*
 * Captures one servlet request and response exchange as a record. The constructor copies the
 * method, the URI, the user agent and a creation time from the request, and update later fills in
 * the status, content type and length from the response. Serial numbers come from a shared atomic
 * counter, so they start at 1 and stay distinct across threads.
 */
package uber.network.server.core.utils;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import uber.prime.types.MimeType;
import uber.prime.utils.DateUtil;
import uber.prime.utils.MathUtil;

public class UberHttpServletHistoryRecord
{
    private static final AtomicLong NEXT_SERIAL_NUMBER = new AtomicLong( 0 );


    /**
     * Stays 0 unless update finds a parsable length header.
     */
    private long contentLength = 0;
    /**
     * Starts as UNKNOWN, but update replaces it with null when the response has no content type.
     */
    private MimeType contentType = MimeType.UNKNOWN;
    private final Calendar createdAt;
    private final String method;
    private final String requestUI;
    private final long serialNumber;
    private int statusCode;
    private final String userAgent;


    public UberHttpServletHistoryRecord( final HttpServletRequest request )
    {
        createdAt = DateUtil.newInstance();
        method = request.getMethod();
        requestUI = request.getRequestURI();
        serialNumber = NEXT_SERIAL_NUMBER.incrementAndGet();
        // -1 marks a record that update has not yet filled from a response.
        statusCode = -1;
        // A missing header is stored as the literal 'undefined', so getUserAgent never returns
        // null.
        userAgent = request.getHeader( "User-Agent" ) == null ? "undefined" : request.getHeader( "User-Agent" );
    }


    public long getContentLength()
    {
        return contentLength;
    }

    public MimeType getContentType()
    {
        return contentType;
    }

    public Calendar getCreatedAt()
    {
        return createdAt;
    }

    public String getMethod()
    {
        return method;
    }

    /**
     * @return the requestUI
     */
    public String getRequestUI()
    {
        return requestUI;
    }

    /**
     * @return the serial number
     */
    public long getSerialNumber()
    {
        return serialNumber;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    public void update(final HttpServletResponse response)
    {
        contentType = response.getContentType() == null
            ? null
            : MimeType.getInstance( response.getContentType() );

        statusCode = response.getStatus();

        // Content-Length takes precedence; X-Estimated-Content-Length is read only when it is
        // absent, and if neither is present the earlier length is kept.
        String value = response.getHeader( "Content-Length" );

        if ( value == null )
        {
            value = response.getHeader( "X-Estimated-Content-Length" );

            if ( value == null )
            {
                return;
            }
        }

        // A non-numeric value such as 'abc' is skipped, which leaves contentLength unchanged
        // instead of letting parseLong throw.
        if ( MathUtil.isValidLong( value ) )
        {
            contentLength = Long.parseLong( value );
        }
    }
}

// EOF
