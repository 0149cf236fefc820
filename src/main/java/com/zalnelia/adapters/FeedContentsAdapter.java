package com.zalnelia.adapters;

/**
 * Listener types of the feed rows (FeedListViewView).
 */
@Deprecated
public class FeedContentsAdapter {

    /**
     * Set on a feed row; the row holds it for its item actions.
     */
    public interface IFeedItemListener {
    }

    /**
     * Implemented by a feed row to be told that the item at a position was selected.
     */
    public interface IFeedViewListener {
        void onItemSelected(int position);
    }
}
