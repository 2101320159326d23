/*
 * Extends Apache HttpCore's HttpRequestExecutor to log each stage of a request exchange at debug
 * level. Every call is then delegated unchanged to the superclass, so behaviour is the same
 * whether logging is on or off. In the library, execute sends through doSendRequest and reads
 * through doReceiveResponse, which consults canResponseHaveBody. The client calls preProcess
 * before execute and postProcess after it.
 */
package uber.network.client.core.servlet;

import java.io.IOException;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;

import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;

public class UberHttpRequestExecutor extends HttpRequestExecutor {

    /**
     * Each executor instance has its own logger, looked up by this class and a fixed component
     * name, so subclasses log under the same name.
     */
    private final ModernLogger logger = LoggerFacade.getInstanceByClassName(UberHttpRequestExecutor.class, "uber-http-request-executor");

    @Override
    public HttpResponse execute(final HttpRequest request, final HttpClientConnection conn, final HttpContext context)
        throws IOException, HttpException {
        // The isDebugEnabled guard skips all four formatting calls when debug is off. Each
        // argument is printed through its toString.
        if (logger.isDebugEnabled()) {
            logger.debugf("UberHttpRequestExecutor#execute");
            logger.debugf("    request: %s", request);
            logger.debugf("    conn   : %s", conn);
            logger.debugf("    context: %s", context);
        }
        return super.execute(request, conn, context);
    }

    @Override
    public void postProcess(final HttpResponse response, final HttpProcessor processor, final HttpContext context)
        throws HttpException,
        IOException {
        if (logger.isDebugEnabled()) {
            logger.debugf("UberHttpRequestExecutor#postProcess");
            logger.debugf("    response : %s", response);
            logger.debugf("    processor: %s", processor);
            logger.debugf("    context  : %s", context);
        }
        super.postProcess(response, processor, context);
    }

    @Override
    public void preProcess(final HttpRequest request, final HttpProcessor processor, final HttpContext context) // NOPMD
        throws HttpException,
        IOException {
        if (logger.isDebugEnabled()) {
            logger.debugf("UberHttpRequestExecutor#preProcess");
            logger.debugf("    request  : %s", request);
            logger.debugf("    processor: %s", processor);
            logger.debugf("    context  : %s", context);
        }
        super.preProcess(request, processor, context);
    }

    @Override
    public String toString() {
        // Prints the runtime class name followed by empty parentheses, for example
        // "UberHttpRequestExecutor()". No field values are included.
        return getClass().getSimpleName() + "()";
    }

    @Override
    protected boolean canResponseHaveBody(final HttpRequest request, final HttpResponse response) {
        if (logger.isDebugEnabled()) {
            logger.debugf("UberHttpRequestExecutor#canResponseHaveBody");
            logger.debugf("    request : %s", request);
            logger.debugf("    response: %s", response);
        }
        // The answer comes entirely from the superclass. Logging here shows whether a body is
        // expected for this request and response pair.
        return super.canResponseHaveBody(request, response);
    }

    @Override
    protected HttpResponse doReceiveResponse(final HttpRequest request, final HttpClientConnection conn, final HttpContext context)
        throws HttpException,
        IOException {
        if (logger.isDebugEnabled()) {
            logger.debugf("UberHttpRequestExecutor#doReceiveResponse");
            logger.debugf("    request: %s", request);
            logger.debugf("    conn   : %s", conn);
            logger.debugf("    context: %s", context);
        }
        return super.doReceiveResponse(request, conn, context);
    }

    @Override
    protected HttpResponse doSendRequest(final HttpRequest request, final HttpClientConnection conn, final HttpContext context)
        throws IOException,
        HttpException {
        if (logger.isDebugEnabled()) {
            logger.debugf("UberHttpRequestExecutor#doSendRequest");
            logger.debugf("    request: %s", request);
            logger.debugf("    conn   : %s", conn);
            logger.debugf("    context: %s", context);
        }
        return super.doSendRequest(request, conn, context);
    }

}
