/*
 * Supplies one shared ExoMediaPlayer per process, created on the first getInstance_ call with the
 * application context; init_ adds nothing.
 */
package com.zalnelia.components;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ExoMediaPlayer_
    extends ExoMediaPlayer
{

    private static ExoMediaPlayer_ instance_;
    private Context appContext_;

    private ExoMediaPlayer_(Context context) {
        appContext_ = context;
    }

    public static ExoMediaPlayer_ getInstance_(Context context) {
        // Later calls return the cached instance and ignore the context argument.
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ExoMediaPlayer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
