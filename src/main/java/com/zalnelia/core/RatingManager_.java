/*
 * Provides one shared RatingManager per process, created lazily with the application context;
 * init_ sets nothing.
 */
package com.zalnelia.core;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RatingManager_
    extends RatingManager
{

    private static RatingManager_ instance_;
    private Context appContext_;

    private RatingManager_(Context context) {
        appContext_ = context;
    }

    /**
     * Only the first caller's context is used; later calls get the same instance back.
     */
    public static RatingManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RatingManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
