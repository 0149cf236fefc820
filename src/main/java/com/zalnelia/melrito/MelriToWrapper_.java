/*
 * Singleton subclass of MelriToWrapper that holds the application context. getInstance_ creates it
 * on the first call and returns that same instance afterwards. While it is created, the
 * view-change notifier is swapped to null, so init runs without the caller's notifier.
 */
package com.zalnelia.melrito;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressWarnings("unused")
public final class MelriToWrapper_ extends MelriToWrapper {

    //region Fields

    private static MelriToWrapper_ INSTANCE_;

    private Context context;
    private Object rootFragment;

    //endregion

    //region Constructors

    private MelriToWrapper_(Context context) {
        this.context = context;
    }

    private MelriToWrapper_(Context context, Object rootFragment) {
        this.context = context;
        this.rootFragment = rootFragment;
    }

    //endregion

    //region Initialization

    private void init() {
    }

    //endregion

    //region Static methods

    public static MelriToWrapper_ getInstance_(Context context) {
        if (INSTANCE_ == null) {
            // The previous notifier is kept here and put back once init has run.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            INSTANCE_ = new MelriToWrapper_(context.getApplicationContext());
            INSTANCE_.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return INSTANCE_;
    }

    //endregion
}
