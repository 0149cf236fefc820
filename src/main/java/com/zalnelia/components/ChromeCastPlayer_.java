/*
 * Holds the single ChromeCastPlayer and builds it on first request from the application context,
 * setting mContext and then running initCastManager exactly once.
 */
package com.zalnelia.components;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChromeCastPlayer_
        extends ChromeCastPlayer {


    /**
     * Stays set for the life of the process once created, so later contexts passed in are ignored.
     */
    private static ChromeCastPlayer_ instance_;
    private Context context_;
    private Object rootFragment_;

    private ChromeCastPlayer_(Context context) {
        context_ = context;
    }

    private ChromeCastPlayer_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static ChromeCastPlayer_ getInstance_(Context context) {
        if (instance_ == null) {
            // The notifier present before construction is put back afterwards, so the caller sees
            // it unchanged.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ChromeCastPlayer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        mContext = context_;
        initCastManager();
    }

}
