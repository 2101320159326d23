/*
 * Base for WebSocket endpoints: text and binary frames are turned into byte arrays, counted in
 * Metrics and handed to the message consumer as WebSocketMessage objects, while connect, close and
 * error events go to the lifecycle monitor as LifeCycleMessage subclasses. Subclasses supply the
 * session and the initialize step, and isOpen, ping and every send reach the connection through
 * getSession. The message classes are inner classes, so each carries its socket and gives
 * consumers the session, session id and counters. The transport state and restart flag are
 * volatile because library callbacks and callers on other threads both read and write them.
 */
package uber.network.client.core.websocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;

import uber.core.websockets.types.WebSocketSessionId;
import uber.prime.logger.LoggerProvider;
import uber.prime.types.JsonContent;
import uber.prime.types.StringType;
import uber.prime.types.XmlContent;
import uber.prime.utils.CollectionUtil;
import uber.prime.utils.DateUtil;
import uber.prime.utils.TextUtil;

public abstract class WebSocketSkeleton extends LoggerProvider implements WebSocket {

	/**
	 * Named tally for one increment type; Metrics keeps one per type and name.
	 */
	public static class Counter {

		private final AtomicLong counter;
		private final String name;
		private final IncrementType type;

		Counter(final IncrementType type, final String name) {
			this(type, name, new AtomicLong(0l));
		}

		Counter(final IncrementType type, final String name, final AtomicLong counter) {
			super();
			this.counter = counter;
			this.name = name;
			this.type = type;
		}

		public AtomicLong getCounter() {
			return counter;
		}

		public String getName() {
			return name;
		}

		public IncrementType getType() {
			return type;
		}

		/**
		 * Snapshot with its own AtomicLong, so later increments on the live counter leave a copy
		 * already handed out unchanged.
		 */
		Counter doClone() {
			return new Counter(type, name, new AtomicLong(counter.get()));
		}

		long increment() {
			return counter.incrementAndGet();
		}
	}

	/**
	 * Inner rather than static, so each lifecycle message is bound to the socket that raised it.
	 */
	public abstract class LifeCycleMessage extends MessageSkeleton {

		private final LifeCycleMessageType messageType;

		protected LifeCycleMessage(final LifeCycleMessageType messageType) {
			super();
			this.messageType = messageType;
		}

		public LifeCycleMessageType getMessageType() {
			return messageType;
		}

		public boolean isClose() {
			return this.messageType == LifeCycleMessageType.CLOSE;
		}

		public boolean isConnect() {
			return this.messageType == LifeCycleMessageType.CONNECT;
		}

		public boolean isError() {
			return this.messageType == LifeCycleMessageType.ERROR;
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName() + "( messageType=" + messageType + " )";
		}
	}

	public class LifeCycleMessageClose extends LifeCycleMessage {

		private final String reason;
		private final int statusCode;

		public LifeCycleMessageClose(final int statusCode, final String reason) {
			super(LifeCycleMessageType.CLOSE);
			this.statusCode = statusCode;
			this.reason = reason;
		}

		public String getReason() {
			return reason;
		}

		public int getStatusCode() {
			return statusCode;
		}

	}

	public class LifeCycleMessageConnect extends LifeCycleMessage {

		public LifeCycleMessageConnect() {
			super(LifeCycleMessageType.CONNECT);
		}

	}

	public class LifeCycleMessageError extends LifeCycleMessage {

		private final Throwable cause;

		public LifeCycleMessageError(final Throwable cause) {
			super(LifeCycleMessageType.ERROR);
			this.cause = cause;
		}

		public Throwable getCause() {
			return cause;
		}

	}

	public enum LifeCycleMessageType {
		CLOSE, CONNECT, ERROR
	}

	/**
	 * Each accessor forwards to the enclosing socket at call time, so getSession returns whatever
	 * session the socket holds now, which a client socket replaces on reconnect.
	 */
	public abstract class MessageSkeleton {

		protected MessageSkeleton() {
			super();
		}

		public Session getSession() {
			return WebSocketSkeleton.this.getSession();
		}

		public WebSocketSessionId getSessionId() {
			return WebSocketSkeleton.this.getSessionId();
		}

		public WebSocketSkeleton getSocket() {
			return WebSocketSkeleton.this;
		}

		public void increment(final IncrementType type, final String counter) {
			WebSocketSkeleton.this.increment(type, counter);
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName() + "()";
		}
	}

	public static class Metrics {

