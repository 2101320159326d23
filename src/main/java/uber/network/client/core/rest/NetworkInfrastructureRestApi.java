/*
 * JAX-RS contract for a server's infrastructure endpoints: three XML configuration dumps, an HTML
 * help page, a ping that returns PingInfoAO, and a HEAD status check with no body.
 */
package uber.network.client.core.rest;

import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import uber.network.client.core.servlet.PingInfoAO;

@Deprecated
public interface NetworkInfrastructureRestApi {

    @GET
    @Path("/jvm/environment/get")
    @Produces("application/xml")
    public String getEnvironment();

    @GET
    @Path("/log4j/configuration/get")
    @Produces("application/xml")
    public String getLog4jConfiguration();

    @GET
    @Path("/parakeet/config/get")
    @Produces("application/xml")
    public String getParakeetPlatformConfiguration();

    @GET
    @Path("/help")
    @Produces("text/html")
    public String help();

    @GET
    @Path("/ping")
    public PingInfoAO ping();

    @HEAD
    @Path("/status")
    @Produces("text/plain")
    public void status();

}
