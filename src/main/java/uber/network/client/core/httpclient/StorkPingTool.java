package uber.network.client.core.httpclient;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.w3c.dom.Document;

import uber.core.types.UberTool;
import uber.prime.logger.LoggerProvider;
import uber.prime.types.UberDuration;
import uber.prime.utils.ExceptionUtil;
import uber.prime.utils.ValidateUtils;
import uber.prime.utils.W3CUtils;

/**
 * This tool will ping a stork delivery server once per second and prints out
 * the response for each request.
 *
 *
 */
public class StorkPingTool extends LoggerProvider implements UberTool, Closeable {

    /**
     * @param args The ping URL first; without one the coded delivery host is pinged.
     */
    public static void main(final String[] args) throws Exception {
        try(final StorkPingTool tool = new StorkPingTool(args.length > 0 ? args[0] : "https://dc1-dev.delivery-host.example/delivery/ping")) {
            tool.init();
            tool.execute();
        }
    }

    private UberHttpClient client;

    private final String url;

    public StorkPingTool(final String url) {
        super(StorkPingTool.class, "stork-ping-tool");
        this.url = url;
    }

    @Override
    public void close() throws IOException {
        this.client.close();
    }

    /**
     *  Invoke the Ping against the HTTP Client.
     */
    public void doPass() {

        // Fails fast when init() has not run, since both requests below dereference the client.
        ValidateUtils.notNull(this.client, "You forgot to call the init method.");
        // Holds the HEAD status for the GET log line; it stays 0 when the HEAD request throws.
        final AtomicInteger headPingStatus = new AtomicInteger(0);

        try (UberHttpClient.UberHttpHead head = this.client.newHead(this.url)
             .queryField("override", true)
             .build()) {
            head.head(response -> {
                headPingStatus.set(response.getStatusCode());
            });
        } catch (final Exception ex) {
            // A HEAD failure is only logged so the GET below is still attempted in the same pass.
            errorf("PING HEAD - %s", ex.getMessage());
        }

        try (UberHttpClient.UberHttpGet get = this.client.newGet(this.url).queryField("override", true).build()) {
            get.get(response -> {
                if (response.getStatusCode() == HttpStatus.SC_OK) {
                    final Document document = W3CUtils.parse(response.getContentAsXml());

                    // Two root element shapes are accepted, each with its own attribute names; any
                    // other root on a 200 logs nothing.
                    if ("ping".equals(document.getDocumentElement().getLocalName())) {
                        final String serviceMode = W3CUtils.getAttribute(document.getDocumentElement(), "service-mode", "UNDEFINED");
                        final String host = W3CUtils.getAttribute(document.getDocumentElement(), "host", "");
                        infof("Ping: %s/%d - %s on %s", headPingStatus, response.getStatusCode(), serviceMode, host);
                    } else if ("ping-response".equals(document.getDocumentElement().getLocalName())) {
                        final String serviceMode = W3CUtils.getAttribute(document.getDocumentElement(), "server-status", "UNDEFINED");
                        final String host = W3CUtils.getAttribute(document.getDocumentElement(), "hostname", "");
                        infof("Ping: %s/%d - %s on %s", headPingStatus, response.getStatusCode(), serviceMode, host);
                    }
                } else {
                    infof("Ping: %s/%d", headPingStatus, response.getStatusCode());
                }
            });
        } catch (final Exception ex) {
            // Only a NoHttpResponseException wrapped twice (by execute and by get) whose message
            // contains "failed to respond" is logged quietly at info level; every other failure is
            // logged as an error with its stack trace.
            if (ExceptionUtil.matcher().instanceOf(UberHttpClientException.class).instanceOf(UberHttpClientException.class).instanceOf(NoHttpResponseException.class).contains("failed to respond").matches(ex)) {
                infof("Ping: Host failed to respond");
            } else {
                errorf(ex, "PING GET - %s", ex.getMessage());
            }
        }
    }

    /**
     * Constantly fire pings at the stork server.
     *
     * @throws Exception
     *             Uncaught exceptions that should not occur.
     */
    public void execute() throws Exception {
        // Never returns on its own; each pass swallows its own request errors, so the loop only
        // ends on an exception from the sleep.
        for (;;) {
            doPass();
            UberDuration.C_1_SECOND.sleep();
        }
    }

    public void init() {
        // Must run before doPass() or close(); close() dereferences the client without a null
        // check.
        this.client = UberHttpClient.builder().userAgent(getClass()).pooling(true).build();
    }
}
