/*
 * Hands out one shared ThumbnailDownloader per process, created lazily on the first getInstance_
 * call; init_ sets nothing beyond the stored context.
 */
package com.zalnelia.cache;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ThumbnailDownloader_
    extends ThumbnailDownloader
{

    private static ThumbnailDownloader_ instance_;
    private Context appContext_;

    private ThumbnailDownloader_(Context context) {
        appContext_ = context;
    }

    public static ThumbnailDownloader_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Keeps the application context rather than the passed one, so the cached instance
            // does not hold a caller's Activity or Service.
            instance_ = new ThumbnailDownloader_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
