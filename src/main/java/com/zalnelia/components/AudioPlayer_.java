/*
 * Keeps one shared AudioPlayer per process; the first request builds it on the application
 * context, copies that context into the inherited context field and then runs onInitAudioPlayer.
 */
package com.zalnelia.components;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AudioPlayer_
    extends AudioPlayer
{

    private static AudioPlayer_ instance_;
    private Context appContext_;

    private AudioPlayer_(Context context) {
        appContext_ = context;
    }

    public static AudioPlayer_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AudioPlayer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // The context field is assigned before onInitAudioPlayer is called, so that hook already
        // sees the application context.
        context = appContext_;
        onInitAudioPlayer();
    }

}
