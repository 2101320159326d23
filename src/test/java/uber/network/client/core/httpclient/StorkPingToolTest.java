package uber.network.client.core.httpclient;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;

import stubs.PingStub;

class StorkPingToolTest {

    @Test
    void passLogsModeAndHostThenStatusWhenDown() throws Exception {
        final StringWriter log = new StringWriter();
        final Logger logger = (Logger) LogManager.getLogger(StorkPingTool.class);
        final WriterAppender appender = WriterAppender.newBuilder().setName("ping-test").setTarget(log)
                .setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
        appender.start();
        logger.addAppender(appender);
        try (PingStub stub = new PingStub("NORMAL", "dc1-test", 0);
             StorkPingTool tool = new StorkPingTool("http://localhost:" + stub.getPort() + "/delivery/ping")) {
            tool.init();
            tool.doPass();
            stub.setDown(true);
            tool.doPass();
        } finally {
            logger.removeAppender(appender);
        }
        assertTrue(log.toString().contains("Ping: 200/200 - NORMAL on dc1-test"), log.toString());
        assertTrue(log.toString().contains("Ping: 500/500"), log.toString());
    }
}
