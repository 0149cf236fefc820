/*
 * Provides the SchedulingNotificationManager singleton built from the application context, with
 * its SchedulingPrefs_ field filled in on creation. Each later getInstance_ call returns the same
 * object.
 */
package com.zalnelia.notifications;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SchedulingNotificationManager_ extends SchedulingNotificationManager {
    private static SchedulingNotificationManager_ instance_;

    private Context context_;
    private Object rootFragment_;

    private SchedulingNotificationManager_(Context context_) {
        this.context_ = context_;
    }

    private SchedulingNotificationManager_(Context context_, Object rootFragment_) {
        this.context_ = context_;
        this.rootFragment_ = rootFragment_;
    }

    /**
     * The first call fixes the instance, so later context arguments are ignored. The
     * OnViewChangedNotifier is set to null during construction and then restored, so setup does
     * not register with one the caller has active.
     */
    public static SchedulingNotificationManager_ getInstance_(Context context_) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SchedulingNotificationManager_(context_.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // The prefs must exist before any scheduling method runs, because they supply the current
        // interval index.
        schedulingPrefs = new SchedulingPrefs_(context_);
    }

}
