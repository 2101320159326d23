/*
 * Captures what the ping tool logs by hanging a temporary writer appender on its Log4j logger,
 * then runs passes against either a ping stub or a socket that closes every connection unanswered.
 * Assertions look for substrings of the captured log lines for a healthy host, a failing host and
 * a silent host.
 */
package uber.network.client.core.httpclient;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringWriter;
import java.net.ServerSocket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import stubs.PingStub;

class StorkPingToolTest {

    /** @return what StorkPingTool logs while the given passes run. */
    private static String logOf(final Executable passes) throws Throwable {
        // The layout "%m%n" keeps only the message and a newline, so contains() matches the plain
        // message text.
        final StringWriter log = new StringWriter();
        final Logger logger = (Logger) LogManager.getLogger(StorkPingTool.class);
        final WriterAppender appender = WriterAppender.newBuilder().setName("ping-test").setTarget(log)
                .setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
        // An appender has to be started before the logger will pass events to it.
        appender.start();
        logger.addAppender(appender);
        try {
            passes.execute();
        } finally {
            // Removing the appender in finally detaches it even when a pass throws, so the next
            // test does not also write into this test's log.
            logger.removeAppender(appender);
        }
        return log.toString();
    }

    @Test
    void passLogsModeAndHostThenStatusWhenDown() throws Throwable {
        final String log = logOf(() -> {
            try (PingStub stub = new PingStub("NORMAL", "dc1-test", 0);
                 StorkPingTool tool = new StorkPingTool("http://localhost:" + stub.getPort() + "/delivery/ping")) {
                // init() runs before the first doPass(); the first pass runs while the stub is up,
                // and the second after setDown(true) so its 500 is logged.
                tool.init();
                tool.doPass();
                stub.setDown(true);
                tool.doPass();
            }
        });
        assertTrue(log.contains("Ping: 200/200 - NORMAL on dc1-test"), log);
        assertTrue(log.contains("Ping: 500/500"), log);
    }

    @Test
    void hostClosingWithoutAnswerIsLoggedQuietly() throws Throwable {
        // The server socket is bound to a free port, and the thread below closes each accepted
        // connection at once, so the tool connects but never receives an answer.
        try (ServerSocket silent = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    while (true) {
                        // The loop ends when the try-with-resources closes the socket and accept()
                        // throws.
                        silent.accept().close();
                    }
                } catch (final IOException e) {
                    // closed at the end of the test
                }
            }).start();
            final String log = logOf(() -> {
                try (StorkPingTool tool = new StorkPingTool("http://localhost:" + silent.getLocalPort() + "/delivery/ping")) {
                    tool.init();
                    tool.doPass();
                }
            });
            assertTrue(log.contains("Ping: Host failed to respond"), log);
            // The request line is expected to be absent from the log in this case.
            assertFalse(log.contains("PING GET"), log);
        }
    }
}
