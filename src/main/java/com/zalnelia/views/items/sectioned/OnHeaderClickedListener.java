/*
 * Callback for a tap on a group header in a sectioned list.
 */
package com.zalnelia.views.items.sectioned;

import com.zalnelia.core.GroupedContentsCursor;

public interface OnHeaderClickedListener {
    void onHeaderClicked(int groupPosition, GroupedContentsCursor groupCursor);
}
