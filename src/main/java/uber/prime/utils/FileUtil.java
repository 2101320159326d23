package uber.prime.utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;

import uber.prime.logger.LoggerFacade;

/**
 * File helpers: temporary files, writing, deleting and quiet closing.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * A file could not be written.
     */
    public static class FileUtilException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * @param cause
         *            the failure.
         * @param format
         *            the message format.
         * @param args
         *            the format arguments.
         */
        public FileUtilException(final Throwable cause, final String format, final Object... args) {
            // The message is formatted once, here, so callers pass the format and its arguments
            // rather than a built text.
            super(TextUtil.format(format, args), cause);
        }
    }

    /**
     * Create an empty temporary file.
     *
     * @param extension
     *            the end of its name, e.g. ".pdf".
     * @return the file; the caller deletes it.
     */
    public static File createTmpFile(final String extension) {
        try {
            // A null extension gives the ".tmp" suffix. The file is created in java.io.tmpdir and
            // is not deleted on exit.
            return File.createTempFile("uber", extension);
        }
        catch (final IOException e) {
            // Unchecked, so callers need no throws clause for a failure to create the file.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Write bytes to a file, replacing its content.
     *
     * @param file
     *            the file.
     * @param bytes
     *            the bytes.
     * @throws FileUtilException
     *             when the file cannot be written.
     */
    public static void writeToDisk(final File file, final byte[] bytes) throws FileUtilException {
        try {
            // This creates the file or truncates an existing one. A missing parent directory fails
            // and becomes a FileUtilException.
            Files.write(file.toPath(), bytes);
        }
        catch (final IOException e) {
            throw new FileUtilException(e, "Unable to write %s", file);
        }
    }

    /**
     * Write text to a file in UTF-8, replacing its content.
     *
     * @param file
     *            the file.
     * @param text
     *            the text.
     * @throws FileUtilException
     *             when the file cannot be written.
     */
    public static void writeToDisk(final File file, final String text) throws FileUtilException {
        // The bytes are always UTF-8, whatever the platform default charset is.
        writeToDisk(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Delete files; a file that cannot be deleted is only logged.
     *
     * @param files
     *            the files.
     */
    public static void deleteAll(final Collection<File> files) {
        for (final File file : files) {
            // The exists check keeps files that are already gone from being reported. A null
            // collection throws NullPointerException.
            if (file.exists() && !file.delete()) {
                LoggerFacade.warnf("Unable to delete %s", file);
            }
        }
    }

    /**
     * Create a directory and its missing parents.
     *
     * @param path
     *            the directory.
     */
    public static void mkdir(final String path) {
        final File dir = new File(path);
        // mkdirs returns false for a directory that already exists, so isDirectory is checked
        // first to avoid a false warning. A plain file at the path is warned about.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LoggerFacade.warnf("Unable to create directory %s", dir);
        }
    }

    /**
     * Close a stream; null is ignored and a failure to close is only logged.
     *
     * @param os
     *            the stream, or null.
     */
    public static void close(final OutputStream os) {
        StreamUtil.close(os);
    }
}
