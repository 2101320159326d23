/*
 * Message naming a session to unregister. It carries only the inherited session id, creation time
 * and host attributes, and isMessage recognises it by the "<unregister " prefix, trailing space
 * included.
 */
package uber.network.client.core.websocket;

import uber.core.websockets.types.WebSocketSessionId;
import uber.prime.types.XmlContent;
import uber.prime.utils.ClassUtil;
import uber.prime.utils.jaxb.JaxbBitBucketObject;
import uber.prime.utils.jaxb.JaxbElement;

@JaxbElement(name = UnregisterMessage.ELEMENT_NAME)
@JaxbBitBucketObject
public class UnregisterMessage
		extends BroadcastMessageSkeleton {

	static final String ELEMENT_NAME = "unregister";


	public static boolean isMessage(final XmlContent content) {
		return content.startsWith("<" + ELEMENT_NAME + " ");
	}


	/**
	 * Uses the empty session id.
	 */
	@ClassUtil.NewInstanceConstructor
	public UnregisterMessage() {
		super(WebSocketSessionId.EMPTY);
	}


	public UnregisterMessage(final WebSocketSessionId sessionId) {

		super(sessionId);
	}
}
