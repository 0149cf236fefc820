/*
 * Lazily creates the single MediaSuggestionsController_ with the application context. Its init_
 * wires the SuggestionsHash from the SuggestionsHash_ singleton, which must happen before any hash
 * is read or saved. updatePlayList runs the parent's version as a BackgroundExecutor task, so
 * audioPlayer.open is called off the calling thread.
 */
package com.zalnelia.controllers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MediaSuggestionsController_
        extends MediaSuggestionsController {

    private Context context_;
    private Object rootFragment_;

    private MediaSuggestionsController_(Context context) {
        context_ = context;
    }

    private MediaSuggestionsController_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    private static MediaSuggestionsController_ instance_;

    public static MediaSuggestionsController_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new MediaSuggestionsController_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Runs once, right after construction, while the notifier is swapped out.
        suggestionsHash = SuggestionsHash_.getInstance_(context_, rootFragment_);
    }

    @Override
    public void updatePlayList() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    MediaSuggestionsController_.super.updatePlayList();
                } catch (Throwable e) {
                    // Errors from the background task are passed to the default uncaught exception
                    // handler instead of ending inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
