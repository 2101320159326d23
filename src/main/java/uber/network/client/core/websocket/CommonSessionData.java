/*
 * Read-only view of a message's session id, creation time and originating host name.
 */
package uber.network.client.core.websocket;

import java.util.Calendar;

import uber.core.websockets.types.WebSocketSessionId;

public interface CommonSessionData {

	Calendar getCreatedAt();


	String getCreatedOn();


	WebSocketSessionId getSessionId();
}
