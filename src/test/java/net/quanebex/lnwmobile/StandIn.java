package net.quanebex.lnwmobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The tests' way to the stand-in server that AppTestRunner started, and to waiting for it.
 */
public final class StandIn {
    private StandIn() {
    }

    public static StandInServer server() {
        return StandInServer.shared();
    }

    /**
     * Runs the main looper until the condition holds, as the app does while a reply is on its way;
     * the looper's clock keeps pace with the real one, so delays and animations run their course.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pass(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass, on the looper's clock and the real one. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
