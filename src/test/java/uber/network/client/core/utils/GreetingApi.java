package uber.network.client.core.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jws.WebService;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.cxf.rs.security.cors.CrossOriginResourceSharing;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;

import uber.prime.utils.jaxb.JaxbStringRestriction;

/**
 * Test fixture: a JAX-RS endpoint shared by the CXF tests, its XML type, an implementation and a log capture.
 */
@WebService(targetNamespace = GreetingApi.NS)
@Path("/api")
@Produces("application/xml")
@Consumes("application/xml")
@CrossOriginResourceSharing(allowAllOrigins = true)
public interface GreetingApi extends JaxRsEndpoint {

    /** The target namespace of the XML types. */
    String NS = "urn:test:greeting";

    /** @return a greeting for the caller; the server remembers the caller's Authorization header. */
    @GET
    @Path("/greeting")
    Greeting greet();

    /** @return the given text twice: valid in, invalid out once the text is longer than 10 characters. */
    @POST
    @Path("/echo")
    Greeting echo(Greeting greeting);

    /** @return no greeting, so that the reply is a 204 with no body. */
    @GET
    @Path("/nobody")
    Greeting nobody();

    /** @return a greeting after half a second. */
    @GET
    @Path("/slow")
    Greeting slow();

    /** The XML body: one text of 1 to 20 characters. */
    @XmlRootElement(name = "Greeting", namespace = NS)
    @XmlType(name = "Greeting", namespace = NS, propOrder = {"text"})
    @XmlAccessorType(XmlAccessType.FIELD)
    class Greeting {
        // The text is required and must be 1 to 20 characters long. An echo of more than 10
        // characters doubles to over 20, so the reply breaks the rule.
        @XmlElement(namespace = NS, required = true)
        @JaxbStringRestriction(minLength = 1, maxLength = 20)
        public String text;

        // JAXB needs this no-argument constructor to read the XML.
        public Greeting() {
        }

        public Greeting(final String text) {
            this.text = text;
        }
    }

    /** The server side. */
    class Impl implements GreetingApi {
        /**
         * JAX-RS injects the headers of the current request into this field.
         */
        @Context
        private HttpHeaders headers;

        /** The Authorization header of the last greet() call. */
        public volatile String lastAuthorization;

        @Override
        public Greeting greet() {
            // The field is volatile because it is written on a server thread and read by the test
            // thread.
            lastAuthorization = headers.getHeaderString(HttpHeaders.AUTHORIZATION);
            return new Greeting("hello");
        }

        @Override
        public Greeting echo(final Greeting greeting) {
            return new Greeting(greeting.text + greeting.text);
        }

        @Override
        public Greeting nobody() {
            return null;
        }

        @Override
        public Greeting slow() {
            try {
                Thread.sleep(500);
            } catch (final InterruptedException e) {
                // The interrupt flag is restored, and a reply is still sent.
                Thread.currentThread().interrupt();
            }
            return new Greeting("late");
        }
    }

    /** Log capture for the tests. */
    final class Logs {
        private Logs() {
        }

        /**
         * @param loggerName the log4j logger to listen to, set to DEBUG.
         * @return the lines that logger writes from now on.
         */
        public static List<String> capture(final String loggerName) {
            // Lines may be added from server and client threads while the test reads them.
            final List<String> lines = new CopyOnWriteArrayList<>();
            // The appender has no filter and no layout; only the message text is kept.
            final AbstractAppender appender = new AbstractAppender(loggerName + "-capture", null, null, true, Property.EMPTY_ARRAY) {
                @Override
                public void append(final LogEvent event) {
                    lines.add(event.getMessage().getFormattedMessage());
                }
            };
            // The appender must be started, or log4j will not pass events to it.
            appender.start();
            ((Logger) LogManager.getLogger(loggerName)).addAppender(appender);
            // DEBUG makes sure the interceptors' debug lines reach the appender. Each call adds
            // another appender, and none is ever removed.
            Configurator.setLevel(loggerName, Level.DEBUG);
            return lines;
        }
    }
}
