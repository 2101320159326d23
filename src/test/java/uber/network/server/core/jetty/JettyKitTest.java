/*
 * Checks three parts of the Jetty layer: Jetty's log output going through RadBlueJettyLogger, the
 * JMX counters kept by UberServerSocketFactory, and the sort order of UberJettyServer. The counter
 * test reads the current values first and compares differences, because the MBean is platform-wide
 * and other code in the same JVM may have created sockets.
 */
package uber.network.server.core.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.log.Log;
import org.junit.jupiter.api.Test;

import uber.network.client.core.utils.GreetingApi;

/**
 * The Jetty log bridge and the counted server sockets.
 */
class JettyKitTest {

    @Test
    void jettyLogGoesThroughTheProjectLogger() throws Exception {
        final List<String> lines = GreetingApi.Logs.capture("org.eclipse.jetty");
        // INFO is needed for the "Started @" line that Jetty logs on start.
        Configurator.setLevel("org.eclipse.jetty", Level.INFO);
        final Server server = JettyUtil.createServer(0);
        server.start();
        // Starting and stopping a server is enough to make Jetty log through its current logger.
        server.stop();

        assertTrue(Log.getLog() instanceof RadBlueJettyLogger);
        assertTrue(lines.stream().anyMatch(line -> line.contains("Started @")), lines::toString);
    }

    @Test
    void serverSocketsAreCountedOverJmx() throws Exception {
        final MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
        final UberServerSocketFactory factory = new UberServerSocketFactory();
        // Made and closed before the baseline is read, so its counts are already part of created,
        // active and closed below.
        factory.createServerSocket(0).close();
        final ObjectName name = new ObjectName("uber:Thing=Server Sockets,Type=Stats");
        final int created = (int) jmx.getAttribute(name, "Created");
        final int active = (int) jmx.getAttribute(name, "Active");
        final int closed = (int) jmx.getAttribute(name, "Closed");

        final ServerSocket socket = factory.createServerSocket(0);
        assertEquals(created + 1, jmx.getAttribute(name, "Created"));
        assertEquals(active + 1, jmx.getAttribute(name, "Active"));
        socket.close();
        // Closing twice must count once: Active returns to its baseline and Closed rises by
        // exactly one.
        socket.close();
        assertEquals(active, jmx.getAttribute(name, "Active"));
        assertEquals(closed + 1, jmx.getAttribute(name, "Closed"));
    }

    @Test
    void serversWithoutAConnectorSortFirst() {
        // Built with a port and a name this server has a connector, while the no-argument one has
        // none; sorting puts the bare one first.
        final UberJettyServer withConnector = new UberJettyServer(0, "sorted");
        final UberJettyServer bare = new UberJettyServer();
        final List<UberJettyServer> servers = new ArrayList<>(List.of(withConnector, bare));
        Collections.sort(servers);
        assertEquals(List.of(bare, withConnector), servers);
    }
}
