/*
 * Holds a single process-wide ContentsLogic instance, built lazily from the application context
 * and set up by supplying the DialogsPrefs_ field and then calling init().
 */
package com.zalnelia.logic;

import android.content.Context;

import com.zalnelia.prefs.DialogsPrefs_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ContentsLogic_ extends ContentsLogic {
    private static ContentsLogic_ instance_;

    private Context context_;
    private Object rootFragment_;

    private ContentsLogic_(Context context_) {
        this.context_ = context_;
    }

    private ContentsLogic_(Context context_, Object rootFragment_) {
        this.context_ = context_;
        this.rootFragment_ = rootFragment_;
    }

    /**
     * The first call builds the instance from the application context, so later calls ignore their
     * argument. While it is built, the current OnViewChangedNotifier is swapped out for null and
     * then restored, so setup does not register with whatever notifier the caller has active.
     */
    public static ContentsLogic_ getInstance_(Context context_) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ContentsLogic_(context_.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // dialogsPrefs must be set before init() runs, because init() is the parent's setup hook
        // and runs with the injected prefs in place.
        dialogsPrefs = new DialogsPrefs_(context_);
        init();
    }
}
