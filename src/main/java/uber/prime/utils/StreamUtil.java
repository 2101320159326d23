package uber.prime.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import uber.prime.logger.LoggerFacade;

/**
 * Stream helpers: opening files, reading streams and quiet closing.
 */
public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * A stream could not be opened.
     */
    public static class StreamUtilException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * @param cause
         *            the failure.
         * @param format
         *            the message format.
         * @param args
         *            the format arguments.
         */
        public StreamUtilException(final Throwable cause, final String format, final Object... args) {
            // Formatted by TextUtil.format, so a message given without arguments keeps any '%' as
            // is.
            super(TextUtil.format(format, args), cause);
        }
    }

    /**
     * Open a file for reading.
     *
     * @param file
     *            the file.
     * @return the stream; the caller closes it.
     * @throws StreamUtilException
     *             when the file cannot be opened.
     */
    public static InputStream open(final File file) throws StreamUtilException {
        try {
            return new FileInputStream(file);
        }
        catch (final IOException e) {
            // A missing file, a directory or an unreadable file all end here, with the file named
            // in the message.
            throw new StreamUtilException(e, "Unable to open %s", file);
        }
    }

    /**
     * Close a resource; null is ignored and a failure to close is only logged.
     *
     * @param closeable
     *            the resource, or null.
     */
    public static void close(final AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        }
        catch (final Exception e) {
            // Any exception from close, not only an IOException, is logged rather than thrown, so
            // a call from a finally block does not replace the first failure.
            LoggerFacade.warnf(e, "Unable to close %s", closeable);
        }
    }

    /**
     * Read a stream to its end. The stream is not closed.
     *
     * @param is
     *            the stream.
     * @return its bytes.
     * @throws IOException
     *             when the stream cannot be read.
     */
    public static byte[] readStreamAsBytes(final InputStream is) throws IOException {
        // The whole rest of the stream is held in one array; closing the stream stays with the
        // caller.
        return is.readAllBytes();
    }
}
