/*
 * Single-method callback, so listeners can be lambdas; EventBus calls it on the main thread.
 */
package com.ixlalor.framework.event;

/** Receives the events of the class it is registered for on {@link EventBus}. */
public interface EventListener<T> {
    void onEvent(T event);
}
