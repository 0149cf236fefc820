/*
 * Process-wide singleton subclass of DeezerWrapper that getInstance returns, created from the
 * application context on first request and then reused.
 */
package com.zalnelia.deezer;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DeezerWrapper_
        extends DeezerWrapper {

    private static DeezerWrapper_ instance_;
    private Context context_;

    private DeezerWrapper_(Context context) {
        context_ = context;
    }

    /**
     * The instance is stored from the application context rather than the caller's, so it does not
     * hold on to an activity. The global view-change notifier is set to null while the object is
     * built and initialised, then put back, so construction registers no view listeners.
     */
    public static DeezerWrapper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new DeezerWrapper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private DeezerWrapper_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    private Object rootFragment_;

    private void init_() {
    }

}
