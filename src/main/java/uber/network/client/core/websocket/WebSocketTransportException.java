/*
 * Checked exception thrown by the socket's send and ping methods, carrying the underlying failure
 * as its cause where one exists.
 */
package uber.network.client.core.websocket;

public class WebSocketTransportException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebSocketTransportException(final String message) {
		super(message);
	}

	public WebSocketTransportException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
