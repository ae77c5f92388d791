package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Waiting on work that the code under test hands to other threads and to the main looper.
 * Robolectric stands in for the clock and Thread.sleep, so waits are real parking.
 */
public final class Host {

    /** Runs the main looper, where results are delivered, until the condition holds (5 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // Checked once first, so a condition that already holds returns without parking.
        boolean held = condition.getAsBoolean();
        // 500 rounds of 10 ms give the 5 s limit; condition checks and looper runs add to it.
        for (int round = 0; round < 500 && !held; round++) {
            pause(10);
            shadowOf(Looper.getMainLooper()).idle();
            held = condition.getAsBoolean();
        }
        assertTrue("timed out", held);
    }

    /** Lets other threads work for a while, then runs what they handed to the main looper. */
    public static void pause(long millis) {
        LockSupport.parkNanos(millis * 1_000_000L);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
