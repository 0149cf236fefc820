/*
 * Prepares UploadGridItemView for use. Each constructor resolves the frame dimensions and the
 * thumbnail holder. Inflating the item layout then assigns the three child views through the
 * view-changed callback. The build factories construct an instance and call onFinishInflate, so
 * the layout is present immediately; inflation from XML reaches the same method through the
 * framework.
 */
package com.zalnelia.upload;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.ThumbnailsHolder_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressWarnings("ALL")
@Deprecated
public final class UploadGridItemView_ extends UploadGridItemView
        implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating the layout twice, since build calls onFinishInflate directly and
     * the framework may also call it.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public UploadGridItemView_(Context context) {
        super(context);
        init_();
    }

    public UploadGridItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public UploadGridItemView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static UploadGridItemView build(Context context) {
        UploadGridItemView_ instance = new UploadGridItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_item_camera_upload, this);
            // Calls onViewChanged on this view so that the child view fields are assigned right
            // after inflation.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This view's notifier is installed only for the duration of init_, so the listener
        // registered below goes to it; the previous notifier is restored at the end.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = this.getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        thumbnailFrameWidth = resources_.getDimensionPixelSize(R.dimen.thumbnail_frame_width);
        thumbnailFrameHeight = resources_.getDimensionPixelSize(R.dimen.thumbnail_frame_height);
        thumbnailsHolder = ThumbnailsHolder_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a mismatched view type surfaces as a ClassCastException where
        // the caller uses the result.
        return (T) findViewById(id);
    }

    public static UploadGridItemView build(Context context, AttributeSet attrs) {
        UploadGridItemView_ instance = new UploadGridItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static UploadGridItemView build(Context context, AttributeSet attrs, int defStyle) {
        UploadGridItemView_ instance = new UploadGridItemView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Looks up the child views after inflation; the thumbnail is cast to ImageView, while the
     * markers stay plain views.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        thumbnailImageView = (ImageView) hasViews.internalFindViewById(R.id.thumbnailImageView);
        videoLeftImageView = hasViews.internalFindViewById(R.id.videoLeftImageView);
        videoRightImageView = hasViews.internalFindViewById(R.id.videoRightImageView);
    }

}
