/*
 * Base class for the CXF logging interceptors. Each instance has a logger looked up by subclass
 * and logger name, a url label used only in toString, and a serial number from a process-wide
 * counter, so log lines from different instances can be told apart. It wraps the logger with
 * debug, info, warn and error helpers. It also offers getIncomingMessage, which buffers an inbound
 * body and leaves a rereadable copy on the message, and two getValue lookups with defaults: one
 * over message properties, one over multi-valued header maps.
 */
package uber.network.client.core.cxf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;

import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;

abstract class CxfInterceptor extends AbstractPhaseInterceptor<Message> {
    
    /**
     * Shared by all subclasses; incrementAndGet numbers the first instance 1 and keeps numbers
     * distinct even when instances are built on several threads.
     */
    private static final AtomicInteger NEXT_SERIAL_NUMBER = new AtomicInteger(0);
    
    private final ModernLogger logger;
    private final int serialNumber;
    private final String url;
    
    protected CxfInterceptor(final String url, final String phase, final String loggerName) {
        super(phase);
        this.url = url;
        serialNumber = NEXT_SERIAL_NUMBER.incrementAndGet();
        logger = LoggerFacade.getInstanceByClassName(getClass(), loggerName);
    }
    
    public ModernLogger getLogger() {
        return logger;
    }
    
    @Override
    public String toString() {
        return "#" + serialNumber + ", " + "url=" + url;
    }

    /**
     * The int overloads forward to the logger's matching fixed-arity methods; any other argument
     * mix goes through the varargs form below.
     */
    protected void debugf(final String msg, final int arg1) {
        logger.debugf(msg, arg1);
    }

    protected void debugf(final String msg, final int arg1, final String arg2) {
        logger.debugf(msg, arg1, arg2);
    }

    protected void debugf(final String msg, final Object... args) {
        logger.debugf(msg, args);
    }

    /**
     * Four cases. With no path and empty text, nothing is logged. With no path, the text is
     * logged, cut to its first 1024 characters when longer, so a 3000-character body logs 1024
     * characters plus the total 3000. A path with empty text logs only the path. A path with text
     * logs both, untruncated. Text must not be null.
     */
    protected void debugMessage(final String path, final String text) {

        if (path == null && text.isEmpty()) {
            return;
        }

        if (path == null && !text.isEmpty()) {

            if (text.length() > 1024) {
                debugf("text = [TRUNCATED first 1024 of %d bytes] %s...", text.length(), text.substring(0, 1024));
            } else {
                debugf("text = %s", text);
            }
        } else {

            if (text.isEmpty()) {
                debugf("path = %s", path);
            } else {
                debugf("path = %s - text = >%s<", path, text);
            }
        }
    }

    protected void errorf(final String msg, final Object... args) {
        logger.errorf(msg, args);
    }

    protected void errorf(final Throwable t, final String msg, final Object... args) {
        logger.errorf(t, msg, args);
    }

    /**
     * Reads the inbound stream to its end and closes it, then sets a ByteArrayInputStream over the
     * same bytes as the message content so later interceptors can still read the body. The
     * returned buffer is the caller's copy, so the whole body is held in memory twice.
     */
    protected ByteArrayOutputStream getIncomingMessage(final Message message) {
        final InputStream input = message.getContent(InputStream.class);
        final ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            IOUtils.copyAndCloseInput(input, output);
            message.setContent(InputStream.class, new ByteArrayInputStream(output.toByteArray()));
        } catch (final Error error) {
            // Errors are logged and rethrown; ordinary exceptions are logged and thrown as a Fault,
            // so no half-read body is passed on.
            logger.errorf(error, "Error copying input stream: %s.", error.getMessage());
            throw error;
        } catch (final Exception e) {
            logger.errorf(e, "Exception copying input stream: %s.", e.getMessage());
            throw new Fault(e);
        }

        return output;
    }

    protected int getSerialNumber() {
        return serialNumber;
    }

    /**
     * The property is cast to String, so a non-String value throws ClassCastException; a missing
     * or null property yields the default.
     */
    protected String getValue(final Message message, final String name, final String defaultValue) {
        final String value = (String) message.get(name);
        if (value == null) {
            return defaultValue;
        } else {
            return value;
        }
    }

    /**
     * Only the first of several values is returned; a missing key yields the default, while a key
     * mapped to an empty list makes get(0) throw IndexOutOfBoundsException.
     */
    protected String getValue(final String key, final Map<String, List<String>> headers, final String defaultValue) {
        final List<String> values = headers.get(key);
        if (values != null) {
            return values.get(0);
        }

        return defaultValue;
    }

    protected void infof(final String msg, final Object... args) {
        logger.infof(msg, args);
    }

    protected void warnf(final String msg, final int arg1) {
        logger.warnf(msg, arg1);
    }

    protected void warnf(final String msg, final int arg1, final String arg2) {
        logger.warnf(msg, arg1, arg2);
    }

    protected void warnf(final String msg, final Object... args) {
        logger.warnf(msg, args);
    }

}
