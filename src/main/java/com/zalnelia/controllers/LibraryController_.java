/*
 * Lazily creates and holds the one LibraryController_ instance, built with the application
 * context. During construction the current OnViewChangedNotifier is set to null and then restored,
 * which leaves the caller's notifier as it was.
 */
package com.zalnelia.controllers;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LibraryController_
        extends LibraryController {

    private Context context_;
    private Object rootFragment_;

    private LibraryController_(Context context) {
        context_ = context;
    }

    private LibraryController_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    private static LibraryController_ instance_;

    public static LibraryController_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is used rather than the caller's context, so the singleton
            // holds no reference to a shorter-lived component.
            instance_ = new LibraryController_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }
}
