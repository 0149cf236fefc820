/*
 * Lazily creates and keeps one MaxicoRockWrapper_ for the process, bound to the application
 * context of the first caller.
 */
package com.zalnelia.teltavik;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MaxicoRockWrapper_
    extends MaxicoRockWrapper
{

    private Context context_;
    private Object rootFragment_;
    private static MaxicoRockWrapper_ instance_;

    private MaxicoRockWrapper_(Context context) {
        super();
        context_ = context;
    }

    private MaxicoRockWrapper_(Context context, Object rootFragment) {
        super();
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static MaxicoRockWrapper_ getInstance_(Context context) {
        // Created on the first call only; later calls return the same object whatever context they
        // pass.
        if (instance_ == null) {
            // No notifier is current during creation, so the object cannot register with a
            // fragment that happens to be set up.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context avoids keeping an activity alive through the static field.
            instance_ = new MaxicoRockWrapper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