		private final AtomicLong bytesReceived = new AtomicLong(0l);
		private final AtomicLong bytesSent = new AtomicLong(0l);
		/**
		 * Guarded by synchronizing on the map itself in update and getCounters, so the lookup and
		 * insert of a new counter happen as one step.
		 */
		private final Map<CounterKey, Counter> counters = CollectionUtil.newMap("Counters", CounterKey.class);
		/**
		 * Set at construction and moved only when a message arrives; sends and pings leave it
		 * alone.
		 */
		private volatile Calendar lastUpdate = DateUtil.newInstance();
		private final AtomicLong messagesReceived = new AtomicLong(0l);
		private final AtomicLong messagesSent = new AtomicLong(0l);
		private final AtomicLong sendErrors = new AtomicLong(0l);

		Metrics() {
			super();
		}

		public long getBytesReceived() {
			return bytesReceived.get();
		}

		public long getBytesSent() {
			return bytesSent.get();
		}

		public Collection<Counter> getCounters() {
			synchronized (counters) {
				return counters.values().stream().map(Counter::doClone).collect(Collectors.toList());
			}
		}

		public Calendar getLastUpdate() {
			return lastUpdate;
		}

		public long getMessagesReceivedCount() {
			return messagesReceived.get();
		}

		public long getMessagesSentCount() {
			return messagesSent.get();
		}

		public long getSendErrors() {
			return sendErrors.get();
		}

		/**
		 * Only the sent-message count moves; bytesSent is not changed for a ping.
		 */
		public void updatePing(final String message) {
			messagesSent.incrementAndGet();
		}

		void messageReceived(final byte[] message) {
			lastUpdate = DateUtil.newInstance();
			messagesReceived.incrementAndGet();
			bytesReceived.addAndGet(message.length);
		}

		void messageSent(final byte[] message) {
			messagesSent.incrementAndGet();
			bytesSent.addAndGet(message.length);
		}

		/**
		 * Adds the length in chars, not encoded bytes, so the text "é!" adds 2.
		 */
		void messageSent(final String message) {
			messagesSent.incrementAndGet();
			bytesSent.addAndGet(message.length());
		}

		void sendError(final Exception e) {
			sendErrors.incrementAndGet();
		}

		/**
		 * Creates the counter on first use, so the first call for a type and name returns 1 and
		 * each later call returns the next number.
		 */
		long update(final IncrementType type, final String name) {
			synchronized (counters) {
				final CounterKey key = new CounterKey(type, name);
				Counter counter = counters.get(key);
				if (counter == null) {
					counter = new Counter(type, name);
					counters.put(key, counter);
				}
				return counter.increment();
			}
		}

	}

	public class WebSocketMessage extends MessageSkeleton {

		private final byte[] message;

		/**
		 * Keeps the array it is given; getMessage returns that same array.
		 */
		WebSocketMessage(final byte[] message) {
			super();
			this.message = message;
		}

		public byte[] getMessage() {
			return message;
		}

		public String getMessageAsString() {
			return TextUtil.newString(message);
		}

		public WebSocketSkeleton getWebSocket() {
			return WebSocketSkeleton.this;
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName() + "( " + message.length + " bytes )";
		}
	}

	static class CounterKey extends StringType {

		/**
		 * The key text is the type name, "::" and the counter name; SEND and "ping" give
		 * "SEND::ping".
		 */
		CounterKey(final IncrementType type, final String name) {
			super(type.name() + "::" + name);
		}
	}

	/**
	 * 4 MiB; transmitMessage(byte[]) sends larger payloads as fragments of this size.
	 */
	private static final int MAX_MSG_LENGTH = 1024 * 1024 * 4;

	private final Consumer<WebSocketMessage> consumer;
	private final Calendar createdOn;
	private final Consumer<LifeCycleMessage> lifeCycleMonitor;
	private final Metrics metrics;
	/**
	 * Starts true; decides whether close and onClose land in DISCONNECTED or CLOSED.
	 */
	private volatile boolean restartEnabled;
	private final long serialNumber;
	private final WebSocketSessionId sessionId;
	/**
	 * Starts CREATED; a client socket's initialize checks this to tell whether an old connection
	 * must be closed first.
	 */
	private volatile WebSocketTransportState transportState;

