/*
 * Jetty constraint security handler that writes the path and base request to a debug logger, then
 * delegates every request unchanged to ConstraintSecurityHandler. Each instance is named by its
 * own serial number.
 */
package uber.network.server.core.utils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.Request;

import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;

class UberSecurityHandler extends ConstraintSecurityHandler
{
    private final static AtomicInteger NEXT_SERIAL_NUMBER = new AtomicInteger( 0 );


    private final ModernLogger logger = LoggerFacade.getInstanceByClassName( UberSecurityHandler.class, "security-handler" );
    /**
     * Drawn from a static counter starting at 0, so the first instance is #1 and toString prints
     * 'UberSecurityHandler( #1)'.
     */
    private final int serialNumber = NEXT_SERIAL_NUMBER.incrementAndGet();


    @Override
    public void handle(final String pathInContext, final Request baseRequest, final HttpServletRequest request, final HttpServletResponse response)
    throws IOException, ServletException
    {
        logger.debugf( "LocalSecurityHandler.doHandle" );
        logger.debugf( "    pathInContext: %s", pathInContext );
        logger.debugf( "    baseRequest  : %s", baseRequest );

        // Logging happens only before delegation, so authentication and constraint outcomes are
        // not logged here.
        super.handle( pathInContext, baseRequest, request, response );
    }

    @Override
    public String toString()
    {
        return "UberSecurityHandler( #" + serialNumber + ")";
    }
}

// EOF
