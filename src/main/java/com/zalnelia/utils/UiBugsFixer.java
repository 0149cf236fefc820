/*
 * Works around grid bottom padding before Honeycomb. On those devices the bottom padding is
 * removed at once. A scroll listener then puts it back only while the last item is visible, and
 * takes it off again otherwise. The listener replaces any existing one, so the caller passes the
 * previous listener and each scroll callback is forwarded to it after the padding check.
 */
package com.zalnelia.utils;

import android.os.Build;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * Fixes some UI bugs
 * 
 */
@Deprecated
public class UiBugsFixer {

    /**
     * Evaluated once, at class load, from the device's SDK level.
     */
    private static final boolean PRE_HONEYCOMB = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    /**
     * Adds gridview support for bottom padding on pre-honeycomb
     * 
     * @param gridView
     */
    public static void fixGridViewWithBottomPadding(final GridView gridView,
	    final AbsListView.OnScrollListener oldOnScrollListener) {
	if (PRE_HONEYCOMB) {
	    gridView.setVerticalFadingEdgeEnabled(false);

	    // The original padding is captured before it is changed, so the listener can restore
	    // exactly these values later.
	    final int leftPadding = gridView.getPaddingLeft();
	    final int rightPadding = gridView.getPaddingRight();
	    final int topPadding = gridView.getPaddingTop();
	    final int bottomPadding = gridView.getPaddingBottom();

	    // reset bottom padding:
	    gridView.setPadding(leftPadding, topPadding, rightPadding, 0);

	    gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		    if (oldOnScrollListener != null)
			oldOnScrollListener.onScrollStateChanged(view, scrollState);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		    // True when the last adapter item is on screen, e.g. first visible 10 plus 8 visible
		    // equals 18 total.
		    if (firstVisibleItem + visibleItemCount == totalItemCount) {
			// add padding
			if (gridView.getPaddingBottom() == 0) {
			    gridView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
			}
		    } else {
			// remove padding
			if (gridView.getPaddingBottom() != 0) {
			    gridView.setPadding(leftPadding, topPadding, rightPadding, 0);
			}
		    }

		    if (oldOnScrollListener != null)
			oldOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	    });
	}

    }
}
