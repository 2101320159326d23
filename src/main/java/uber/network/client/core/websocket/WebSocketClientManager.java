/*
 * Process-wide registry of client sockets keyed by session id, with a background worker that keeps
 * them alive. Callers add, configure, message and remove sockets through synchronized methods on
 * the single instance. Sending marshals objects to XML and reinitializes a socket that is not open
 * when restart is allowed for it. Every five seconds the worker scans all sockets by transport
 * state: it restarts unstarted or disconnected ones, pings or closes open ones depending on the
 * age of their last update, and drops closed ones from the map.
 */
package uber.network.client.core.websocket;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import uber.core.websockets.types.WebSocketSessionId;
import uber.prime.logger.LoggerProvider;
import uber.prime.threads.LongRunningThreadSkeleton;
import uber.prime.threads.ThreadManagerUtil;
import uber.prime.types.UberDuration;
import uber.prime.types.XmlContent;
import uber.prime.utils.CollectionUtil;
import uber.prime.utils.DateUtil;
import uber.prime.utils.UberOptional;
import uber.prime.utils.jaxb.JAXBUtil;

public final class WebSocketClientManager
		extends LoggerProvider {

	/**
	 * Created on the first getInstance call; that method's lock ensures it is created only once.
	 */
	private static WebSocketClientManager instance;


	public static synchronized WebSocketClientManager getInstance() {

		if (instance == null) {
			instance = new WebSocketClientManager();
		}
		return instance;
	}

	private final Map<WebSocketSessionId, WebSocketClientSocket> clients;
	private final WebSocketClientManagerWorker worker;


	/**
	 * Package-private. Building a manager also starts its worker thread, so each instance gets its
	 * own scan loop.
	 */
	WebSocketClientManager() {

		super(WebSocketClientManager.class, "wc-client-mgr");

		this.clients = CollectionUtil.newConcurrentMap("Clients", WebSocketSessionId.class);
		this.worker = new WebSocketClientManagerWorker(this);
		ThreadManagerUtil.newInstance(this.worker, this.worker.getTitle(), true);
	}


	/**
	 * Connects without an authorization token by passing an empty one.
	 */
	public synchronized void addClient(final String url, final WebSocketSessionId sessionId, final Consumer<WebSocketSkeleton.WebSocketMessage> consumer, final Consumer<WebSocketSkeleton.LifeCycleMessage> monitor) {
		this.addClient(url, sessionId, "", consumer, monitor);
	}


	/**
	 * An existing socket for the same id is closed and replaced, not reused. The new socket is
	 * initialized before it is stored.
	 */
	public synchronized void addClient(final String url, final WebSocketSessionId sessionId, final String authorizationToken, final Consumer<WebSocketSkeleton.WebSocketMessage> consumer, final Consumer<WebSocketSkeleton.LifeCycleMessage> monitor) {

		WebSocketClientSocket entry = this.clients.get(sessionId);
		if (entry != null) {
			entry.close();
		}

		entry = WebSocketClientSocket.newInstance(url, sessionId, authorizationToken, consumer, monitor);
		entry.initialize();
		this.clients.put(sessionId, entry);
	}


	/**
	 * Empty when no socket is registered for the id.
	 */
	public synchronized UberOptional<UberDuration> getAsyncWriteTimeout(final WebSocketSessionId sessionId) {

		WebSocketClientSocket entry = this.clients.get(sessionId);
		if (entry != null) {
			return UberOptional.of(entry.getAsyncWriteTimeout());
		}
		return UberOptional.empty();
	}


	/**
	 * Returns the map itself, not a copy; the worker iterates it and removes entries from it.
	 */
	public synchronized Map<WebSocketSessionId, WebSocketClientSocket> getClients() {

		return this.clients;
	}


	public synchronized UberOptional<UberDuration> getIdleTimeout(final WebSocketSessionId sessionId) {

		WebSocketClientSocket entry = this.clients.get(sessionId);
		if (entry != null) {
			return UberOptional.of(entry.getIdleTimeout());
		}
		return UberOptional.empty();
	}


	/**
	 * Unknown ids count as restart disabled.
	 */
	public synchronized boolean isRestartEnabled(final WebSocketSessionId sessionId) {

		WebSocketClientSocket entry = this.clients.get(sessionId);
		return (entry != null) ? entry.isRestartEnabled() : false;
	}


	/**
	 * Restart is switched off before the close; unknown ids are ignored.
	 */
	public synchronized void removeClient(final WebSocketSessionId sessionId) {

		WebSocketClientSocket entry = this.clients.get(sessionId);
		if (entry != null) {
			entry.setRestartEnabled(false);
			entry.close();
			this.clients.remove(sessionId);
		}
	}


	/**
	 * Marshals the object to XML and sends it through the XmlContent overload. A marshalling
	 * failure becomes a transport exception that names the object's class.
	 */
	public synchronized void sendMessage(final WebSocketSessionId sessionId, final Object message) throws WebSocketTransportException {

		try {
			this.sendMessage(sessionId, JAXBUtil.marshall(message));
		} catch (JAXBUtil.JAXBUtilsMarshallException ex) {
			throw new WebSocketTransportException("JAXBUtil could not marshall " + message.getClass(), ex);
		}
	}


	/**
	 * A socket that is not open is reinitialized first, but only if restart is enabled; either
	 * way, the message is then handed to the socket as bytes.
	 */
	public synchronized void sendMessage(final WebSocketSessionId sessionId, final XmlContent message) throws WebSocketTransportException {

		WebSocketClientSocket entry = this.clients.get(sessionId);
		if (entry == null) {
			throw new WebSocketTransportException("Cannot send a message to remote host.  No Session exists for " + sessionId + ".");
		}

		if (!entry.isOpen() && entry.isRestartEnabled()) {
			entry.initialize();
		}

		entry.transmitMessageAsBytes(message);
	}


	public synchronized void setIdleTimeout(final WebSocketSessionId sessionId, final UberDuration idleTimeout) {

		WebSocketClientSocket entry = this.clients.get(sessionId);
		if (entry != null) {
			entry.setIdleTimeout(idleTimeout);
		}
	}


	public synchronized void setRestartEnabled(final WebSocketSessionId sessionId, final boolean restartEnabled) {

		WebSocketClientSocket entry = this.clients.get(sessionId);
		if (entry != null) {
			entry.setRestartEnabled(restartEnabled);
		}
	}


	/**
	 * Closes every socket, empties the map, then stops the worker. The static instance stays set,
	 * so getInstance still returns this manager afterward.
	 */
	public synchronized void shutdown() {

		for (WebSocketClientSocket entry : this.clients.values()) {
			entry.close();
		}
		this.clients.clear();
		this.worker.shutdown();
	}

	/**
	 * Keep-alive loop for the manager's sockets; each execute call is one pass that ends in a
	 * five-second sleep.
	 */
	private static class WebSocketClientManagerWorker
			extends LongRunningThreadSkeleton {

		private final WebSocketClientManager mgr;


		WebSocketClientManagerWorker(final WebSocketClientManager mgr) {

			super("ws-client-mgr-worker", mgr);
			this.mgr = mgr;
		}


		@Override
		public void execute() throws Exception {

			// Decisions are gathered during the scan and acted on afterward, so the map is not
			// changed while it is being iterated.
			List<WebSocketClientSocket> entriesToRestart = CollectionUtil.newArrayList("entriesToRestart");
			List<WebSocketClientSocket> entriesToRemove = CollectionUtil.newArrayList("entriesToRemove");
			for (WebSocketClientSocket entry : this.mgr.getClients().values()) {

				if (entry.getTransportState() == WebSocketTransportState.CREATED) {
					this.infof("Adding %s to restart list since it has not been started.", entry);
					entriesToRestart.add(entry);
				} else if (entry.getTransportState() == WebSocketTransportState.OPEN) {

					// Both deadlines count from the last update. If that was at 10:00:00, a pass
					// from 10:01:00 on pings the socket, and a pass from 10:02:00 on closes it
					// instead; passes run about five seconds apart, so either action can happen a
					// few seconds late.
					long timeInMillis = entry.getLastUpdate().getTimeInMillis();
					Calendar closeTime = DateUtil.newInstance(timeInMillis + UberDuration.C_2_MINUTES.asMilliseconds());
					if (!DateUtil.isNowLessThan(closeTime)) {
						this.infof("Closing the web socket to %s.", entry);
						entry.close();
					} else {
						Calendar pingTime = DateUtil.newInstance(timeInMillis + UberDuration.C_1_MINUTE.asMilliseconds());
						if (!DateUtil.isNowLessThan(pingTime)) {
							this.infof("Sending a ping to %s.", entry);
							try {
								entry.ping("");
							} catch (WebSocketTransportException ex) {
								// A failed ping ends neither the scan nor the pass.
								this.errorf(ex, "Could not ping %s.", entry);
							}
						}
					}
				} else if (entry.getTransportState() == WebSocketTransportState.DISCONNECTED) {
					this.infof("Need to restart Session entry for %s.", entry);
					entriesToRestart.add(entry);
				} else if (entry.getTransportState() == WebSocketTransportState.CLOSED) {
					this.infof("Need to remove Session entry for %s.", entry);
					entriesToRemove.add(entry);
				} else {
					// Any other state is left for a later pass.
					this.infof("Skipping %s since it is in transition.", entry);
				}
			}

			for (WebSocketClientSocket entry : entriesToRestart) {
				this.infof("Restarting Session entry for %s.", entry);
				// Under the manager's lock, like the reconnect on the send path.
				synchronized (this.mgr) {
					entry.initialize();
				}
			}

			for (WebSocketClientSocket entry : entriesToRemove) {
				this.infof("Removing Session entry for %s.", entry);
				entry.close();
				// Removes only this socket, so a replacement added under the same id in the meantime
				// stays.
				this.mgr.getClients().remove(entry.getSessionId(), entry);
			}

			// Pause between passes, which sets the five-second scan period.
			UberDuration.C_5_SECONDS.sleep();
		}
	}
}
