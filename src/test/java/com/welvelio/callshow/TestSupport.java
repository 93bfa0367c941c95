/*
 * Helpers for the Robolectric tests: one polls a condition while draining the main looper, and the
 * other records the type of each BusEvent posted on AppBus.
 */
package com.welvelio.callshow;

import android.os.Looper;

import app.common.AppBus;
import app.common.BusEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

final class TestSupport {
    /** Runs the main looper until the condition holds, 10 s at most. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 10 ms bound the wait to about 10 s. Idling each round runs work posted to
        // the main thread that the condition may depend on.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static List<Integer> busEvents() {
        // Copy-on-write lets a test read the list while the subscriber may still add to it.
        List<Integer> types = new CopyOnWriteArrayList<>();
        AppBus.getInstance().toObservable(BusEvent.class).a(e -> types.add(((BusEvent) e).type), e -> { });
        return types;
    }
}
