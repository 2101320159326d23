/*
 * Connects this process to a WebSocket host as a client through Jetty, reusing the skeleton's
 * message dispatch, metrics and state tracking. initialize() releases any earlier connection,
 * builds and starts a fresh client with the kept timeouts, then connects with the session id and
 * domain in the query and a bearer Authorization header, waiting up to five seconds for the
 * session. close() ends the session and client and leaves the state DISCONNECTED or CLOSED,
 * depending on the restart flag. The timeout getters and setters go through the current client's
 * policy, so they need a client that initialize() has created.
 */
package uber.network.client.core.websocket;

import java.net.URI;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.HttpClientProvider;
import org.eclipse.jetty.websocket.client.WebSocketClient;

import uber.core.websockets.types.WebSocketSessionId;
import uber.prime.logger.LoggerFacade;
import uber.prime.types.UberDuration;
import uber.prime.utils.TextUtil;

@org.eclipse.jetty.websocket.api.annotations.WebSocket
public class WebSocketClientSocket extends WebSocketSkeleton {

	/**
	 * Shared by every instance, so each socket from either factory gets a distinct serial number;
	 * incrementAndGet runs first, so the first one is 1.
	 */
	private static final AtomicLong NEXT_SERIAL_NUMBER = new AtomicLong(0l);

	/**
	 * Passes an empty authorization, which initialize still sends with the Bearer prefix.
	 */
	public static WebSocketClientSocket newInstance(final String hostUrl, final WebSocketSessionId sessionId, final Consumer<WebSocketMessage> consumer, final Consumer<LifeCycleMessage> lifeCycleMonitor) {
		return new WebSocketClientSocket(hostUrl, sessionId, consumer, lifeCycleMonitor, NEXT_SERIAL_NUMBER.incrementAndGet());
	}

	public static WebSocketClientSocket newInstance(final String hostUrl, final WebSocketSessionId sessionId, final String authorization, final Consumer<WebSocketMessage> consumer, final Consumer<LifeCycleMessage> lifeCycleMonitor) {
		return new WebSocketClientSocket(hostUrl, sessionId, authorization, consumer, lifeCycleMonitor, NEXT_SERIAL_NUMBER.incrementAndGet());
	}

	private final String authorization;
	/**
	 * The timeouts set on this socket, kept so that the client a reconnect makes gets them too;
	 * null keeps the library default.
	 */
	private UberDuration asyncWriteTimeout;
	/**
	 * Replaced on each initialize and set to null by close.
	 */
	private WebSocketClient client;
	private final String hostUrl;
	private UberDuration idleTimeout;
	/**
	 * Assigned only when a connect completes in time; the skeleton's isOpen and send methods reach
	 * it through getSession.
	 */
	private Session session;

	private WebSocketClientSocket(final String hostUrl, final WebSocketSessionId sessionId, final Consumer<WebSocketMessage> consumer, final Consumer<LifeCycleMessage> lifeCycleMonitor, final long serialNumber) {
		this(hostUrl, sessionId, "", consumer, lifeCycleMonitor, serialNumber);
	}

	private WebSocketClientSocket(final String hostUrl, final WebSocketSessionId sessionId, final String authorization, final Consumer<WebSocketMessage> consumer, final Consumer<LifeCycleMessage> lifeCycleMonitor, final long serialNumber) {
		super(serialNumber, WebSocketClientSocket.class, "websocket-client-socket", sessionId, consumer, lifeCycleMonitor);
		this.authorization = authorization;
		this.hostUrl = hostUrl;
	}

	@Override
	public void close() {
		// Each field is nulled right after its step, so a repeated close skips what is already
		// done; an exception is only logged, and the state below is set either way.
		try {
			if (session != null) {
				session.close();
				session = null;
			}
			if (client != null) {
				client.stop();
				client = null;
			}
		} catch (Exception e) {
			LoggerFacade.errorf(e, "Close failed");
		}
		setTransportState(isRestartEnabled() ? WebSocketTransportState.DISCONNECTED : WebSocketTransportState.CLOSED);
	}

