/*
 * A GoogleAnalyticsUtils subclass with one lazily created instance bound to the application
 * context. Its three-argument eventAction runs the parent logic on the AndroidAnnotations
 * background executor.
 */
package com.zalnelia.utils;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GoogleAnalyticsUtils_
    extends GoogleAnalyticsUtils
{

    private static GoogleAnalyticsUtils_ instance_;
    private Context context_;
    private Object rootFragment_;

    private GoogleAnalyticsUtils_(Context context) {
        context_ = context;
    }

    private GoogleAnalyticsUtils_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static GoogleAnalyticsUtils_ getInstance_(Context context) {
        // The first call creates and initializes the instance; later calls return it whatever
        // context they pass.
        if (instance_ == null) {
            // The view-change notifier is cleared during construction and onInit, then restored.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new GoogleAnalyticsUtils_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        onInit();
    }

    @Override
    public void eventAction(final String screenName, final String action, final String label) {
        // Queued with zero delay, so the caller returns before the parent eventAction runs.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GoogleAnalyticsUtils_.super.eventAction(screenName, action, label);
                } catch (Throwable e) {
                    // A failure in the parent call goes to the default uncaught-exception handler
                    // instead of vanishing on the worker thread.
                    Thread.UncaughtExceptionHandler eh = Thread.getDefaultUncaughtExceptionHandler();
                    eh.uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
