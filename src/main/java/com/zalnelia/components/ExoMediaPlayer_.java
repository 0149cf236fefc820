package com.zalnelia.components;

import android.content.Context;
import android.media.AudioManager;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Lazily created singleton built on the application context, so no Activity is retained by it.
 */
public final class ExoMediaPlayer_
    extends ExoMediaPlayer
{

    private static ExoMediaPlayer_ instance_;
    private Context appContext_;

    private ExoMediaPlayer_(Context context) {
        appContext_ = context;
    }

    public static ExoMediaPlayer_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ExoMediaPlayer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * The audio manager is injected before init() so the initializer can use it.
     */
    private void init_() {
        audioManager = ((AudioManager) appContext_.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
        init();
    }

}
