/*
 * Holds the one AppPropsController_ instance, which is created lazily on the first getInstance_
 * call and reused after that. It stores the application context rather than the context passed in.
 */
package com.zalnelia.controllers;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppPropsController_ extends AppPropsController {

    private static AppPropsController_ instance_;
    private Context context_;
    private Object rootFragment_;

    private AppPropsController_(Context context) {
        context_ = context;
    }

    private AppPropsController_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static AppPropsController_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set aside while the instance is built and
            // initialised. It is put back afterwards, so construction is not linked to whatever
            // notifier was active.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AppPropsController_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
