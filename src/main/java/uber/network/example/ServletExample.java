package uber.network.example;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.eclipse.jetty.server.Server;

import uber.network.client.core.servlet.ServletProxyBuilder;
import uber.network.client.core.servlet.UberHttpServlet;
import uber.network.server.core.utils.ServletUtil;
import uber.network.server.core.webapp.WebAppConfigFile;
import uber.prime.types.XmlContent;
import uber.prime.utils.jaxb.JAXBUtil;

/**
 * Example of the library: starts a web application on a free local port through {@link ServletUtil}, calls its servlet
 * through a {@link ServletProxyBuilder} proxy, prints the answer and stops the server. Run it from the project root with
 * {@code mvn -q compile exec:java -Dexec.mainClass=uber.network.example.ServletExample -Dexec.args=Ann}.
 */
public final class ServletExample {

    /**
     * The servlet's API as its callers see it.
     */
    @Path("/greeting")
    public interface GreetingServlet extends UberHttpServlet {

        /**
         * @param name
         *            who to greet.
         * @return the greeting.
         */
        @GET
        @Path("/{name}")
        @Produces("text/plain")
        String greet(@PathParam("name") String name);
    }

    /**
     * The servlet that serves {@link GreetingServlet}.
     */
    public static class GreetingHttpServlet extends HttpServlet {
        /**
         * HttpServlet is Serializable; a fixed version keeps the serialized form stable across
         * builds.
         */
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
            // Matches the text/plain that GreetingServlet declares in @Produces.
            response.setContentType("text/plain");
            // The path info is the part after the /greeting mapping, e.g. "/Ann" for
            // /example/greeting/Ann; substring(1) drops the slash, giving "Hello Ann".
            response.getWriter().print("Hello " + request.getPathInfo().substring(1));
        }
    }

    /**
     * The web.xml of the example web application.
     */
    private static final String WEB_XML = "<web-app id=\"example\" version=\"3.1\"><display-name>example</display-name>"
                    + "<servlet><servlet-name>greeting</servlet-name><display-name>greeting</display-name><servlet-class>"
                    + GreetingHttpServlet.class.getName() + "</servlet-class><load-on-startup>1</load-on-startup></servlet>"
                    + "<servlet-mapping><servlet-name>greeting</servlet-name><url-pattern>/greeting/*</url-pattern></servlet-mapping>"
                    + "<welcome-file-list/></web-app>";

    private ServletExample() {
    }

    /**
     * @param args
     *            the name to greet; "world" when none is given.
     * @throws Exception
     *             if the server cannot start or the call fails.
     */
    public static void main(final String[] args) throws Exception {
        // The example serves no static files, so its resource base is an empty (here missing) directory.
        final Server server = ServletUtil.createServer(new URL("http://localhost:0/example"),
                        JAXBUtil.unmarshall(WebAppConfigFile.class, new XmlContent(WEB_XML)), "target/example-www", null, null);
        try {
            // server.getURI() gives the address actually bound, so the port picked for port 0
            // reaches the proxy.
            final GreetingServlet greeting = ServletProxyBuilder.<GreetingServlet>builder().interfaceClass(GreetingServlet.class)
                            .url(server.getURI().toString()).build();
            System.out.println(greeting.greet(args.length > 0 ? args[0] : "world"));
        }
        finally {
            // Stopping in finally frees the port and unregisters the URL even when the call
            // throws; main's exception still propagates.
            server.stop();
        }
    }
}
