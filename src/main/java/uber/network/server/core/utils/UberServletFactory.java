/*
 * Hook for configuring a Jetty Server, named by the servlet configuration annotation's factory
 * element.
 */
package uber.network.server.core.utils;

import org.eclipse.jetty.server.Server;

public interface UberServletFactory
{
    void configure( final Server server );
}

// EOF
