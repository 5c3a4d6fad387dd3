package com.dralenia.demo.lockiot;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Runs the main looper of the Robolectric host while replies arrive from other threads.
 */
final class Host {

    private Host() {
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Lets what is in flight arrive. */
    static void settle() throws Exception {
        Thread.sleep(200);
        waitFor(() -> true);
    }

    /** The next activity the app starts, waiting for it. */
    static Intent nextStarted() throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }
}
