package us.renlavex.tasker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Test helper: waits, for up to 10 s, for work done on other threads (devices, brokers, peers,
 * services), running the main looper's due tasks before each look.
 */
public final class Polling {
    private Polling() {
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor("the condition", condition);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Deadline of 10 000 ms; with 20 ms sleeps that is about 500 looks.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the main looper's due tasks before each look, so results other threads post
            // back to the main thread become visible.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that turns true at the
            // last moment still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
