/*
 * Declares the read-only JMX attributes a session cache exposes: session counts, eviction policy,
 * serial number, handler and context details.
 */
package uber.network.server.core.utils;

public interface UberSessionCacheMXBean {

    long getCurrentSessionCount();

    int getEvictionPolicy();

    long getMaxSessionCount();

    int getSerialNumber();

    String getSessionHandler();

    long getTotalCount();

    String getVhost();

    String getWorkerName();

}
