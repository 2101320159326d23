package uber.prime.threads;

import uber.prime.logger.LoggerProvider;
import uber.prime.logger.ModernLogger;
import uber.prime.types.UberDuration;

/**
 * Base of the work that runs on its own thread until it is shut down. Once started by
 * {@link ThreadManagerUtil#newInstance(LongRunningThreadSkeleton, String, boolean)}, the thread calls {@link #execute()}
 * again and again while {@link #isRunning()}; {@link #shutdown()} stops the loop and interrupts the thread, so that an
 * {@code execute()} blocked in a sleep, a wait or a selector returns.
 */
public abstract class LongRunningThreadSkeleton extends LoggerProvider {
    private final String title;
    /**
     * Volatile because the work thread reads it in runLoop while shutdown writes it from another
     * thread. Without it the loop might never see the stop.
     */
    private volatile boolean running;
    /**
     * Set by started before the thread runs. It stays null when the work was never started.
     */
    private volatile Thread thread;

    /**
     * Initialize the work.
     *
     * @param title
     *            the title of the work.
     * @param logger
     *            the logger receiving the output of this work.
     */
    protected LongRunningThreadSkeleton(final String title, final ModernLogger logger) {
        super(logger);
        this.title = title;
    }

    /**
     * Do one pass of the work. It is called again as long as the work is running; an exception is logged and the next
     * pass follows a second later.
     *
     * @throws Exception
     *             any failure of the pass.
     */
    public abstract void execute() throws Exception;

    /**
     * Tell whether the work is running: started and not shut down.
     *
     * @return true while running.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Get the title of the work.
     *
     * @return the title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Stop the work without waiting for its thread to end.
     */
    public void shutdown() {
        shutdown(0L);
    }

    /**
     * Stop the work: end the loop, interrupt the thread and wait for it to end.
     *
     * @param timeoutMs
     *            the number of milliseconds to wait for the thread to end; 0 does not wait.
     */
    public void shutdown(final long timeoutMs) {
        // Cleared before the interrupt, so when the interrupt surfaces in execute, the catch block
        // already sees a shutdown and logs nothing.
        running = false;
        // Read once into a local, so the null check and the interrupt act on the same thread.
        Thread current = thread;
        // A work that was never started has no thread to stop; only the flag is cleared.
        if ( current == null ) {
            return;
        }
        current.interrupt();
        // A work shutting itself down from its own thread must not join itself, or it would wait
        // out the whole timeout.
        if ( timeoutMs > 0 && current != Thread.currentThread() ) {
            try {
                current.join(timeoutMs);
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag so the caller of shutdown still sees it.
                Thread.currentThread().interrupt();
            }
            if ( current.isAlive() ) {
                warnf("%s did not end within %d ms", title, timeoutMs);
            }
        }
    }

    /**
     * Record the thread that is about to run this work.
     *
     * @param newThread
     *            the thread.
     */
    void started(final Thread newThread) {
        // Called before the thread starts, so the loop sees running as true on its first check
        // instead of ending at once.
        thread = newThread;
        running = true;
    }

    /**
     * The body of the thread: run {@link #execute()} while running.
     */
    void runLoop() {
        debugf("%s started", title);
        while ( running ) {
            try {
                execute();
            }
            catch (Exception e) {
                // A failure caused by the interrupt of a shutdown is not an error; after any other, the
                // next pass waits a second, and the interrupt of a shutdown ends the wait.
                if ( running ) {
                    errorf(e, "%s failed", title);
                    UberDuration.C_1_SECOND.sleep();
                }
            }
        }
        debugf("%s ended", title);
    }
}
