/*
 * Fragment contract that takes a selected source id and exposes a feed cursor.
 */
package com.zalnelia.fragments;

import com.zalnelia.core.FeedContentsCursor;

public interface IFeedFragment extends IFragment {
    void setSelectedSourceId(String sourceId);

    FeedContentsCursor getFeedContentsCursor();
}
