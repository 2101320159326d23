package uber.prime.utils;

import java.io.IOException;

/**
 * Starts operating system commands.
 */
public final class RuntimeUtil {

    private RuntimeUtil() {
    }

    /**
     * Start a command without waiting for it.
     *
     * @param command
     *            the command line.
     * @throws IOException
     *             when it cannot be started.
     */
    public static void exec(final String command) throws IOException {
        // No shell runs and there is no quoting: each run of white space splits the command, so no
        // argument can hold a space.
        new ProcessBuilder(command.split("\\s+")).start();
    }
}
