/*
 * Keeps a per-class list of listeners under the instance lock and dispatches events on the main
 * thread. register and unregister edit the lists while holding the lock. post either delivers at
 * once or queues delivery to the main looper. deliver copies the matching list under the lock and
 * calls the listeners outside it.
 */
package com.ixlalor.framework.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The apps' one event registry. Listeners register for an event class; {@link #post} hands an
 * event to the listeners of its class on the main looper, so listeners may touch views even when
 * the event comes from a download thread.
 */
public final class EventBus {

    private static final EventBus INSTANCE = new EventBus();

    /**
     * Matched by exact class: an event reaches only the listeners of event.getClass(), not those
     * of its superclasses or interfaces.
     */
    private final Map<Class<?>, List<EventListener<?>>> mListeners = new HashMap<>();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public synchronized <T> void register(Class<T> eventClass, EventListener<T> listener) {
        List<EventListener<?>> list = mListeners.get(eventClass);
        if (list == null) {
            list = new ArrayList<>();
            mListeners.put(eventClass, list);
        }
        // A null or already registered listener is ignored, so registering twice still gives one
        // call per event.
        if (listener != null && !list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized <T> void unregister(Class<T> eventClass, EventListener<T> listener) {
        List<EventListener<?>> list = mListeners.get(eventClass);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void post(final Object event) {
        if (event == null) {
            return;
        }
        Looper main = Looper.getMainLooper();
        // On the main thread delivery is synchronous; from any other thread it runs later on the
        // main looper.
        if (Looper.myLooper() == main) {
            deliver(event);
        } else {
            new Handler(main).post(() -> deliver(event));
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Object event) {
        List<EventListener<?>> targets;
        synchronized (this) {
            List<EventListener<?>> list = mListeners.get(event.getClass());
            if (list == null || list.isEmpty()) {
                return;
            }
            // The copy lets a listener register or unregister during delivery without a
            // ConcurrentModificationException, and keeps the lock free while listeners run.
            targets = new ArrayList<>(list);
        }
        for (EventListener<?> listener : targets) {
            ((EventListener<Object>) listener).onEvent(event);
        }
    }
}
