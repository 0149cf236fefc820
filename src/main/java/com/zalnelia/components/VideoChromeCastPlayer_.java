/*
 * Keeps one player instance, created lazily from the application context, and assigns its resolver
 * and context before running the base class's init.
 */
package com.zalnelia.components;

import android.content.Context;

import com.zalnelia.cache.PreviewUrlResolver_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VideoChromeCastPlayer_
    extends VideoChromeCastPlayer
{

    private Context context;
    private Object rootFragment;
    private static VideoChromeCastPlayer_ instance_;

    private VideoChromeCastPlayer_(Context context) {
        this.context = context;
    }

    private VideoChromeCastPlayer_(Context context, Object rootFragment) {
        this.context = context;
        this.rootFragment = rootFragment;
    }

    public static VideoChromeCastPlayer_ getInstance_(Context context) {
        if (instance_ == null) {
            // The global view-change notifier is swapped out while the instance is built and put
            // back afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Using the application context keeps the long-lived instance from holding a caller's
            // activity.
            instance_ = new VideoChromeCastPlayer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * rootContext has to be assigned before init, which passes it to the cast manager.
     */
    private void init_() {
        previewUrlResolver = PreviewUrlResolver_.getInstance_(context);
        rootContext = context;
        init();
    }

}
