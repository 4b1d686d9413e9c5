/*
 * Checks that EventBus.post from a background thread delivers on the main looper, later rather
 * than at once, and only to listeners of the event's class. Listeners are registered on the
 * process-wide singleton, so the finally block unregisters both to keep other tests unaffected.
 */
package com.ixlalor.framework.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    static class Progress {
    }

    @Test
    public void backgroundPostReachesListenersOfItsClassOnTheMainLooper() throws Exception {
        List<Object> got = new ArrayList<>();
        List<Looper> loopers = new ArrayList<>();
        List<String> others = new ArrayList<>();
        EventListener<Progress> listener = event -> {
            got.add(event);
            loopers.add(Looper.myLooper());
        };
        // A listener for another class; it must receive nothing.
        EventListener<String> other = others::add;
        EventBus.getInstance().register(Progress.class, listener);
        EventBus.getInstance().register(String.class, other);
        try {
            Progress event = new Progress();
            Thread poster = new Thread(() -> EventBus.getInstance().post(event));
            poster.start();
            // join makes sure post has returned before the next assertion.
            poster.join();
            // Delivery is queued on the main looper, so nothing has arrived yet.
            assertTrue(got.isEmpty());

            // Runs the main looper's queued tasks, which performs the delivery.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, got.size());
            assertSame(event, got.get(0));
            // The listener recorded the main looper as the thread it ran on.
            assertSame(Looper.getMainLooper(), loopers.get(0));
            assertTrue(others.isEmpty());
        } finally {
            EventBus.getInstance().unregister(Progress.class, listener);
            EventBus.getInstance().unregister(String.class, other);
        }
    }
}
