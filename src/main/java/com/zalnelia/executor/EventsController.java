package com.zalnelia.executor;

import com.zalnelia.runnable.ObjRunnable;
import com.zalnelia.utils.Log;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-process events ({@link IBroadcastEvent}) between components. Handlers run asynchronously on
 * one events thread, in the order the events were sent.
 */
public class EventsController {
    private static final String TAG = "EventsController";

    /**
     * Copy-on-write: each delivery walks a snapshot. Holders may subscribe, unregister or be
     * removed mid-loop, and those added during a delivery miss that event.
     */
    private static final CopyOnWriteArrayList<EventHolder<?>> HOLDERS = new CopyOnWriteArrayList<>();
    private static final ExecutorService EVENTS_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        // Daemon, so the events thread does not keep the process alive.
        thread.setDaemon(true);
        return thread;
    });

    public static <T extends IBroadcastEvent> EventHolder<T> onReceiveEventAsync(Class<T> eventClass, ObjRunnable<T> handler) {
        return onReceiveEventAsync(null, eventClass, handler);
    }

    /**
     * The owner is held weakly: once it is collected, the subscription ends by itself.
     */
    public static <T extends IBroadcastEvent> EventHolder<T> onReceiveEventAsync(Object owner, Class<T> eventClass, ObjRunnable<T> handler) {
        EventHolder<T> holder = new EventHolder<>(owner, eventClass, handler);
        HOLDERS.add(holder);
        return holder;
    }

    public static void unregister(EventHolder<?> holder) {
        HOLDERS.remove(holder);
    }

    public static void sendEvent(IBroadcastEvent event) {
        // Handlers never run on the sender's thread, even when the sender is the events thread
        // itself.
        EVENTS_THREAD.execute(() -> {
            for (EventHolder<?> holder : HOLDERS) {
                if (!holder.isAlive()) {
                    // Dead holders are dropped only while an event is being sent.
                    HOLDERS.remove(holder);
                } else {
                    try {
                        if (holder.accepts(event)) holder.handle(event);
                    } catch (Throwable t) {
                        // One failing handler does not keep the event from the others.
                        Log.e(TAG, t);
                    }
                }
            }
        });
    }
}
