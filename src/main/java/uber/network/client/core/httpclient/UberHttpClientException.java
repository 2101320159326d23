/*
 * Exception type for HTTP client failures. Its constructors format a message from a pattern and
 * arguments through TextUtil, wrap a cause, or build an "Error processing METHOD [URI]" message
 * from a request or a response.
 */
package uber.network.client.core.httpclient;

import uber.prime.exceptions.UberException;
import uber.prime.utils.TextUtil;

public class UberHttpClientException extends UberException {

    /**
     * @param msg
     *            Message for the exception
     * @param number
     *            A number to add to the message
     */
    public UberHttpClientException(final String msg, final long number) {
        // Boxes the number into a one-element array so it goes through the varargs constructor and
        // TextUtil.format.
        this(msg, new Object[] { Long.valueOf(number) });
    }

    public UberHttpClientException(final String msg, final Object... args) {
        super(TextUtil.format(msg, args));
    }

    public UberHttpClientException(final Throwable cause) {
        super(cause);
    }

    public UberHttpClientException(final Throwable cause, final String msg, final Object... args) {
        super(cause, msg, args);
    }

    public UberHttpClientException(final UberHttpClient.UberHttpRequest request, final Throwable cause) {
        super(cause, "Error processing %s [%s]", request.getMethod(), request.getCurrentURI());
    }

    public UberHttpClientException(final UberHttpClient.UberHttpResponseInUberHttpClient response, final Throwable cause) {
        // The method comes from the response's originating request, while the URI is read from the
        // response itself.
        super(cause, "Error processing %s [%s]", response.getRequest().getMethod(), response.getURI());
    }

}
