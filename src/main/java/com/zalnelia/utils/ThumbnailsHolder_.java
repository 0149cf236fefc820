/*
 * Holds one ThumbnailsHolder for the whole process. The first getInstance_ call creates it with
 * the application context, reads the two frame dimensions from resources, sets context and then
 * calls initContentResolver, so the cache exists before use. Later calls return that same object
 * whatever context they pass. OnViewChangedNotifier is null while the object is built, and the
 * previous notifier is restored afterwards.
 */
package com.zalnelia.utils;

import android.content.Context;
import android.content.res.Resources;

import com.zalnelia.lib.baseapp.R;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ThumbnailsHolder_
    extends ThumbnailsHolder {

    private Context context_;
    private Object rootFragment_;
    private static ThumbnailsHolder_ instance_;

    private ThumbnailsHolder_(Context context) {
        context_ = context;
    }

    private ThumbnailsHolder_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static ThumbnailsHolder_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ThumbnailsHolder_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        thumbnailFrameWidth = resources_.getDimensionPixelSize(R.dimen.thumbnail_frame_width);
        thumbnailFrameHeight = resources_.getDimensionPixelSize(R.dimen.thumbnail_frame_height);
        context = context_;
        initContentResolver();
    }

}
