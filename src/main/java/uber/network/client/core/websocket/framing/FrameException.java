/*
 * Signals an error on a frame. Every constructor passes its arguments unchanged to UberException,
 * including the overloads that combine a cause with a format string and its arguments.
 */
package uber.network.client.core.websocket.framing;

import uber.prime.exceptions.UberException;

/**
 * Exception class for errors on a frame.
 */
@SuppressWarnings("serial")
public final class FrameException extends UberException {
    // CHECKSTYLE:OFF
    public FrameException() {
        super();
    }

    public FrameException(final String message) {
        super(message);
    }

    public FrameException(final String message, final Throwable t) {
        super(message, t);
    }

    public FrameException(final Throwable cause) {
        super(cause);
    }

    /**
     * With a single int or long format argument, Java picks one of these two overloads instead of
     * the varargs one.
     */
    public FrameException(final Throwable cause, final String format, final int arg) {
        super(cause, format, arg);
    }

    public FrameException(final Throwable cause, final String format, final long arg) {
        super(cause, format, arg);
    }

    public FrameException(final Throwable cause, final String format, final Object... args) {
        super(cause, format, args);
    }
    // CHECKSTYLE:ON
}
