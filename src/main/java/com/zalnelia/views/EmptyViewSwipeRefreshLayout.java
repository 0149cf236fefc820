/*
 * Centres the content of the FrameLayout child with id items_container at a fixed width, and lets
 * the pull-to-refresh gesture depend on whether the list inside that container can scroll up. The
 * container is looked up once after inflation, then read by both measuring and the scroll check,
 * so the view must come from a layout that holds it.
 */
package com.zalnelia.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalnelia.lib.baseapp.R;

public class EmptyViewSwipeRefreshLayout extends SwipeRefreshLayout {
    private FrameLayout itemsContainer;

    public EmptyViewSwipeRefreshLayout(Context context) {
        super(context);
    }

    public EmptyViewSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This runs only after XML inflation; until then the field is null, and measuring or the
        // scroll check would fail.
        itemsContainer = (FrameLayout) findViewById(R.id.items_container);
    }

    @Override
    public void onMeasure(int width, int height) {
        super.onMeasure(width, height);
        // The leftover width is split equally: a measured width of 1080 and a dimension of 600
        // give 240 on each side. A zero dimension leaves the padding unchanged.
        final int childSize = (int) getResources().getDimension(R.dimen.items_view_width);
        if (childSize > 0 && getMeasuredWidth() > 0) {
            int pad = (getMeasuredWidth() - childSize) / 2;
            itemsContainer.setPadding(pad, 0, pad, 0);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        // A hidden or empty container returns false, so pulling is always allowed; only the
        // container's first child is tested.
        return itemsContainer.getVisibility() == View.VISIBLE && itemsContainer.getChildCount()>0
                && canScroll(itemsContainer.getChildAt(0));
    }

    private boolean canScroll(View view) {
        if (view instanceof ListView) {
            ListView listView = (ListView)view;
            // Before API 14 the list counts as scrolled when its first visible row is past
            // position 0 or its top row sits above the top padding.
            if (Build.VERSION.SDK_INT < 14) {
                return (listView.getChildCount() > 0
                        && (listView.getFirstVisiblePosition() > 0
                        || listView.getChildAt(0).getTop() < listView.getPaddingTop()));
            } else {
                return ViewCompat.canScrollVertically(listView, -1);
            }
        } else if (view instanceof GridView) {
            GridView gridView = (GridView) view;
            if (Build.VERSION.SDK_INT < 14) {
                return (gridView.getChildCount() > 0
                        && (gridView.getFirstVisiblePosition() > 0
                        || gridView.getChildAt(0).getTop() < gridView.getPaddingTop()));
            } else {
                return ViewCompat.canScrollVertically(gridView, -1);
            }
        } else {
            // Any first child other than a ListView or GridView makes the scroll check throw.
            throw new IllegalArgumentException("Scroll check is not implemented for: " + view);
        }
    }
}
