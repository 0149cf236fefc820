/*
 * Holds one lazily created FanskPopWrapper_ for the whole process, built on the application
 * context of the first caller.
 */
package com.zalnelia.teltavik;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FanskPopWrapper_
    extends FanskPopWrapper
{

    private Context context_;
    private Object rootFragment_;
    private static FanskPopWrapper_ instance_;

    private FanskPopWrapper_(Context context) {
        super();
        context_ = context;
    }

    private FanskPopWrapper_(Context context, Object rootFragment) {
        super();
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static FanskPopWrapper_ getInstance_(Context context) {
        // The instance is created only on the first call; every later call returns it whatever
        // context is passed.
        if (instance_ == null) {
            // With no current notifier during creation, the new object cannot register with an
            // unrelated fragment.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Keeping the application context rather than the caller's keeps the singleton from
            // holding an activity.
            instance_ = new FanskPopWrapper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
