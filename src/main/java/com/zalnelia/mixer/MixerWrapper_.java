/*
 * Provides the MixerWrapper singleton: the first getInstance_ call builds it from the application
 * context, and every later call returns that same object.
 */
package com.zalnelia.mixer;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MixerWrapper_ extends MixerWrapper {
    private static MixerWrapper_ instance_;

    private Context context_;
    private Object rootFragment_;

    private MixerWrapper_(Context context_) {
        this.context_ = context_;
    }

    private MixerWrapper_(Context context_, Object rootFragment_) {
        this.context_ = context_;
        this.rootFragment_ = rootFragment_;
    }

    /**
     * While the instance is built, the current OnViewChangedNotifier is set to null and then
     * restored, so construction does not register with a notifier the caller has active.
     */
    public static MixerWrapper_ getInstance_(Context context_) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new MixerWrapper_(context_.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Nothing needs injecting, since MixerWrapper builds its Api itself on first use.
     */
    private void init_() {
    }

}
