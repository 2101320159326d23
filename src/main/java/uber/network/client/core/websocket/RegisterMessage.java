/*
 * Message naming a session to register, optionally with the client's user agent. It adds one
 * optional user-agent attribute, defaulting to empty, to the inherited ones.
 */
package uber.network.client.core.websocket;

import uber.core.websockets.types.WebSocketSessionId;
import uber.prime.types.XmlContent;
import uber.prime.utils.ClassUtil;
import uber.prime.utils.jaxb.JaxbBitBucketObject;
import uber.prime.utils.jaxb.JaxbElement;
import uber.prime.utils.jaxb.JaxbElementAttributeAnnotation;

@JaxbElement(name = RegisterMessage.ELEMENT_NAME)
@JaxbBitBucketObject
public class RegisterMessage
		extends BroadcastMessageSkeleton {

	static final String ELEMENT_NAME = "register";


	/**
	 * Prefix test on the raw content: the opening tag must be followed by a space, so a bare
	 * "<register>" or a leading XML declaration does not match.
	 */
	public static boolean isMessage(final XmlContent content) {
		return content.startsWith("<" + ELEMENT_NAME + " ");
	}

	@JaxbElementAttributeAnnotation(name = "user-agent", required = false, defaultValue = "")
	private final String userAgent;


	/**
	 * Chains to an empty session id and an empty user agent.
	 */
	@ClassUtil.NewInstanceConstructor
	public RegisterMessage() {
		this(WebSocketSessionId.EMPTY);
	}


	public RegisterMessage(final WebSocketSessionId sessionId) {
		this(sessionId, "");
	}


	public RegisterMessage(final WebSocketSessionId sessionId, final String userAgent) {
		super(sessionId);
		this.userAgent = userAgent;
	}


	public String getUserAgent() {
		return this.userAgent;
	}


	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "( " + "sessionId=" + this.getSessionId() + ", " + "createdOn="
				   + this.getCreatedOn() + ", " + "userAgent=" + this.userAgent + " )";
	}
}