	protected WebSocketSkeleton(final long serialNumber, final Class<? extends Object> clazz, final String component, final WebSocketSessionId sessionId, final Consumer<WebSocketMessage> consumer, final Consumer<LifeCycleMessage> lifeCycleMonitor) {
		super(clazz, component, serialNumber);
		this.consumer = consumer;
		this.lifeCycleMonitor = lifeCycleMonitor;
		this.createdOn = DateUtil.newInstance();
		this.metrics = new Metrics();
		this.restartEnabled = true;
		this.serialNumber = serialNumber;
		this.sessionId = sessionId;
		this.transportState = WebSocketTransportState.CREATED;
	}

	protected abstract Session getSession();

	public Calendar getCreatedOn() {
		return createdOn;
	}

	@Override
	public Calendar getLastUpdate() {
		return metrics.getLastUpdate();
	}

	@Override
	public long getMessagesReceivedCount() {
		return metrics.getMessagesReceivedCount();
	}

	@Override
	public long getMessagesSentCount() {
		return metrics.getMessagesSentCount();
	}

	public Metrics getMetrics() {
		return metrics;
	}

	@Override
	public long getSendErrors() {
		return metrics.getSendErrors();
	}

	@Override
	public long getSerialNumber() {
		return serialNumber;
	}

	@Override
	public WebSocketSessionId getSessionId() {
		return sessionId;
	}

	@Override
	public WebSocketTransportState getTransportState() {
		return transportState;
	}

	@Override
	public long increment(final IncrementType type, final String name) {
		return metrics.update(type, name);
	}

	@Override
	public boolean isOpen() {
		// No session counts as not open; otherwise the library session decides.
		return getSession() != null ? getSession().isOpen() : false;
	}

	public boolean isRestartEnabled() {
		return restartEnabled;
	}

	protected abstract void initialize();

	@Override
	public void messageReceived(final byte[] msg) throws WebSocketTransportException {
		// The bytes are decoded once, for logging; the metrics and the consumer get the original
		// array.
		final String message = TextUtil.newString(msg);
		// Counted before the consumer runs, so a message the consumer fails on still shows in the
		// received totals.
		metrics.messageReceived(msg);
		debugf("Message Received: %s [%d bytes]", message, msg.length);
		// Consumer failures are logged with the decoded text and not rethrown, so they never reach
		// the library's read callback.
		try {
			consumer.accept(new WebSocketMessage(msg));
		}
		catch (Exception e) {
			errorf(e, "Failed to process message: %s ", message);
		}
	}

	@OnWebSocketMessage
	public final void messageReceived(final byte[] message, final int offset, final int length) throws WebSocketTransportException {
		// Copies only the frame's slice: offset 10 and length 5 give a new 5-byte array for the
		// consumer.
		final byte[] buffer = new byte[length];
		System.arraycopy(message, offset, buffer, 0, length);
		messageReceived(buffer);
	}

	@OnWebSocketMessage
	public final void messageReceived(final String message) throws WebSocketTransportException {
		// Text frames become bytes through getBytes, in the platform default charset, and then
		// take the same path as binary frames.
		messageReceived(message.getBytes());
	}

	/**
	 * Like close(), leaves the socket DISCONNECTED when restart is enabled, so that the worker
	 * connects it again; otherwise CLOSED.
	 */
	public void onClose(final int statusCode, final String reason) {
		setTransportState(isRestartEnabled() ? WebSocketTransportState.DISCONNECTED : WebSocketTransportState.CLOSED);
		// The state is set before the monitor runs, so a monitor reading it sees the new value.
		lifeCycleMonitor.accept(new LifeCycleMessageClose(statusCode, reason));
	}

	@OnWebSocketConnect
	public void onConnect(final Session session) {
		// Only notifies; the session argument is not stored and the state is not changed here.
		lifeCycleMonitor.accept(new LifeCycleMessageConnect());
	}

	public void onError(final Throwable t) {
		lifeCycleMonitor.accept(new LifeCycleMessageError(t));
	}

	@Override
	public void open() {
		setTransportState(WebSocketTransportState.OPEN);
	}

	@Override
	public void ping(final String message) throws WebSocketTransportException {
		// Sends only while open; on a closed socket an error is logged and nothing is thrown. On
		// success the SEND "ping" counter and the sent-message count both move; on failure
		// sendErrors moves and the cause is wrapped.
		if (isOpen()) {
			try {
				ByteBuffer buffer;
				if (message.isEmpty()) {
					buffer = ByteBuffer.wrap(new byte[0]);
				}
				else {
					buffer = ByteBuffer.wrap(message.getBytes());
				}
				getSession().getRemote().sendPing(buffer);
				increment(IncrementType.SEND, "ping");
				metrics.updatePing(message);
			}
			catch (Exception e) {
				metrics.sendError(e);
				throw new WebSocketTransportException("Could not send ping to remote host on Session " + getSessionId(), e);
			}
		}
		else {
			errorf("This socket is closed.  Please tell Jordan.");
		}
	}

