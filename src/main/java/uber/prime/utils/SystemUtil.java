package uber.prime.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Console helpers: printing on stdout and stderr, swapping stderr, and capturing what a piece of
 * code prints so that it can be sent elsewhere line by line.
 */
public final class SystemUtil {

    private SystemUtil() {
    }

    /**
     * A piece of code run while its output is captured.
     */
    @FunctionalInterface
    public interface CapturedCode {
        /**
         * Run the code.
         *
         * @throws Exception
         *             the failure of the code.
         */
        void run() throws Exception;
    }

    /**
     * Print a line on stdout.
     *
     * @param line
     *            the line, printed as is.
     */
    public static void println(final String line) {
        System.out.println(line);
    }

    /**
     * Print an object (e.g. an exception) on stdout.
     *
     * @param value
     *            the object.
     */
    public static void println(final Object value) {
        System.out.println(value);
    }

    /**
     * Print a formatted line on stdout.
     *
     * @param format
     *            the format.
     * @param args
     *            the format arguments.
     */
    public static void println(final String format, final Object... args) {
        // Goes through TextUtil.format, so a line with no arguments prints a '%' as is.
        System.out.println(TextUtil.format(format, args));
    }

    /**
     * Print formatted text on stdout.
     *
     * @param format
     *            the format.
     * @param args
     *            the format arguments.
     */
    public static void printf(final String format, final Object... args) {
        // Unlike println with arguments, the format is always parsed, so a literal '%' must be
        // written "%%"; no line end is added.
        System.out.printf(format, args);
    }

    /**
     * Print a line on stderr.
     *
     * @param line
     *            the line, printed as is.
     */
    public static void eprintln(final String line) {
        System.err.println(line);
    }

    /**
     * Print an object (e.g. an exception) on stderr.
     *
     * @param value
     *            the object.
     */
    public static void eprintln(final Object value) {
        System.err.println(value);
    }

    /**
     * Print formatted text on stderr.
     *
     * @param format
     *            the format.
     * @param args
     *            the format arguments.
     */
    public static void eprintf(final String format, final Object... args) {
        System.err.printf(format, args);
    }

    /**
     * @return the current stdout.
     */
    public static PrintStream getStdout() {
        return System.out;
    }

    /**
     * @return the current stderr.
     */
    public static PrintStream getStderr() {
        return System.err;
    }

    /**
     * Replace stderr.
     *
     * @param stderr
     *            the new stderr.
     */
    public static void setStderr(final PrintStream stderr) {
        System.setErr(stderr);
    }

    /**
     * Print an exception and its stack on stderr.
     *
     * @param t
     *            the exception.
     */
    public static void printStackTrace(final Throwable t) {
        t.printStackTrace(System.err);
    }

    /**
     * Print where the caller is (the stack of the current thread) on stderr.
     */
    public static void printLocation() {
        // The throwable is only printed, never thrown; its stack starts at this method, followed
        // by the caller.
        new Throwable("Location").printStackTrace(System.err);
    }

    /**
     * Marks code that is switched off on purpose.
     *
     * @param reason
     *            why it is switched off.
     * @return false, always.
     */
    public static boolean isAlwaysFalse(final String reason) {
        // The reason is not read; it only names, at the call site, why the branch is off.
        return false;
    }

    /**
     * Marks code that is always taken on purpose.
     *
     * @param reason
     *            why it is always taken.
     * @return true, always.
     */
    public static boolean isAlwaysTrue(final String reason) {
        return true;
    }

    /**
     * Run code while stdout is captured, then hand each captured line to a sink. Stdout is put back
     * even when the code fails; the lines printed until then still reach the sink.
     *
     * @param code
     *            the code.
     * @param lineSink
     *            receives each captured line.
     * @throws Exception
     *             the failure of the code.
     */
    public static void captureStdout(final CapturedCode code, final Consumer<String> lineSink) throws Exception {
        // System.out is read at call time, so a nested capture puts the outer buffer back when it
        // ends.
        capture(System.out, System::setOut, code, lineSink);
    }

    /**
     * Run code while stderr is captured, then hand each captured line to a sink. Stderr is put back
     * even when the code fails; the lines printed until then still reach the sink.
     *
     * @param code
     *            the code.
     * @param lineSink
     *            receives each captured line.
     * @throws Exception
     *             the failure of the code.
     */
    public static void captureStderr(final CapturedCode code, final Consumer<String> lineSink) throws Exception {
        capture(System.err, System::setErr, code, lineSink);
    }

    private static void capture(final PrintStream original, final Consumer<PrintStream> setter, final CapturedCode code,
            final Consumer<String> lineSink) throws Exception {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Auto-flush is on and the charset matches the decoding below, so every printed character
        // reaches the buffer and non-ASCII text survives. Stdout and stderr are process-wide, so
        // other threads printing meanwhile are captured too.
        setter.accept(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            code.run();
        }
        finally {
            // The stream is put back before the sink runs, so anything the sink prints goes to the
            // real console, not into the buffer.
            setter.accept(original);
            // Lines reach the sink only once the code has ended; "a\r\nb\n" gives "a" and "b",
            // with no empty last line.
            buffer.toString(StandardCharsets.UTF_8).lines().forEach(lineSink);
        }
    }
}
