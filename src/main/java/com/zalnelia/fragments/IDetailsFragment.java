/*
 * Contract for a details screen with a selected preview. The preview can be set by position or by
 * source id, and each setter returns a boolean. It also exposes its cursor and toolbars.
 */
package com.zalnelia.fragments;

import androidx.appcompat.widget.Toolbar;

import com.zalnelia.core.ContentsCursor;
import com.zalnelia.views.ToolbarWithActionMode;

public interface IDetailsFragment extends IFragment {
    boolean notifySelectedSourceIdChanged(String sourceId);

    ContentsCursor getContentsCursor();

    Toolbar getToolbar();

    ToolbarWithActionMode getToolbarWithActionMode();

    void updateUI();

    void notifyDataCursorChanged();

    boolean setSelectedPreviewPosition(int position);

    boolean setSelectedPreviewSourceId(String sourceId);

    int getSelectedPreviewPosition();

    boolean isToolbarVisible();
}
