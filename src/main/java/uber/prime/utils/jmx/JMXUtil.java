package uber.prime.utils.jmx;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Publishes beans on the platform MBean server.
 */
public final class JMXUtil {

    /**
     * Only static helpers here, so the class is never instantiated.
     */
    private JMXUtil() {
    }

    /**
     * @param name
     *            an object name, e.g. "domain:Thing=X,Type=Y".
     * @return the object name.
     * @throws IllegalArgumentException
     *             when the name is malformed.
     */
    public static ObjectName newObjectName(final String name) {
        try {
            // The checked MalformedObjectNameException becomes an unchecked one, so callers need
            // no try block.
            return new ObjectName(name);
        }
        catch (final MalformedObjectNameException e) {
            throw new IllegalArgumentException("Malformed JMX object name [" + name + "]", e);
        }
    }

    /**
     * Register a bean (an MBean or MXBean) under a name.
     *
     * @param name
     *            the object name.
     * @param bean
     *            the bean.
     * @throws JMXUtilException
     *             when it cannot be registered, e.g. the name is taken.
     */
    public static void publish(final ObjectName name, final Object bean) throws JMXUtilException {
        try {
            // The platform server is shared across the JVM, so a name already registered by any
            // code fails here. Every checked registration failure is a JMException.
            ManagementFactory.getPlatformMBeanServer().registerMBean(bean, name);
        }
        catch (final JMException e) {
            throw new JMXUtilException("Unable to publish " + name, e);
        }
    }

    /**
     * Register a bean (an MBean or MXBean) under a name.
     *
     * @param name
     *            the object name, as text.
     * @param bean
     *            the bean.
     * @throws JMXUtilException
     *             when the name is malformed or it cannot be registered.
     */
    public static void publish(final String name, final Object bean) throws JMXUtilException {
        try {
            // The name is parsed here rather than through newObjectName, so a malformed name comes
            // out as the checked JMXUtilException, not IllegalArgumentException.
            publish(new ObjectName(name), bean);
        }
        catch (final MalformedObjectNameException e) {
            throw new JMXUtilException("Malformed JMX object name [" + name + "]", e);
        }
    }

    /**
     * Withdraw a bean.
     *
     * @param name
     *            its object name.
     * @throws JMXUtilException
     *             when no bean has that name.
     */
    public static void unpublish(final ObjectName name) throws JMXUtilException {
        try {
            // An unknown name throws InstanceNotFoundException, which is a JMException, so
            // withdrawing twice fails the second time.
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
        }
        catch (final JMException e) {
            throw new JMXUtilException("Unable to unpublish " + name, e);
        }
    }
}
