package uber.prime.threads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.channels.Selector;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import uber.prime.logger.LoggerFacade;
import uber.prime.logger.LoggerProvider;

class LongRunningThreadSkeletonTest {

    /** A started worker re-runs execute() after a failed pass, and shutdown interrupts a pass blocked in select(). */
    @Test
    void rerunsUntilShutdownInterruptsTheBlockedPass() throws Exception {
        List<Throwable> logged = new CopyOnWriteArrayList<>();
        LoggerProvider logger = new LoggerProvider(LoggerFacade.getInstanceByClassName(getClass())) {
            @Override
            public void errorf(final Throwable throwable, final String format, final Object... args) {
                logged.add(throwable);
            }
        };
        AtomicInteger passes = new AtomicInteger();
        CountDownLatch blocked = new CountDownLatch(1);
        CountDownLatch released = new CountDownLatch(1);
        LongRunningThreadSkeleton worker = new LongRunningThreadSkeleton("test-worker", logger) {
            @Override
            public void execute() throws Exception {
                if ( passes.incrementAndGet() == 1 ) {
                    throw new IllegalStateException("first pass fails");
                }
                try (Selector selector = Selector.open()) {
                    blocked.countDown();
                    selector.select();
                }
                released.countDown();
            }
        };

        ThreadManagerUtil.newInstance(worker, worker.getTitle(), true);
        assertTrue(blocked.await(5, TimeUnit.SECONDS));
        assertTrue(worker.isRunning());

        worker.shutdown(5000);
        assertTrue(released.await(5, TimeUnit.SECONDS));
        assertFalse(worker.isRunning());
        assertEquals(2, passes.get());
        assertEquals("first pass fails", logged.get(0).getMessage());
    }
}
