/*
 * Contract for one socket connection: opening and closing it, reading and setting its transport
 * state, counting the messages sent, received and failed, pinging, and transmitting bytes,
 * strings, JSON or XML. Every send path may throw WebSocketTransportException.
 */
package uber.network.client.core.websocket;

import java.util.Calendar;

import uber.core.websockets.types.WebSocketSessionId;
import uber.prime.types.JsonContent;
import uber.prime.types.XmlContent;

public interface WebSocket {

	/**
	 * Selects which counter increment advances; that call also takes the remote host and returns a
	 * long.
	 */
	enum IncrementType {
		RECEIVE,
		SEND,
		SOCKET_EVENT
	}


	void close();


	Calendar getLastUpdate();


	long getMessagesReceivedCount();


	long getMessagesSentCount();


	long getSendErrors();


	long getSerialNumber();


	WebSocketSessionId getSessionId();


	WebSocketTransportState getTransportState();


	long increment(IncrementType incrementType, final String remoteHost);


	boolean isOpen();


	void messageReceived(final byte[] message) throws WebSocketTransportException;


	void open();


	void ping(String message) throws WebSocketTransportException;


	void setTransportState(final WebSocketTransportState transportState);


	void transmitMessage(final byte[] message) throws WebSocketTransportException;


	void transmitMessage(final JsonContent message) throws WebSocketTransportException;


	void transmitMessage(final String message) throws WebSocketTransportException;


	void transmitMessage(final XmlContent message) throws WebSocketTransportException;
}
