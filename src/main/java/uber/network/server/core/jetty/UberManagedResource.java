package uber.network.server.core.jetty;

import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import uber.core.utils.PortNumberManagerUtil;
import uber.prime.logger.LoggerProvider;

/**
 * Basic wrapper for a managed resource. This class is responsible for shutting
 * down the resource and removing it from the port number manager (once per
 * usage) when it is shut down.
 *
 * @see PortNumberManagerUtil
 */
public abstract class UberManagedResource extends LoggerProvider {
	/**
	 * The counter is shared by all subclasses, and the first resource gets serial number 1.
	 */
	private static final AtomicInteger NEXT_SERIAL_NUMBER = new AtomicInteger(0);

	private final int serialNumber;
	private volatile boolean shutdown;
	private volatile boolean unregistered;
	private final URL url;
	/**
	 * Each usage is one port-manager registration, and unregister() releases this many.
	 */
	private volatile int usageCount;

	/**
	 * Initialize this resource
	 *
	 * @param clazz
	 *            the resource class
	 * @param component
	 *            the component associated with the resource.
	 * @param url
	 *            the URL of the resource.
	 */
	protected UberManagedResource( //
			final Class<? extends UberManagedResource> clazz, //
			final String component, //
			final URL url) {
		super(clazz, component);

		this.url = url;
		serialNumber = NEXT_SERIAL_NUMBER.incrementAndGet();
		shutdown = false;
		unregistered = false;
	}

	/**
	 * Get the serial number associated with this resource.
	 *
	 * @return the serial number.
	 */
	public long getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Get the URL of the resource.
	 *
	 * @return the server's URL.
	 */
	public URL getUrl() {
		return url;
	}

	/**
	 * Get the usage count.
	 *
	 * @return the usage count.
	 */
	public int getUsageCount() {
		return usageCount;
	}

	/**
	 * Increment the usage count.
	 */
	public void incrementUsageCount() {
		usageCount += 1;
	}

	/**
	 * Shutdown (stop) the resource.
	 */
	public void shutdown() {
		// Once a call has completed, repeated calls do nothing. If shutdownResource throws, the
		// flag stays false and a later call tries again.
		if (!shutdown) {
			shutdownResource();
			// This runs only after the resource itself has been stopped.
			unregister();

			shutdown = true;
		}
	}

	/**
	 * Get a string representation of the object.
	 *
	 * @return a string representation of the object.
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + "( #" + serialNumber + ", " + "url=" + url + " )";
	}

	/**
	 * Allow the user to manually change the unregistered status.
	 *
	 * @param unregistered
	 *            true if is unregistered with the port number manager.
	 */
	protected void setUnregistered(final boolean unregistered) {
		// Setting this to true makes unregister() skip the port manager entirely.
		this.unregistered = unregistered;
	}

	/**
	 * Perform resource specific shutdown operations.
	 */
	protected abstract void shutdownResource();

	/**
	 * Unregister the URL from the port manager if not already done.
	 */
	protected void unregister() {
		if (!unregistered) {
			// A usage count of 3 releases the URL three times, and a count of 0 releases nothing.
			for (int i = 0; i < usageCount; i += 1) {
				PortNumberManagerUtil.unregister(url);
			}

			unregistered = true;
		}
	}
}