	@Deprecated
	public UberDuration getAsyncWriteTimeout() {
		// Reads the live client's policy rather than the kept field, so it also reports the
		// library default when no timeout was set.
		return UberDuration.newInstance(client.getPolicy().getAsyncWriteTimeout());
	}

	public UberDuration getIdleTimeout() {
		return UberDuration.newInstance(client.getPolicy().getIdleTimeout());
	}

	/**
	 * Carries the Jetty annotation on this annotated class and delegates to the skeleton, which
	 * sets the state and notifies the monitor.
	 */
	@Override
	@OnWebSocketClose
	public void onClose(final int statusCode, final String reason) {
		super.onClose(statusCode, reason);
	}

	@Override
	@OnWebSocketError
	public void onError(final Throwable t) {
		super.onError(t);
	}

	public void setAsyncWriteTimeout(final UberDuration asyncWriteTimeout) {
		this.asyncWriteTimeout = asyncWriteTimeout;
		client.getPolicy().setAsyncWriteTimeout(asyncWriteTimeout.asMilliseconds());
	}

	public void setIdleTimeout(final UberDuration idleTimeout) {
		this.idleTimeout = idleTimeout;
		client.getPolicy().setIdleTimeout(idleTimeout.asMilliseconds());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "( #" + getSerialNumber() + ", sessionId=" + getSessionId() + ", hostUrl=" + hostUrl + ", client=" + client + ", transportState=" + getTransportState() + " )";
	}

	@Override
	protected Session getSession() {
		return session;
	}

	@Override
	protected void initialize() {
		// A socket opened before goes through CLOSING and close first, so the old session and
		// client are released before new ones replace the fields; OPENING then overwrites the
		// state close left.
		if (getTransportState() != WebSocketTransportState.CREATED) {
			setTransportState(WebSocketTransportState.CLOSING);
			close();
		}
		setTransportState(WebSocketTransportState.OPENING);
		// Declared outside the try so the error log can name the URI; it stays null if the failure
		// comes before it is built.
		URI hostUri = null;
		try {
			HttpClient httpClient = HttpClientProvider.get(null);
			client = new UberWebSocketClient(httpClient);
			// Applied before start, so the new client begins with the timeouts kept from the
			// setters.
			if (idleTimeout != null) {
				client.getPolicy().setIdleTimeout(idleTimeout.asMilliseconds());
			}
			if (asyncWriteTimeout != null) {
				client.getPolicy().setAsyncWriteTimeout(asyncWriteTimeout.asMilliseconds());
			}
			client.start();
			client.getMaxIdleTimeout();
			// For a host URL H this gives H?id=<id in SQL form>&domain=<domain>; the values are
			// inserted as they are, without encoding.
			hostUri = new URI(TextUtil.format("%s?id=%s&domain=%s", hostUrl, getSessionId().getSessionId().toSqlForm(), getSessionId().getDomain()));
			final ClientUpgradeRequest request = new ClientUpgradeRequest();
			// The prefix check ignores case: "Bearer abc" or "bearer abc" goes unchanged, while
			// "abc" becomes "Bearer abc".
			if (authorization.toLowerCase().startsWith("bearer")) {
				request.setHeader("Authorization", authorization);
			}
			else {
				request.setHeader("Authorization", "Bearer " + authorization);
			}
			// This object is the endpoint, so Jetty calls the annotated handlers here and in the
			// skeleton.
			final Future<Session> result = client.connect(this, hostUri, request);
			// Blocks at most five seconds; a timeout, interruption or failed connect goes to the
			// catch without assigning the session.
			session = result.get(5, TimeUnit.SECONDS);
			setTransportState(WebSocketTransportState.OPEN);
		}
		catch (Exception e) {
			// Any failure, a bad URI included, is logged with the URI built so far and leaves the
			// state DISCONNECTED whatever the restart flag; the started client stays in the field
			// for close to stop.
			LoggerFacade.errorf(e, "Error creating web socket client [%s].", hostUri);
			setTransportState(WebSocketTransportState.DISCONNECTED);
		}
	}

}
