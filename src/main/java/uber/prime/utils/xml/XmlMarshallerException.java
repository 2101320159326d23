package uber.prime.utils.xml;

import uber.prime.exceptions.UberException;

/**
 * Raised when an object cannot be written as XML.
 */
public class XmlMarshallerException extends UberException {
    /**
     * Fixed at 1 so a serialized instance reads back across builds as long as the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Initialize an exception with a cause and a formatted message.
     *
     * @param cause
     *            the cause, or null.
     * @param format
     *            the message format.
     * @param args
     *            the format arguments.
     */
    public XmlMarshallerException(final Throwable cause, final String format, final Object... args) {
        super(cause, format, args);
    }
}
