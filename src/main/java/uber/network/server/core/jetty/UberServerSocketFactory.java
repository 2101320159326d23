/*
 * Hands out an UberServerSocket for each creation overload of the javax.net ServerSocketFactory,
 * so every socket opened through this factory is counted by that class's statistics bean.
 */
package uber.network.server.core.jetty;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;

/**
 * Factory to support our UberServerSocket.
 */
public final class UberServerSocketFactory extends ServerSocketFactory {
	/**
	 * Initialize this object.
	 */
	public UberServerSocketFactory() {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ServerSocket createServerSocket(final int port) throws IOException {
		// Only these three overloads are overridden; the no-argument createServerSocket keeps the
		// ServerSocketFactory default, which throws SocketException.
		return new UberServerSocket(port);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ServerSocket createServerSocket(final int port, final int backlog) throws IOException {
		return new UberServerSocket(port, backlog);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ServerSocket createServerSocket(final int port, final int backlog, final InetAddress ifAddress)
			throws IOException {
		return new UberServerSocket(port, backlog, ifAddress);
	}
}
