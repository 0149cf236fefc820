/*
 * Generated subclass that creates one process-wide BaseMediaPlayer on the application context the
 * first time getInstance_ is called. init_ sets audioManager and mContext and then calls init, so
 * the player exists before the instance is returned. The view-change notifier is set to null
 * during construction and restored afterwards.
 */
package com.zalnelia.components;

import android.content.Context;
import android.media.AudioManager;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BaseMediaPlayer_
    extends BaseMediaPlayer
{


    private Context context_;
    private Object rootFragment_;

    private BaseMediaPlayer_(Context context) {
        context_ = context;
    }

    private BaseMediaPlayer_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static BaseMediaPlayer_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new BaseMediaPlayer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static BaseMediaPlayer_ instance_;

    private void init_() {
        audioManager = ((AudioManager) context_.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
        mContext = context_;
        init();
    }

}
