/*
 * Lazily creates one process-wide TipsManager bound to the application context. The view-change
 * notifier is set to null while the instance is built and restored afterwards.
 */
package com.zalnelia.tips;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TipsManager_ extends TipsManager {

    private Context context_;

    private TipsManager_(Context context) {
        context_ = context;
    }

    public static TipsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new TipsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static TipsManager_ instance_;

    private Object rootFragment_;

    private TipsManager_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    private void init_() {
        // Must run before addDefaultRules, because addRule reads tipsPrefs.
        tipsPrefs = new TipsPrefs_(context_);
        addDefaultRules();
    }

}
