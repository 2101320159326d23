package uber.network.server.core.jetty;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import uber.prime.logger.LoggerFacade;
import uber.prime.utils.CollectionUtil;
import uber.prime.utils.jmx.JMXUtil;
import uber.prime.utils.jmx.JMXUtilException;

/**
 * ServerSocket that exposes the connections. We do this to get the socket
 * counts.
 */
public final class UberServerSocket extends ServerSocket {
	/**
	 * One bean is shared by every instance, so the counts cover all UberServerSocket objects in
	 * the JVM.
	 */
	private static UberServerSocketMXBeanImpl bean = new UberServerSocketMXBeanImpl();

	static {
		try {
			// This runs once, when the class loads. A publishing failure is only logged: sockets
			// still work and the bean still counts, but it cannot be seen over JMX.
			JMXUtil.publish("uber:Thing=Server Sockets,Type=Stats", bean);
		}
		catch (final JMXUtilException e) {
			LoggerFacade.errorf(e, "Error publishing MXBean");
		}
	}

	/**
	 * Initialize this object.
	 *
	 * @throws IOException
	 *             if the server socket fails to be initialized.
	 */
	public UberServerSocket() throws IOException {
		super();

		// A socket is counted only after the superclass constructor returns. A socket whose bind
		// fails is never counted as created or active.
		bean.created(this);
	}

	/**
	 * Initialize this object.
	 *
	 * @param port
	 *            the port number.
	 *
	 * @throws IOException
	 *             if the server socket fails to be initialized.
	 */
	public UberServerSocket(final int port) throws IOException {
		super(port);

		bean.created(this);
	}

	/**
	 * Initialize this object.
	 *
	 * @param port
	 *            the port number.
	 * @param backlog
	 *            the queue size of clients waiting for an open socket.
	 *
	 * @throws IOException
	 *             if the server socket fails to be initialized.
	 */
	public UberServerSocket(final int port, final int backlog) throws IOException {
		super(port, backlog);

		bean.created(this);
	}

	/**
	 * Initialize this object.
	 *
	 * @param port
	 *            the port number.
	 * @param backlog
	 *            the queue size of clients waiting for an open socket.
	 * @param bindAddr
	 *            the bind address.
	 *
	 * @throws IOException
	 *             if the server socket fails to be initialized.
	 */
	public UberServerSocket(final int port, final int backlog, final InetAddress bindAddr) throws IOException {
		super(port, backlog, bindAddr);

		bean.created(this);
	}

	/**
	 * Close the socket and count it as closed.
	 *
	 * @throws IOException
	 *             if the server socket fails to close.
	 */
	@Override
	public void close() throws IOException {
		super.close();

		// The close is counted only if super.close() returns normally. If it throws, the socket
		// stays in the active list.
		bean.closed(this);
	}

	/**
	 * Data bean that provides information about this class.
	 */
	public interface UberServerSocketMXBean {
		/**
		 * Get the number of active sockets
		 *
		 * @return the number of active sockets.
		 */
		int getActive();

		/**
		 * Return a list of active socket connection parameters.
		 *
		 * @return a collection of active socket parameters.
		 */
		List<Map<String, String>> getActiveConnections();

		/**
		 * Get the number of sockets closed.
		 *
		 * @return the number of closed sockets.
		 */
		int getClosed();

		/**
		 * Get the number of sockets created.
		 *
		 * @return the number of created sockets.
		 */
		int getCreated();
	}

	/**
	 * Every created socket is added to activeSockets, and only sockets actually removed raise
	 * closed. So getActive() always equals getCreated() minus getClosed().
	 */
	private static class UberServerSocketMXBeanImpl implements UberServerSocketMXBean {
		private final List<UberServerSocket> activeSockets;
		private final AtomicInteger closed;
		private final AtomicInteger createdCount;

		/**
		 * Initialize this bean.
		 */
		public UberServerSocketMXBeanImpl() {
			super();

			activeSockets = CollectionUtil.newArrayList("activeSockets");
			closed = new AtomicInteger();
			createdCount = new AtomicInteger();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getActive() {
			return activeSockets.size();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public List<Map<String, String>> getActiveConnections() {
			final List<Map<String, String>> connections = CollectionUtil.newArrayList("activeConnections");

			// TODO: add code to fill in connections list.

			return connections;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getClosed() {
			return closed.get();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getCreated() {
			return createdCount.get();
		}

		/**
		 * Remember the newly created socket.
		 *
		 * @param uberServerSocket
		 *            the newly created socket.
		 */
		void created(final UberServerSocket uberServerSocket) {
			activeSockets.add(uberServerSocket);
			createdCount.incrementAndGet();
		}

		/**
		 * Forget the closed socket; a socket closed twice counts once.
		 *
		 * @param uberServerSocket
		 *            the closed socket.
		 */
		void closed(final UberServerSocket uberServerSocket) {
			if (activeSockets.remove(uberServerSocket)) {
				closed.incrementAndGet();
			}
		}
	}
}