	public void setRestartEnabled(final boolean restart) {
		restartEnabled = restart;
	}

	@Override
	public void setTransportState(final WebSocketTransportState state) {
		if (state != transportState) {
			transportState = state;
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "( #" + serialNumber + ", sessionId=" + sessionId + ", transportState=" + transportState + " )";
	}

	@Override
	public void transmitMessage(final byte[] message) throws WebSocketTransportException {
		// No open check here, so callers need a present session; any exception from it or from a
		// fragment send is counted once and wrapped, and fragments already sent stay sent.
		try {
			int msgLength = message.length;
			int offset = 0;
			ByteBuffer buffer = null;
			// Example with 10 MiB: two 4 MiB fragments go with last=false as msgLength falls to 6
			// and then 2 MiB, and the remaining 2 MiB go below with last=true. Exactly 4 MiB skips
			// the loop and goes as one final fragment; an empty array sends one empty final
			// fragment.
			while (msgLength > MAX_MSG_LENGTH) {
				buffer = ByteBuffer.wrap(message, offset, MAX_MSG_LENGTH);
				getSession().getRemote().sendPartialBytes(buffer, false);
				offset += MAX_MSG_LENGTH;
				msgLength -= MAX_MSG_LENGTH;
			}
			buffer = ByteBuffer.wrap(message, offset, msgLength);
			getSession().getRemote().sendPartialBytes(buffer, true);
			// Counted once per whole message, not per fragment.
			metrics.messageSent(message);
		}
		catch (Exception e) {
			metrics.sendError(e);
			throw new WebSocketTransportException("Could not send message to remote host on Session " + getSessionId(), e);
		}
	}

	@Override
	public void transmitMessage(final JsonContent message) throws WebSocketTransportException {
		transmitMessage(message.getContent());
	}

	@Override
	public void transmitMessage(final String message) throws WebSocketTransportException {
		// Unlike the byte path, this checks isOpen and drops the message with a warning when
		// closed; only an IOException is counted and wrapped, while other exceptions pass up
		// unchanged.
		try {
			if (isOpen()) {
				getSession().getRemote().sendString(message);
				metrics.messageSent(message);
			}
			else {
				warnf("Attempted to send message on non-open socket. Request has been ignored.");
			}
		}
		catch (IOException e) {
			metrics.sendError(e);
			throw new WebSocketTransportException("Failed to transmit message on socket " + this, e);
		}
	}

	@Override
	public void transmitMessage(final XmlContent message) throws WebSocketTransportException {
		transmitMessage(message.getContent());
	}

	/**
	 * The buffer copy produces an array the same as the payload bytes. A send failure is counted
	 * and wrapped once, in transmitMessage(byte[]).
	 */
	public void transmitMessageAsBytes(final JsonContent payload) throws WebSocketTransportException {
		try {
			if (isOpen()) {
				final byte[] bytes = payload.getBytes();
				final ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
				buffer.put(bytes);
				buffer.flip();
				transmitMessage(buffer.array());
			}
			else {
				warnf("Attempted to send message on non-open socket. Request has been ignored.");
			}
		}
		catch (WebSocketTransportException e) {
			throw e;
		}
		catch (Exception e) {
			metrics.sendError(e);
			throw new WebSocketTransportException("Could not send message to remote host on Session " + sessionId, e);
		}
	}

	/**
	 * Same steps as the JsonContent overload, for XML payloads.
	 */
	public void transmitMessageAsBytes(final XmlContent payload) throws WebSocketTransportException {
		try {
			if (isOpen()) {
				final byte[] bytes = payload.getBytes();
				final ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
				buffer.put(bytes);
				buffer.flip();
				transmitMessage(buffer.array());
			}
			else {
				warnf("Attempted to send message on non-open socket. Request has been ignored.");
			}
		}
		catch (WebSocketTransportException e) {
			throw e;
		}
		catch (Exception e) {
			metrics.sendError(e);
			throw new WebSocketTransportException("Could not send message to remote host on Session " + sessionId, e);
		}
	}

}
