/*
 * Subclass that keeps one lazily created controller bound to the application context and runs
 * onInit once when it is created.
 */
package com.zalnelia.platform;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NotifyChangeController_
    extends NotifyChangeController
{

    private static NotifyChangeController_ instance_;
    private Context context_;
    private Object rootFragment_;

    private NotifyChangeController_(Context context) {
        context_ = context;
    }

    private NotifyChangeController_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static NotifyChangeController_ getInstance_(Context context) {
        // This check is not synchronized here; single creation relies on the lock in
        // NotifyChangeController.getInstance.
        if (instance_ == null) {
            // The view-change notifier is set to null during construction and restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new NotifyChangeController_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        onInit();
    }

}
