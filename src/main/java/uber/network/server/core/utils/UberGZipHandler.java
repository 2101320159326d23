/*
 * Wraps Jetty's gzip handler so that each handled request, each deflater choice and each mime type
 * decision are written to a debug logger, while the compression itself stays in GzipHandler. All
 * configuration getters and setters forward unchanged to the superclass, so inclusion and
 * exclusion rules, compression level, minimum size and dispatcher types behave exactly as
 * GzipHandler defines them. Each instance carries a fixed serial number from a shared counter,
 * which toString uses, and a title that appears only in the deflater log line.
 */
package uber.network.server.core.utils;

import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;

import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;

/**
 * {@link GzipHandler} that logs the deflater selection, the mime type checks and the
 * handled requests with their response headers.
 */
class UberGZipHandler extends GzipHandler
{
    /**
     * Shared by all instances; incrementAndGet starting from 0 gives the first handler serial 1
     * and the second serial 2, and handlers constructed concurrently still get distinct numbers.
     */
    private static final AtomicInteger NEXT_SERIAL_NUMBER = new AtomicInteger( 0 );


    private final ModernLogger logger;
    /**
     * Assigned by the field initializer before either constructor body runs, so it is also set on
     * the path through the no-arg constructor.
     */
    private final int serialNumber = NEXT_SERIAL_NUMBER.incrementAndGet();
    /**
     * Shown only in the getDeflater log line; toString reports the serial number instead, so two
     * handlers with the same title can still be told apart there.
     */
    private final String title;


    /**
     * Chains to the titled constructor with a default title, so the logger is also set up on this
     * path.
     */
    UberGZipHandler()
    {
        this( "UberGzipHandler" );
    }

    UberGZipHandler( final String title )
    {
        this.title = title;

        // Looked up per instance, but every instance passes the same class and name, so only the
        // title and serial number in the messages tell instances apart.
        logger = LoggerFacade.getInstanceByClassName( UberGZipHandler.class, "uber-gzip-handler" );
    }


    /**
     * This override and every other one here except getDeflater, handle, isMimeTypeGzipable and
     * toString only forwards to GzipHandler.
     */
    @Override
    public void addExcludedAgentPatterns(final String... patterns)
    {
        super.addExcludedAgentPatterns( patterns );
    }

    @Override
    public void addExcludedMethods(final String... methods)
    {
        super.addExcludedMethods( methods );
    }

    @Override
    public void addExcludedMimeTypes(final String... types)
    {
        super.addExcludedMimeTypes( types );
    }

    @Override
    public void addExcludedPaths(final String... pathspecs)
    {
        super.addExcludedPaths( pathspecs );
    }

    @Override
    public void addIncludedAgentPatterns(final String... patterns)
    {
        super.addIncludedAgentPatterns( patterns );
    }

    @Override
    public void addIncludedMethods(final String... methods)
    {
        super.addIncludedMethods( methods );
    }

    @Override
    public void addIncludedMimeTypes(final String... types)
    {
        super.addIncludedMimeTypes( types );
    }

    @Override
    public void addIncludedPaths(final String... pathspecs)
    {
        super.addIncludedPaths( pathspecs );
    }

    @Override
    public int getCompressionLevel()
    {
        return super.getCompressionLevel();
    }

    /**
     * Logs the request and length before delegating, so they appear even if super.getDeflater
     * throws; the deflater is returned exactly as the superclass produced it.
     */
    @Override
    public Deflater getDeflater(final Request request, final long contentLength)
    {
        logger.debugf( "GET DEFLATER" );
        logger.debugf( "    Request       : %s", request );
        logger.debugf( "    Content Length: %d", contentLength );

        final Deflater deflater = super.getDeflater( request, contentLength );

        // With the default title and a length of 2048, this prints '[UberGzipHandler] Deflate
        // [2048 bytes] into ' followed by the deflater.
        logger.debugf(
            "    [%s] Deflate [%d bytes] into %s",
            title,
            contentLength,
            deflater );

        return deflater;
    }

    @Override
    public EnumSet<DispatcherType> getDispatcherTypes()
    {
        return super.getDispatcherTypes();
    }

    @Override
    public String[] getExcludedAgentPatterns()
    {
        return super.getExcludedAgentPatterns();
    }

    @Override
    public String getExcludedMethodList()
    {
        return super.getExcludedMethodList();
    }

    @Override
    public String[] getExcludedMethods()
    {
        return super.getExcludedMethods();
    }

    @Override
    public String[] getExcludedMimeTypes()
    {
        return super.getExcludedMimeTypes();
    }

    @Override
    public String[] getExcludedPaths()
    {
        return super.getExcludedPaths();
    }

    @Override
    public String[] getIncludedAgentPatterns()
    {
        return super.getIncludedAgentPatterns();
    }

    @Override
    public String getIncludedMethodList()
    {
        return super.getIncludedMethodList();
    }

    @Override
    public String[] getIncludedMethods()
    {
        return super.getIncludedMethods();
    }

    @Override
    public String[] getIncludedMimeTypes()
    {
        return super.getIncludedMimeTypes();
    }

