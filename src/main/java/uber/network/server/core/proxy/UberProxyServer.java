package uber.network.server.core.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uber.prime.logger.LoggerFacade;
import uber.prime.logger.LoggerProvider;
import uber.prime.logger.ModernLogger;
import uber.prime.threads.LongRunningThreadSkeleton;
import uber.prime.types.UberStringBuilder;
import uber.prime.utils.StreamUtil;
import uber.prime.utils.SystemUtil;
import uber.prime.utils.TextUtil;
import uber.prime.utils.UrlUtil;

/**
 * Proxy Server that listens for requests from the EGM and then forwards them to
 * the Host FE. Very similar to Stunnel, except we fully understand HTTP .
 */
public final class UberProxyServer extends LongRunningThreadSkeleton {
	/** Pattern that defines a proxy authentication statement. */
	static final Pattern AUTHENTICATION_PATTERN = Pattern.compile( //
			"^Proxy-Authorization:\\s+Basic\\s+(.*)$", //
			Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

	/** Pattern that defines a HTTP CONNECT request. */
	static final Pattern CONNECT_PATTERN = Pattern.compile( //
			"^CONNECT\\s+(.*)\\s+HTTP/1.1$", //
			Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

	/** Pattern that defines a HTTP request. */
	static final Pattern REQUEST_PATTERN = Pattern.compile( //
			"^(DELETE|GET|HEAD|MKCOL|OPTIONS|PATCH|POST|PROPFIND|PUT|TRACE)\\s+(.*)\\s+HTTP/1.1$", //
			Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

	/**
	 * This is raised once for each acceptable key, before accept is tried, and is never reset.
	 */
	private final AtomicLong connectionsCount;
	/**
	 * The local address that every outgoing host socket binds to.
	 */
	private final InetAddress externalAddress;
	/**
	 * The address the listening socket binds to, on the EGM side.
	 */
	private final InetAddress internalAddress;
	private final int portNumber;

	/**
	 * Initialize this Proxy Server.
	 *
	 * @param internalAddress
	 *            the EGM facing network address.
	 * @param externalAddress
	 *            the Host facing network address.
	 * @param portNumber
	 *            the port number to listen on for the EGM.
	 *
	 * @throws IOException
	 *             if there is a problem with the resource.
	 */
	public UberProxyServer( //
			final InetAddress internalAddress, //
			final InetAddress externalAddress, //
			final int portNumber) throws IOException {
		super("uber-proxy-server", LoggerFacade.getInstanceByClassName(UberProxyServer.class));

		connectionsCount = new AtomicLong(0);
		this.internalAddress = internalAddress;
		this.externalAddress = externalAddress;
		this.portNumber = portNumber;
	}

	/**
	 * The infinite execution loop.
	 * <p>
	 * Must be super careful not to exit this method...
	 * </p>
	 *
	 * @throws Exception
	 *             any unexpected exception anywhere.
	 */
	public void execute() throws Exception {
		/*
		 * Allocate an unbound server socket channel
		 */
		final Selector selector = SelectorProvider.provider().openSelector();
		final ServerSocketChannel serverChannel = ServerSocketChannel.open();

		/*
		 * Set the channel (socket) to be non blocking.
		 */
		serverChannel.configureBlocking(false);

		// This must be set before bind to take effect. It lets the port be bound again right after
		// a restart while old connections linger in TIME_WAIT.
		serverChannel.socket().setReuseAddress(true);

		/*
		 * Bind the server socket to the specified ip address and port associated
		 * with the internal network interface
		 */
		serverChannel.socket().bind(new InetSocketAddress(internalAddress, portNumber));

		try {
			/*
			 * register the server socket channel, including it in the channel selector list.
			 */
			serverChannel.register(selector, SelectionKey.OP_ACCEPT);

			/*
			 * Execution loop. Most of the code in this method is inside the
			 * loop. That can be difficult to read, in large part because of the
			 * nesting. It may be easier to understand the logic of this loop if
			 * you first skip down to the body of the loop and read the code
			 * there.
			 */
			while (isRunning()) {
				/*
				 * block on select(). When we return from the select, it'll be
				 * because we've received a new connection or because one of
				 * our existing connections has something to say.
				 */
				selector.select();

				// This only logs when debug is enabled, and it must run before the selected keys
				// are drained below.
				dumpSelector(selector);

				/*
				 * Since one or more of the channels has become "ready", we can
				 * ask the selector about channels that want to reservice.
				 * selectedKeys() will give us a set of keys that are ready to go.
				 * An event may mean a new connection, or that one of our
				 * existing connections has something to say, or that one of the
				 * connections has closed due to some action on the other side
				 * of the connection.
				 */
				final Set<SelectionKey> readyKeys = selector.selectedKeys();

				for (final Iterator<SelectionKey> iterator = readyKeys.iterator(); iterator.hasNext();) {
					/*
					 * Remove the current key from the channels. It will be
					 * returned next time around if it is still interesting.
					 */
					final SelectionKey key = iterator.next();
					// The selector never removes keys from the selected set by itself. Without
					// this, the same event would be handled again after the next select().
					iterator.remove();

					// Of the four branches below, only the first that matches runs. A key that is
					// both writable and readable is written now and read after a later select().
					if (!key.isValid()) {
						/*
						 * The cancelled-key set is a means of pruning the set
						 * of all keys: keys that are in it should not appear in
						 * the selected-key set. The key was cancelled and is
						 * still in the *key* set. It will be removed next
						 * select().
						 */
						if (isDebugEnabled()) {
							debugf("%s is invalid.  This key will be removed next selection.", key);
						}

						continue;
					}

					/*
					 * Test for one of the three possible conditions we'll
					 * handle. This is a nice example of overloading in terms of
					 * how many different things the selected socket can mean.
					 */
					if (key.isAcceptable()) {
						/*
						 * The key represents a connection request from a new
						 * client. We accept it and add this connection to the
						 * proxy's list of monitored sockets.
						 */
						connectionsCount.incrementAndGet();

						if (isDebugEnabled()) {
							debugf("%s is acceptable.  Which means that we have a new client.", key);
						}

						final ServerSocketChannel acceptChannel = (ServerSocketChannel) key.channel();
						// Each accepted channel gets its own ProxyObject as attachment. Only the
						// listening key has none, which is why the branches below check for null.
						final SocketChannel clientChannel = acceptChannel.accept().socket().getChannel();

						/*
						 * Ensure the client channel is non blocking
						 */
						clientChannel.configureBlocking(false);

						/*
						 * Registers the client channel with a selector. The
						 * operation interest set is set to OP_READ, indicating
						 * that the selector should advise readers for this
						 * event. The attachment is a ProxyObject, which
						 * includes a Selector.
						 */
						final SelectionKey clientKey = clientChannel.register( //
								selector, //
								SelectionKey.OP_READ, //
								new ProxyObject(selector, clientChannel, externalAddress, this));

						debugf("The new client is %s.", clientKey);
					} else if (key.isConnectable()) {
						/*
						 * The outgoing host connection of the channel is ready
						 * to be finished.
						 */
						if (isDebugEnabled()) {
							debugf("%s is connectable.  Need to determine if the connection was successful.", key);
						}

						/*
						 * Close the conversation to the EGM if we cannot finish
						 * the connection.
						 */
						final ProxyObject egmMonitor = (ProxyObject) key.attachment();

						if (egmMonitor != null && !egmMonitor.finishConnect((SocketChannel) key.channel())) {
							if (isDebugEnabled()) {
								debugf("%s canceling key since we could not finish the connection.", key);
							}

							// The ProxyObject has already closed both channels. Cancelling removes
							// the key from the selector on the next select().
							key.cancel();
						}
					} else if (key.isWritable()) {
						/*
						 * The host can take the rest of the EGM's data.
						 */
						final ProxyObject egmMonitor = (ProxyObject) key.attachment();

						if (egmMonitor != null && !egmMonitor.write()) {
							if (isDebugEnabled()) {
								debugf("%s canceling key since we had a problem writing the socket.", key);
							}

							key.cancel();
						}
					} else if (key.isReadable()) {
						/*
						 * We can read from the channel. Process it in the
						 * attached proxy object.
						 */

						/*
						 * Close the conversation to the EGM if something errors
						 * or graceful close occurs
						 */
						final ProxyObject egmMonitor = (ProxyObject) key.attachment();

						if (egmMonitor != null && !egmMonitor.read((SocketChannel) key.channel())) {
							if (isDebugEnabled()) {
								debugf("%s canceling key since we had a problem reading the socket.", key);
							}

							key.cancel();
						}
					}
				}
			}
		}
		catch (final Exception e) {
			// Any exception here ends the loop for every connection, not just the one being
			// served. The finally block then closes the listening channel and the selector.
			errorf(e, "UberProxyServer exiting");
		}
		finally {
			/*
			 * Close the server channel.
			 */
			serverChannel.close();
			selector.close();
		}
	}

	/**
	 * Get the total number of connections.
	 *
	 * @return the total number on connections.
	 */
	public long getConnectionsCount() {
		return connectionsCount.get();
	}

	/**
	 * Cause the server to stop listening for connections and then shut down
	 * operations.
	 *
	 * @param timeout
	 *            the number of milliseconds before we hard kill the server.
	 */
	@Override
	public void shutdown(final long timeout) {
		super.shutdown(timeout);
	}

	/**
	 * Get a string representation of the object.
	 *
	 * @return a string representation of the object.
	 */
	@Override
	public String toString() {
		return "UberProxyServer( portNumber=" + portNumber + ", internalAddress=" + internalAddress
				+ ", externalAddress=" + externalAddress + " )";
	}

	/**
	 * If debug mode is enabled, dump the key.
	 *
	 * @param key
	 *            the selection key that needs to be dumped.
	 */
	private void dumpKey(final SelectionKey key) {
		if (isDebugEnabled()) {
			debugf("KEY %s A=%s C=%s R=%s V=%s W=%s", //
					key, //
					key.isAcceptable(), //
					key.isConnectable(), //
					key.isReadable(), //
					key.isValid(), //
					key.isWritable());
		}
	}

	/**
	 * If debug mode is enabled, dump the state of the channel selector.
	 *
	 * @param selector
	 *            the channel selector to be dumped.
	 */
	private void dumpSelector(final Selector selector) {
		if (isDebugEnabled()) {
			debugf("-------- DUMP SELECTOR -------");
			debugf("Selector : %s", selector);

			debugf("KEYS");

			for (final SelectionKey key : selector.keys()) {
				dumpKey(key);
			}

			debugf("SELECTIONS");

			for (final SelectionKey key : selector.selectedKeys()) {
				dumpKey(key);
			}
		}
	}

	/**
	 * There is one ProxyObject per EGM connection, and it holds both sides. internalChannel goes
	 * to the EGM. hostChannel goes to the host and stays null until the host URL is known.
	 * internalBuffer holds EGM bytes not yet sent to the host, and hostBuffer holds host bytes and
	 * generated replies not yet sent to the EGM.
	 */
	private static class ProxyObject extends LoggerProvider {
		private static final AtomicLong PROXY_NEXT_SERIAL_NUMBER = new AtomicLong();

		private final InetAddress externalAddress;
		private final ByteBuffer hostBuffer;
		private SocketChannel hostChannel;
		private URL hostUrl;
		private final ByteBuffer internalBuffer;
		private final SocketChannel internalChannel;
		private final Selector selector;
		private final long serialNumber;
		private boolean sslConnection;

		/**
		 * Initialize this Proxy Object.
		 *
		 * @param selector
		 *            the selection manager.
		 * @param internalChannel
		 *            the internal (EGM) channel.
		 * @param externalAddress
		 *            the address of the external (Host) device.
		 * @param logger
		 *            the logger to use.
		 */
		ProxyObject( //
				final Selector selector, //
				final SocketChannel internalChannel, //
				final InetAddress externalAddress, //
				final ModernLogger logger) {
			super(logger);

			// The buffers are fixed at 1024 bytes. The request line used to find the host must
			// arrive within the first 1024 bytes from the EGM.
			hostBuffer = ByteBuffer.allocate(1024);
			internalBuffer = ByteBuffer.allocate(1024);
			serialNumber = PROXY_NEXT_SERIAL_NUMBER.incrementAndGet();

			debugf("Creating proxy object (%d)", serialNumber);

			this.selector = selector;
			this.internalChannel = internalChannel;
			this.externalAddress = externalAddress;
			sslConnection = false;
		}

		/**
		 * Called whenever an outgoing connection finishes (or fails to finish)
		 * connecting.
		 *
		 * @param channel
		 *            the channel to finish connecting.
		 *
		 * @return true if connected and everything is OK.
		 */
		public boolean finishConnect(final SocketChannel channel) {
			if (isDebugEnabled()) {
				debugf("Finishing channel %s", channel);
			}

			boolean result = false;

			try {
				result = channel.finishConnect();

				if (isDebugEnabled()) {
					debugf("Channel finishConnect returns: %b.", result);
				}

				if (result) {
					// Registering with this selector replaces the OP_CONNECT interest, or creates
					// the key when the connection finished at once. It must come before
					// handleInternal, because writeHost looks this key up with keyFor.
					channel.register(selector, SelectionKey.OP_READ, this);

					// For CONNECT the request was already discarded, so the EGM gets only the 200
					// and then starts its TLS handshake. For a plain request, the buffered request
					// is read on and forwarded.
					if (sslConnection) {
						if (isDebugEnabled()) {
							debugf("Telling SSL client it is OK to start the conversation. (%d)", serialNumber);
						}

						sendHttp200();
					} else {
						handleInternal(internalChannel);
					}
				}
			}
			catch (final IOException e) {
				try {
					if (isDebugEnabled()) {
						debugf("Sending 502 to channel %s", channel);
					}

					// The 502 goes to the EGM, not to the host channel that failed.
					sendHttp502();
				}
				catch (final IOException e1) {
					SystemUtil.printStackTrace(e1);
				}

				closeChannels();
				result = false;
			}

			return result;
		}

		/**
		 * Read incoming data. Called whenever the channel reports that bytes
		 * are available to be read.
		 *
		 * @param channel
		 *            the channel that has bytes ready to read
		 * @return true if everything is hunky dorey, false if the channels
		 *         were closed.
		 */
		public boolean read(final SocketChannel channel) {
			boolean result = false;

			if (isDebugEnabled()) {
				debugf("Reading channel %s", channel);
			}

			try {
				// Channels are told apart by identity. The host channel counts only once it is
				// connected; otherwise result stays false and both channels are closed.
				if (channel == internalChannel) {
					if (isDebugEnabled()) {
						debugf("Reading EGM Channel.");
					}

					result = handleInternal(channel);
				} else if (channel == hostChannel) {
					if (hostChannel.isConnected()) {
						if (isDebugEnabled()) {
							debugf("Reading HOST Channel.");
						}

						result = handleHost(channel);
					}
				}
			}
			catch (final IOException | IllegalArgumentException e) {
				/*
				 * A reset connection, a host that cannot be resolved or a
				 * request without a full URL ends this conversation only.
				 */
				if (isDebugEnabled()) {
					debugf("Reading failed: %s", e);
				}
			}

			// A false result from either handler, or an exception, closes both sides.
			if (!result) {
				if (isDebugEnabled()) {
					debugf("Closing channels.");
				}

				closeChannels();
			}

			if (isDebugEnabled()) {
				debugf("Reading returning %s", result);
			}

			return result;
		}

		/**
		 * Write the rest of the EGM's data to the host. Called whenever the
		 * host channel reports that it can take more bytes.
		 *
		 * @return true if everything is hunky dorey, false if the channels
		 *         were closed.
		 */
		public boolean write() {
			// This is called only when the host key is writable, which writeHost enables while EGM
			// bytes are still pending.
			try {
				writeHost();
				return true;
			}
			catch (final IOException e) {
				closeChannels();
				return false;
			}
		}

		/**
		 * Return a string representation of the object.
		 *
		 * @return a string representation of the object.
		 */
		@Override
		public String toString() {
			final UberStringBuilder sb = new UberStringBuilder();

			sb.append("ProxyObject (" + serialNumber + ")");
			sb.append(" HOST ID: " + (hostUrl != null ? hostUrl.toExternalForm() : "<NULL>"));

			return sb.toString();
		}

		/**
		 * Close both the internal and host channels.
		 */
		private void closeChannels() {
			// Both sides always close together. hostChannel is null until a host URL has been
			// found.
			StreamUtil.close(internalChannel);
			StreamUtil.close(hostChannel);
		}

		/**
		 * Create the host channel.
		 *
		 * @return true if everything works, false otherwise.
		 *
		 * @throws IOException
		 *             if there is a package problem.
		 */
		private boolean createHostChannel() throws IOException {
			/*
			 * We have no host channel, so look for a CONNECT statement. First,
			 * convert the EGM's buffer into a string that we can match against
			 * the CONNECT pattern;
			 *
			 * If we get one, we want to connect to the host and continue.
			 */
			final String buffer = TextUtil.newString( //
					internalBuffer.array(), //
					0, //
					internalBuffer.position());

			// The text runs from the start of the buffer up to its current position. A request
			// split over several reads is matched once enough of it has arrived.
			determineHostUrl(buffer);

			/*
			 * If by reading the buffer we do not have enough information to
			 * determine the proper host, wait for more messages.
			 */
			if (hostUrl == null) {
				if (isDebugEnabled()) {
					debugf("Apparently we did not get enough data to determine the host's URL.  So we will wait until the next read from the EGM.");
				}
			} else {
				createHostSocket();
			}

			// This returns true even when no host is known yet, so the EGM connection stays open
			// for the next read.
			return true;
		}

		/**
		 * Create a host socket connection.
		 *
		 * @throws IOException
		 *             if there is a problem.
		 */
		private void createHostSocket() throws IOException {
			hostChannel = SocketChannel.open();
			hostChannel.configureBlocking(false);

			final Socket hostSocket = hostChannel.socket();

			hostSocket.setKeepAlive(true);
			// Port 0 picks an ephemeral local port on the host-facing interface.
			hostSocket.bind(new InetSocketAddress(externalAddress, 0));

			int port = hostUrl.getPort();

			if (port == -1) {
				if ("http".equals(hostUrl.getProtocol())) {
					port = 80;
				} else {
					port = 443;
				}
			}

			// A non-blocking connect returns true only when the connection completed at once.
			// Otherwise completion arrives as OP_CONNECT in execute().
			final boolean connected = hostChannel.connect(new InetSocketAddress(hostUrl.getHost(), port));

			if (connected) {
				if (isDebugEnabled()) {
					debugf("Finishing the host connection at once since we are connected.");
				}

				finishConnect(hostChannel);
			} else {
				if (isDebugEnabled()) {
					debugf("Registering the host as a CONNECT socket since we cannot connect to the host yet.");
				}

				hostChannel.register(selector, SelectionKey.OP_CONNECT, this);
			}

			if (isDebugEnabled()) {
				debugf("Create HOST SOCKET is returning.");
			}
		}

		/**
		 * Determine the URL of the host.
		 *
		 * @param buffer
		 *            the incoming buffer
		 */
		private void determineHostUrl(final String buffer) {
			Matcher matcher = CONNECT_PATTERN.matcher(buffer);

			if (matcher.find()) {
				/*
				 * We got a CONNECT statement, so connect to that endpoint in later code.
				 */
				sslConnection = true;
				// The buffer is cleared just below, so the CONNECT request itself is never
				// forwarded. Later EGM bytes start again at position 0.
				hostUrl = UrlUtil.newInstance("https://" + matcher.group(1));

				/*
				 * The next messages will be the SSL handshaking messages
				 */
				internalBuffer.clear();
			}

			matcher = REQUEST_PATTERN.matcher(buffer);

			if (matcher.find()) {
				// Plain requests leave the buffer untouched, so the request already read is
				// forwarded once the host connects.
				hostUrl = UrlUtil.newInstance(matcher.group(2));
			}
		}

		/**
		 * Read the host buffer and echo all the data to the EGM.
		 *
		 * @param channel
		 *            the channel to read.
		 * @return true for all is good, false otherwise.
		 *
		 * @throws IOException
		 *             if there is a problem with the channel.
		 */
		private boolean handleHost(final SocketChannel channel) throws IOException {
			// hostBuffer may still hold bytes left by an earlier partial write, and new data is
			// appended after them.
			final int bytesRead = channel.read(hostBuffer);

			if (bytesRead == -1) {
				if (isDebugEnabled()) {
					debugf("Read EOF from host channel.  Closing channels.");
				}

				closeChannels();
				return false;
			}

			hostBuffer.flip();

			final int bytesToWrite = hostBuffer.remaining();
			final int bytesWritten = internalChannel.write(hostBuffer);

			if ((bytesWritten != bytesToWrite) && isDebugEnabled()) {
				debugf("Error writing buffer to RLT (%d, %d)", bytesToWrite, bytesWritten);
			}

			// compact moves any bytes the EGM did not take to the front of the buffer for the next
			// pass.
			hostBuffer.compact();

			return true;
		}

		/**
		 * Read from the internal channel, then echo the data to the host.
		 *
		 * @param channel
		 *            the internal channel to read.
		 * @return false if the internal channel reached end of stream, true
		 *         otherwise.
		 *
		 * @throws IOException
		 *             if there is a problem.
		 */
		private boolean handleInternal(final SocketChannel channel) throws IOException {
			// Bytes are read even before the host is known, so they build up in internalBuffer
			// until the host URL can be parsed.
			final int bytesRead = channel.read(internalBuffer);

			if (isDebugEnabled()) {
				debugf("Handle Internal Bytes Read: %d", bytesRead);
			}

			if (bytesRead == -1) {
				if (isDebugEnabled()) {
					debugf("Handle Internal returning false");
				}

				return false;
			}

			if (hostChannel == null) {
				if (isDebugEnabled()) {
					debugf("HOST channel does not exist so we need to create it.");
				}

				return createHostChannel();
			}

			// While the host is still connecting, data stays in internalBuffer, and finishConnect
			// flushes it.
			if (hostChannel.isConnected()) {
				writeHost();
			}

			return true;
		}

		/**
		 * Write the EGM's buffered data to the host. While the host cannot
		 * take all of it, wait until the host channel is writable and read no
		 * more from the EGM.
		 *
		 * @throws IOException
		 *             if there is a problem with the channel.
		 */
		private void writeHost() throws IOException {
			// flip, write, then compact: unsent bytes move to the front and the buffer is ready
			// for more reads.
			internalBuffer.flip();

			final int bytesToWrite = internalBuffer.remaining();
			final int bytesWritten = hostChannel.write(internalBuffer);

			if ((bytesWritten != bytesToWrite) && isDebugEnabled()) {
				debugf("The host took part of the message; the rest waits until it can take more. (%d, %d)", bytesWritten, bytesToWrite);
			}

			final boolean pending = internalBuffer.hasRemaining();

			internalBuffer.compact();
			// While bytes are pending, the host key also waits for OP_WRITE and the EGM key waits
			// for nothing, so no more EGM data is read until write() drains the buffer. For
			// example, with 1024 buffered and 600 written, 424 remain and EGM reading pauses.
			hostChannel.keyFor(selector).interestOps(pending ? SelectionKey.OP_READ | SelectionKey.OP_WRITE : SelectionKey.OP_READ);
			internalChannel.keyFor(selector).interestOps(pending ? 0 : SelectionKey.OP_READ);
		}

		/**
		 * Send an HTTP 200 response to the EGM telling it to continue it's
		 * conversation.
		 *
		 * @throws IOException
		 *             if there is a problem.
		 */
		private void sendHttp200() throws IOException {
			// The reply goes through hostBuffer, 19 bytes in all. Any bytes the EGM does not take
			// now stay there, ahead of later host data.
			hostBuffer.put("HTTP/1.1 200 Ok\r\n".getBytes());
			hostBuffer.put("\r\n".getBytes());
			hostBuffer.flip();
			internalChannel.write(hostBuffer);
			hostBuffer.compact();
		}

		/**
		 * Send an 502 BAD GATEWAY response to the EGM telling it that we could
		 * not complete it's connection.
		 *
		 * @throws IOException
		 *             if there is a problem.
		 */
		private void sendHttp502() throws IOException {
			hostBuffer.put("HTTP/1.1 502 Bad Gateway\r\n".getBytes());
			hostBuffer.put("\r\n".getBytes());
			hostBuffer.flip();
			internalChannel.write(hostBuffer);
			hostBuffer.compact();
		}
	}
}
