package com.zalnelia.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's one event bus. Subscribers are fragments and views, so every event is delivered on
 * the main thread: a post from another thread is handed over to the main looper.
 */
public final class BusProvider {

    private static final Bus BUS = new MainThreadBus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }

    private static class MainThreadBus extends Bus {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            // ANY stops the bus from rejecting calls made off the main thread. The post override
            // does the thread handover instead.
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(Object event) {
            // On the main thread, subscribers run before post returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                // From another thread, delivery happens later, so the poster cannot count on
                // subscribers having run.
                mainHandler.post(() -> super.post(event));
            }
        }
    }
}
