/*
 * Runs the job on the calling thread while a ticker thread moves Robolectric's clock on by 200 ms
 * every 2 ms of real time. The finally block stops and joins the ticker whether the job returns or
 * throws, so no ticker outlives the call.
 */
package github.com;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.shadows.ShadowSystemClock;

/** Runs a job while a helper thread moves Robolectric's frozen clock on, so that its timeouts pass. */
public class ClockAdvance {
    public static <T> T run(Callable<T> job) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        Thread ticker = new Thread(() -> {
            while (!done.get()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(200));
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        ticker.start();
        try {
            return job.call();
        } finally {
            done.set(true);
            ticker.join();
        }
    }
}
