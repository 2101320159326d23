/*
 * Transport states a socket moves through, from CREATED to OPEN, DISCONNECTED or CLOSED.
 */
package uber.network.client.core.websocket;

public enum WebSocketTransportState {
	CLOSED, CLOSING, CREATED, DISCONNECTED, OPEN, OPENING;
}
