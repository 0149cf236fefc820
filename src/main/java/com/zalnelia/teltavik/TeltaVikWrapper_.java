/*
 * Lazily creates the one TeltaVikWrapper_ on the first getInstance_ call and returns it
 * afterwards. It keeps the application context of that first caller.
 */
package com.zalnelia.teltavik;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Holds the process-wide singleton of TeltaVikWrapper.
 */
public final class TeltaVikWrapper_
    extends TeltaVikWrapper
{

    private Context context_;
    private Object rootFragment_;
    private static TeltaVikWrapper_ instance_;

    private TeltaVikWrapper_(Context context) {
        super();
        context_ = context;
    }

    private TeltaVikWrapper_(Context context, Object rootFragment) {
        super();
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static TeltaVikWrapper_ getInstance_(Context context) {
        // Only the first call creates the instance; any later context argument is not used.
        if (instance_ == null) {
            // Clearing the current notifier during creation keeps the object from registering with
            // a fragment that is being set up.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context keeps the static instance from holding a reference to an
            // activity.
            instance_ = new TeltaVikWrapper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
