/*
 * Abstract base for the register and unregister messages. It fixes the session id, the creation
 * time and this host's name when the object is built, and serves them through the
 * CommonSessionData getters. Each of the three fields is marked as a required attribute, named
 * created-at, created-on and session-id.
 */
package uber.network.client.core.websocket;

import java.util.Calendar;

import uber.core.websockets.types.WebSocketSessionId;
import uber.prime.utils.DateUtil;
import uber.prime.utils.NetworkUtil;
import uber.prime.utils.jaxb.JaxbElementAttributeAnnotation;

public abstract class BroadcastMessageSkeleton
		implements CommonSessionData {

	@JaxbElementAttributeAnnotation(name = "created-at", required = true)
	private final Calendar createdAt;

	@JaxbElementAttributeAnnotation(name = "created-on", required = true)
	private final String createdOn;

	@JaxbElementAttributeAnnotation(name = "session-id", required = true)
	private final WebSocketSessionId sessionId;


	/**
	 * Time and host are read here, so they record when and where the message object was built, not
	 * when it is sent.
	 */
	protected BroadcastMessageSkeleton(final WebSocketSessionId sessionId) {

		this.sessionId = sessionId;
		this.createdAt = DateUtil.newInstance();
		this.createdOn = NetworkUtil.getHostName();
	}


	@Override
	public Calendar getCreatedAt() {

		return this.createdAt;
	}


	@Override
	public String getCreatedOn() {

		return this.createdOn;
	}


	@Override
	public WebSocketSessionId getSessionId() {

		return this.sessionId;
	}


	/**
	 * The creation time is left out, so two messages for the same session from the same host print
	 * alike.
	 */
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName());
		sb.append("( ");
		sb.append("sessionId=");
		sb.append(this.sessionId);
		sb.append(", ");
		sb.append("createdOn=");
		sb.append(this.createdOn);
		sb.append(" )");
		return sb.toString();
	}
}
