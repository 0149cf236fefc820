/*
 * Content-loading progress bar that can also hide itself after a given time. show and showNow post
 * a one-time delayed hide with that time as delay, and mPostedHideAfterShow keeps later calls from
 * posting another until hide runs or cancels it.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.ContentLoadingProgressBar;

public class ContentLoadingMaxProgressBar extends ContentLoadingProgressBar {

    boolean mPostedHideAfterShow = false;

    private static final int MIN_SHOW_TIME = 500;

    public ContentLoadingMaxProgressBar(Context context) {
        super(context);
    }

    public ContentLoadingMaxProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final Runnable mDelayedHideAfterShow = () -> {
        mPostedHideAfterShow = false;
        hide();
    };

    @Override
    public synchronized void hide() {
        // Cancelling the pending auto-hide and clearing the flag lets the next show schedule a new
        // one.
        removeCallbacks(mDelayedHideAfterShow);
        mPostedHideAfterShow = false;
        super.hide();
    }

    public synchronized void hideNow() {
        hide();
        // The superclass may defer hiding to honour its minimum display time; setting GONE hides
        // the bar at once.
        setVisibility(GONE);
    }

    public synchronized void showNow(long time) {
        // Times of 500 ms or less are ignored entirely; longer ones make the bar visible at once
        // rather than through the superclass's delayed show.
        if (time > MIN_SHOW_TIME) {
            setVisibility(VISIBLE);
            internalShow(time);
        }
    }

    public synchronized void show(long time) {
        super.show();
        internalShow(time);
    }

    private void internalShow(long time) {
        if (!mPostedHideAfterShow) {
            postDelayed(mDelayedHideAfterShow, time);
            mPostedHideAfterShow = true;
        }
    }
}
