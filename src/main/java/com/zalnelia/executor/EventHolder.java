package com.zalnelia.executor;

import com.zalnelia.runnable.ObjCallable;
import com.zalnelia.runnable.ObjRunnable;

import java.lang.ref.WeakReference;

/**
 * One subscription of EventsController: the handler of one event type, an optional filter and
 * an optional owner. A subscription whose owner was collected is dropped.
 */
public class EventHolder<T extends IBroadcastEvent> {
    private final Class<T> eventClass;
    private final ObjRunnable<T> handler;
    private final WeakReference<Object> owner;
    /**
     * Volatile, because the filter may be set after registration while the events thread reads it.
     */
    private volatile ObjCallable<T, Boolean> onAcceptEvent;

    EventHolder(Object owner, Class<T> eventClass, ObjRunnable<T> handler) {
        // Without an owner, the subscription lasts until it is unregistered.
        this.owner = owner != null ? new WeakReference<>(owner) : null;
        this.eventClass = eventClass;
        this.handler = handler;
    }

    /**
     * Events the filter rejects are not handed to the handler.
     */
    public EventHolder<T> setOnAcceptEvent(ObjCallable<T, Boolean> onAcceptEvent) {
        this.onAcceptEvent = onAcceptEvent;
        return this;
    }

    boolean isAlive() {
        return owner == null || owner.get() != null;
    }

    boolean accepts(IBroadcastEvent event) {
        // Subclasses of the event class match too.
        if (!eventClass.isInstance(event)) return false;
        ObjCallable<T, Boolean> filter = onAcceptEvent;
        // A null filter result counts as a rejection.
        return filter == null || Boolean.TRUE.equals(filter.call(eventClass.cast(event)));
    }

    void handle(IBroadcastEvent event) {
        handler.run(eventClass.cast(event));
    }
}
