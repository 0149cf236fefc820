/*
 * A subclass of SchedulingNotificationsService that fills in the prefs and manager fields when the
 * service is created. It also runs the background start() on AndroidAnnotations'
 * BackgroundExecutor, and builds intents that target this class.
 */
package com.zalnelia.notifications;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class SchedulingNotificationsService_ extends SchedulingNotificationsService {
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    private void init_() {
        schedulingPrefs = new SchedulingPrefs_(this);
        schedulingNotificationManager = SchedulingNotificationManager_.getInstance_(this);
    }

    @Override
    public void onCreate() {
        // Fields are set before super.onCreate, so they exist before onStartCommand uses the
        // manager.
        init_();
        super.onCreate();
    }

    @Override
    protected void start() {
        // The task has an empty id, no delay and an empty serial. The parent's start runs off the
        // main thread, and this override returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SchedulingNotificationsService_.super.start();
                } catch (Throwable e) {
                    // Any failure in start is handed to the default uncaught-exception handler
                    // instead of being lost on the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Intents built here name this subclass, the same class the manager's alarm PendingIntent
     * targets.
     */
    public static class IntentBuilder_ extends ServiceIntentBuilder<IntentBuilder_> {
        public IntentBuilder_(Context context) {
            super(context, SchedulingNotificationsService_.class);
        }
    }
}
