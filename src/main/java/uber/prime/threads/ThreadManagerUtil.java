package uber.prime.threads;

/**
 * Starts the threads of {@link LongRunningThreadSkeleton}s.
 */
public final class ThreadManagerUtil {

    private ThreadManagerUtil() {
    }

    /**
     * Start a thread running the work until the work is shut down.
     *
     * @param work
     *            the work to run.
     * @param title
     *            the name of the thread.
     * @param daemon
     *            true for a daemon thread, which does not keep the JVM alive.
     */
    public static void newInstance(final LongRunningThreadSkeleton work, final String title, final boolean daemon) {
        Thread thread = new Thread(work::runLoop, title);
        // Must be set before start(); Thread throws IllegalThreadStateException once it is
        // started.
        thread.setDaemon(daemon);
        // Recorded before start(), so runLoop never sees running as false on entry and the thread
        // is there for shutdown to interrupt.
        work.started(thread);
        thread.start();
    }
}
