/*
 * Routes the two intent actions to the matching import methods and moves every
 * importFromMediaStoreBg call, including those started by the content observer, onto the
 * androidannotations BackgroundExecutor. IntentBuilder_ builds service intents that carry one of
 * the two actions.
 */
package com.zalnelia.core;

import android.content.Context;
import android.content.Intent;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class MediaStoreService_ extends MediaStoreService {

    public MediaStoreService_() {
        super();
    }

    public static MediaStoreService_.IntentBuilder_ intent(Context context) {
        return new MediaStoreService_.IntentBuilder_(context);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        // A null intent is ignored, and so is any action other than the two shown.
        if (intent == null) {
            return ;
        }
        final String action = intent.getAction();
        if (ACTION_IMPORT_ALL_FROM_MEDIA_STORE.equals(action)) {
            super.importAllFromMediaStore();
            return;
        }
        if (ACTION_UPDATE_FROM_MEDIA_STORE.equals(action)) {
            super.updateFromMediaStore();
        }
    }

    @Override
    protected void importFromMediaStoreBg(final boolean onlyRecentlyUpdated) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // Calls the parent's real import on the executor thread.
                    MediaStoreService_.super.importFromMediaStoreBg(onlyRecentlyUpdated);
                } catch (Throwable e) {
                    // Any failure is passed to the default uncaught-exception handler instead of
                    // being swallowed by the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static final String ACTION_IMPORT_ALL_FROM_MEDIA_STORE = "importAllFromMediaStore";
    public static final String ACTION_UPDATE_FROM_MEDIA_STORE = "updateFromMediaStore";

    public static class IntentBuilder_
            extends ServiceIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, MediaStoreService_.class);
        }

        public MediaStoreService_.IntentBuilder_ importAllFromMediaStore() {
            action(ACTION_IMPORT_ALL_FROM_MEDIA_STORE);
            return this;
        }

        public MediaStoreService_.IntentBuilder_ updateFromMediaStore() {
            action(ACTION_UPDATE_FROM_MEDIA_STORE);
            return this;
        }

    }

}
