/*
 * Provides one process-wide BackUpManager bound to the application context, created on the first
 * getInstance_ call; init_ then fills the inherited backUpPref field.
 */
package com.zalnelia.backup;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BackUpManager_
    extends BackUpManager
{

    private static BackUpManager_ instance_;
    private Context appContext_;

    private BackUpManager_(Context context) {
        appContext_ = context;
    }

    public static BackUpManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is cleared while the instance is built and the
            // caller's notifier is put back afterward, so construction leaves it as it was.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new BackUpManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        backUpPref = new BackUpPref_(appContext_);
    }

}
