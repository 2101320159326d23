package uber.network.client.core.httpclient;

public final class UberHttpClientCrossOriginException extends UberHttpClientException {

    private final int httpCode;

    /**
     * @param msg
     *            Message to use
     * @param args
     *            Arguments to use
     */
    public UberHttpClientCrossOriginException(final int httpCode, final String msg, final Object... args) {
        super(msg, args);
        this.httpCode = httpCode;
    }

    /**
     * @return the {@link #httpCode}.
     */
    public int getHttpCode() {
        return this.httpCode;
    }

}