    @Override
    public String[] getIncludedPaths()
    {
        return super.getIncludedPaths();
    }

    @Override
    public int getInflateBufferSize()
    {
        return super.getInflateBufferSize();
    }

    @Override
    public String[] getMethods()
    {
        return super.getMethods();
    }

    @Override
    public int getMinGzipSize()
    {
        return super.getMinGzipSize();
    }

    /**
     * Only the target and base request are logged before delegation; the request, the response and
     * the headers are logged after super.handle returns, so they reflect what the downstream chain
     * set, and none of that runs if the chain throws.
     */
    @Override
    public void handle(final String target, final Request baseRequest, final HttpServletRequest request, final HttpServletResponse response)
    throws IOException, ServletException
    {
        logger.debugf( "Handle" );
        logger.debugf( "    Target      : %s", target );
        logger.debugf( "    Base Request: %s", baseRequest );

        super.handle( target, baseRequest, request, response );

        logger.debugf( "    request    : %s", request );
        logger.debugf( "    response   : %s", response );

        logger.debugf( "        Headers" );
        // For a header with several values, getHeader yields the first one, so the log shows only
        // that value.
        response.getHeaderNames().forEach(
            headerName -> logger.debugf(
                "            %s = %s",
                headerName,
                response.getHeader( headerName )));
    }

    /**
     * The boolean comes entirely from GzipHandler's included and excluded mime type lists; this
     * override adds logging and returns that boolean unchanged.
     */
    @Override
    public boolean isMimeTypeGzipable(final String mimetype)
    {
        logger.debugf( "isMimeTypeGzipable" );
        logger.debugf( "    Mime Type: %s", mimetype );

        final boolean result = super.isMimeTypeGzipable( mimetype );

        logger.debugf( "    Result   : %s", result );

        // Repeats the decision as a one-line summary; for text/html accepted by GzipHandler it
        // reads 'Is text/html gzipable: true'.
        logger.debugf(
            "Is %s gzipable: %s",
            mimetype,
            result );

        return result;
    }

    @Override
    public boolean isSyncFlush()
    {
        return super.isSyncFlush();
    }

    @Override
    public void recycle(final Deflater deflater)
    {
        super.recycle( deflater );
    }

    @Override
    public void setCompressionLevel(final int compressionLevel)
    {
        super.setCompressionLevel( compressionLevel );
    }

    @Override
    public void setDispatcherTypes(final DispatcherType... dispatchers)
    {
        super.setDispatcherTypes( dispatchers );
    }

    @Override
    public void setDispatcherTypes(final EnumSet<DispatcherType> dispatchers)
    {
        super.setDispatcherTypes( dispatchers );
    }

    @Override
    public void setExcludedAgentPatterns(final String... patterns)
    {
        super.setExcludedAgentPatterns( patterns );
    }

    @Override
    public void setExcludedMethodList(final String csvMethods)
    {
        super.setExcludedMethodList( csvMethods );
    }

    @Override
    public void setExcludedMethods(final String... methods)
    {
        super.setExcludedMethods( methods );
    }

    @Override
    public void setExcludedMimeTypes(final String... types)
    {
        super.setExcludedMimeTypes( types );
    }

    @Override
    public void setExcludedPaths(final String... pathspecs)
    {
        super.setExcludedPaths( pathspecs );
    }

    @Override
    public void setIncludedAgentPatterns(final String... patterns)
    {
        super.setIncludedAgentPatterns( patterns );
    }

    @Override
    public void setIncludedMethodList(final String csvMethods)
    {
        super.setIncludedMethodList( csvMethods );
    }

    @Override
    public void setIncludedMethods(final String... methods)
    {
        super.setIncludedMethods( methods );
    }

    @Override
    public void setIncludedMimeTypes(final String... types)
    {
        super.setIncludedMimeTypes( types );
    }

    @Override
    public void setIncludedPaths(final String... pathspecs)
    {
        super.setIncludedPaths( pathspecs );
    }

    @Override
    public void setInflateBufferSize(final int size)
    {
        super.setInflateBufferSize( size );
    }

    @Override
    public void setMinGzipSize(final int minGzipSize)
    {
        super.setMinGzipSize( minGzipSize );
    }

    @Override
    public void setSyncFlush(final boolean syncFlush)
    {
        super.setSyncFlush( syncFlush );
    }

    /**
     * Identifies the handler by serial number only, for example 'UberGzipHandler( #3 )' for the
     * third instance created.
     */
    @Override
    public String toString()
    {
        return "UberGzipHandler( #" + serialNumber + " )";
    }


    /**
     * Lifecycle start is left to GzipHandler; this class has nothing to prepare, since the logger,
     * serial number and title are all fixed at construction.
     */
    @Override
    protected void doStart()
    throws Exception
    {
        super.doStart();
    }

    @Override
    protected HttpField getVaryField()
    {
        return super.getVaryField();
    }

    @Override
    protected boolean isAgentGzipable(final String ua)
    {
        return super.isAgentGzipable( ua );
    }

    @Override
    protected boolean isPathGzipable(final String requestURI)
    {
        return super.isPathGzipable( requestURI );
    }
}

// EOF
