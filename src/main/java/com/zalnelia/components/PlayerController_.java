/*
 * Lazily created singleton subclass of PlayerController that is bound to the application context.
 * getInstance_ builds the single instance on first call and returns it afterwards.
 */
package com.zalnelia.components;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlayerController_
        extends PlayerController
{

    private Context context_;
    private Object rootFragment_;
    private static PlayerController_ instance_;

    private PlayerController_(Context context) {
        context_ = context;
    }

    private PlayerController_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    /**
     * The null check has no lock of its own, so calls are serialised only when they come through
     * PlayerController.getInstance.
     */
    public static PlayerController_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is swapped out for null while the instance is built
            // and initialised, then the caller's notifier is put back.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Keeps the application context rather than the given one, so the singleton does not
            // hold an activity.
            instance_ = new PlayerController_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
