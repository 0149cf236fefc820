/*
 * Adds threading to UserAvatar with AndroidAnnotations executors. loadImageIntoAvatarBg runs the
 * download and cache read as a background task. loadImageIntoAvatarUIThread posts the image update
 * to the UI thread, and setAvatarToImage must be called on the UI thread. getInstance_ hands out
 * one shared instance built from the application context.
 */
package com.zalnelia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserAvatar_ extends UserAvatar {

    private Context context_;
    private Object rootFragment_;
    private static UserAvatar_ instance_;

    private UserAvatar_(Context context) {
        context_ = context;
    }

    private UserAvatar_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static UserAvatar_ getInstance_(Context context) {
        // Built on the first call; later calls return the same instance and ignore their context
        // argument.
        if (instance_ == null) {
            // The current view-change notifier is cleared while the instance is built and put back
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Holds the application context rather than the passed one, since the instance lives
            // in a static field.
            instance_ = new UserAvatar_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

    @Override
    protected void loadImageIntoAvatarUIThread(final Bitmap bm, final String userId, final ImageView ivAvatar, final boolean skipMemoryCache, final int resNoAvatar) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                // Runs the base method, and so the view update, on the UI thread with no delay.
                UserAvatar_.super.loadImageIntoAvatarUIThread(bm, userId, ivAvatar, skipMemoryCache, resNoAvatar);
            }
        }, 0L);
    }

    @Override
    public void loadImageIntoAvatarBg(final String userId, final ImageView ivAvatar, final boolean skipMemoryCache, final boolean skipBackgroundLoadIntoImage, final int resNoAvatar) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    // The base method downloads, reads the cache and then posts the view update
                    // through the override above.
                    UserAvatar_.super.loadImageIntoAvatarBg(userId, ivAvatar, skipMemoryCache, skipBackgroundLoadIntoImage, resNoAvatar);
                } catch (Throwable e) {
                    // Errors go to the default uncaught-exception handler instead of being dropped
                    // inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void setAvatarToImage(final String userId, final ImageView ivAvatar, final boolean skipMemoryCache, final boolean skipBackgroundLoadIntoImage, final int resNoAvatar) {
        // Requires the UI thread; the heavy work is then handed to loadImageIntoAvatarBg.
        BackgroundExecutor.checkUiThread();
        super.setAvatarToImage(userId, ivAvatar, skipMemoryCache, skipBackgroundLoadIntoImage, resNoAvatar);
    }
}
