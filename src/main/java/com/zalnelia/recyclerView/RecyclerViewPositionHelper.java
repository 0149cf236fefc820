/*
 * Reads and sets a RecyclerView's scroll position as a fraction of its vertical scroll range, and
 * finds the adapter positions of the first and last visible or fully visible children. The layout
 * manager is read once, in the constructor, so one attached later is not seen here. All four find
 * methods go through findOneVisibleChild, which picks a vertical or horizontal OrientationHelper
 * and scans children forward or backward. setRelativePosition does its work in a task handed to
 * Executor.runInUIThreadAsync, and hands over a new task while the range is still zero.
 */
package com.zalnelia.recyclerView;

import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnelia.executor.Executor;

public class RecyclerViewPositionHelper {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;


    RecyclerViewPositionHelper (RecyclerView mRecyclerView) {
        recyclerView = mRecyclerView;
        // This stays null if no layout manager was set; only getItemCount checks for that, so the
        // find and scroll methods need it to be non-null.
        layoutManager = recyclerView.getLayoutManager();
    }


    /**
     * Creates a {@link RecyclerView} positional helper.
     *
     * @param recyclerView The target {@link RecyclerView} instance.
     */
    @SuppressWarnings("unused")
    public static RecyclerViewPositionHelper createHelper(RecyclerView recyclerView) {
        return new RecyclerViewPositionHelper(recyclerView);
    }


    /**
     * Returns the relative scroll position of the center of the visible area.
     *
     * @return Relative scroll position
     */
    public float getRelativePosition() {
        int current = recyclerView.computeVerticalScrollRange();
        int extent = recyclerView.computeVerticalScrollExtent();
        int currentPos = recyclerView.computeVerticalScrollOffset();
        int centeredPos = currentPos + extent / 2;

        // Example: with range 1000, extent 200 and offset 300, the centre is at 400 and the result
        // is 0.4; with a range of 0 the float division gives infinity or NaN instead of throwing.
        return (float) centeredPos / (float) current;
    }


    /**
     * Sets the relative scroll position on the UI thread.
     * While the scroll range is not known yet, the call is posted again.
     *
     * @param relativePosition The relative position
     */
    public void setRelativePosition(float relativePosition) {
        Executor.runInUIThreadAsync(() -> {
            final int current = recyclerView.computeVerticalScrollRange();
            if (current > 0) {
                int extent = recyclerView.computeVerticalScrollExtent();
                int targetPos = Math.round(relativePosition * current);
                // Example: 0.4 with range 1000 and extent 200 gives targetPos 400 and deltaPos
                // 300, the amount passed to scrollBy.
                int deltaPos = targetPos - extent / 2;

                recyclerView.scrollBy(0, deltaPos);

            } else {
                // Each retry goes through runInUIThreadAsync again, and there is no limit on the
                // number of tries.
                setRelativePosition(relativePosition);
            }
        });
    }


    public int getItemCount() {
        return layoutManager == null ? 0 : layoutManager.getItemCount();
    }


    public int findFirstVisibleItemPosition() {
        final View child = findOneVisibleChild(0, layoutManager.getChildCount(), false, true);
        // Maps the found child view to its adapter position, and gives NO_POSITION when no child
        // matched.
        return child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
    }


    public int findFirstCompletelyVisibleItemPosition() {
        final View child = findOneVisibleChild(0, layoutManager.getChildCount(), true, true);
        return child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
    }


    public int findLastVisibleItemPosition() {
        // Scans from the last child index down to 0; with no children, fromIndex and toIndex are
        // both -1, so the loop is skipped and the result is NO_POSITION.
        final View child = findOneVisibleChild(layoutManager.getChildCount() - 1, -1, false, true);
        return child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
    }


    public int findLastCompletelyVisibleItemPosition() {
        final View child = findOneVisibleChild(layoutManager.getChildCount() - 1, -1, true, true);
        return child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
    }


    /**
     * Returns the first child in scan order that overlaps the padded area; when completelyVisible
     * is set, it returns the first child that lies fully inside, else the first partly visible one
     * if acceptPartiallyVisible allows, else null.
     */
    View findOneVisibleChild(int fromIndex, int toIndex, boolean completelyVisible, boolean acceptPartiallyVisible) {
        OrientationHelper helper;

        if (layoutManager.canScrollVertically()) {
            helper = OrientationHelper.createVerticalHelper(layoutManager);
        } else {
            helper = OrientationHelper.createHorizontalHelper(layoutManager);
        }

        final int start = helper.getStartAfterPadding();
        final int end = helper.getEndAfterPadding();
        // toIndex is exclusive: a forward scan goes 0 up to count-1 and a backward scan goes
        // count-1 down to 0.
        final int next = toIndex > fromIndex ? 1 : -1;

        View partiallyVisible = null;
        for (int i = fromIndex; i != toIndex; i += next) {
            final View child = layoutManager.getChildAt(i);
            final int childStart = helper.getDecoratedStart(child);
            final int childEnd = helper.getDecoratedEnd(child);


            // The bounds are strict, so a child that ends exactly at start does not count; with
            // start 0 and end 1000, a child at 950..1100 overlaps but is not complete.
            if (childStart < end && childEnd > start) {
                if (completelyVisible) {
                    if (childStart >= start && childEnd <= end) {
                        return child;
                    } else if (acceptPartiallyVisible && partiallyVisible == null) {
                        // Keeps only the earliest partly visible child in scan order, as the
                        // fallback to return.
                        partiallyVisible = child;
                    }

                } else {
                    return child;
                }
            }
        }

        return partiallyVisible;
    }


    public void scrollToPosition(int position) {
        layoutManager.scrollToPosition(position);
    }
}
