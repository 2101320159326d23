package uber.network.client.core.httpclient;

import java.net.InetAddress;

/**
 * A simple ThreadLocal storage for the IpAddress message
 *
 *
 */
public class IpAddressTicket {

    /**
     * Each thread lazily gets its own ticket on first access, so values set on one thread are
     * never seen by another. Nothing here clears them, so a pooled thread keeps the last values
     * until they are overwritten.
     */
    private static final ThreadLocal<IpAddressTicket> LOCAL_MESSAGE = new ThreadLocal<IpAddressTicket>() {

        @Override
        protected IpAddressTicket initialValue() {
            return new IpAddressTicket();
        }

    };

    /**
     * Retrieve the thread local instance of the IpAddresstTicket message.
     *
     * @return The instance for the thread.
     */
    public static IpAddressTicket current() {
        return LOCAL_MESSAGE.get();
    }

    private String entityId;

    private InetAddress ipAddress;

    /**
     * Package-private so callers outside the package go through current() rather than creating
     * detached tickets.
     */
    IpAddressTicket() {
    }

    /**
     * Retrieve the current IPAddress pass-through for this thread.
     *
     * @return The current value.
     */
    public InetAddress get() {
        // Null until set() is called on this thread.
        return this.ipAddress;
    }

    public String getEntityId() {
        return this.entityId;
    }

    /**
     * Set the current IPAddress Value.
     *
     * @param message
     *            The message to set.
     */
    public void set(final InetAddress message) {
        this.ipAddress = message;
    }

    /**
     * Set the current entity ID Value.
     *
     * @param entityId
     *            The entityId to set.
     */
    public void setEntityId(final String entityId) {
        this.entityId = entityId;
    }
}
