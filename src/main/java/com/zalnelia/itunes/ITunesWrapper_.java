/*
 * Holds the single shared ITunesWrapper instance. getInstance_ creates it on the first call with
 * the application context and runs init_, which calls onInit; later calls return the same object.
 */
package com.zalnelia.itunes;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ITunesWrapper_ extends ITunesWrapper
{
    private static ITunesWrapper_ instance_;
    private Context context_;
    private Object rootFragment_;

    private ITunesWrapper_(Context context) {
        context_ = context;
    }

    private ITunesWrapper_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static ITunesWrapper_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared during construction and restored afterwards, so
            // building the singleton registers nothing with the caller's notifier.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Only the application context is kept, so the long-lived singleton does not hold the
            // caller's context.
            instance_ = new ITunesWrapper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        onInit();
    }

}
