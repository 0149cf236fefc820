/*
 * Presents the rows of a ContentsAdapter as a sticky-header grid, with one section per group of a
 * GroupedContentsCursor. setCursor rebuilds the sections from the cursor, then hands the cursor to
 * the wrapped adapter. Both steps run inside a beginUpdate/cancelUpdate pair, so the grid gets a
 * single change notification at the end. Presenter and cursor getters are passed straight to the
 * wrapped adapter.
 */
package com.zalnelia.views.items.sectioned;

import android.content.Context;
import android.database.Cursor;

import com.zalnelia.adapters.ContentsAdapter;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.GroupedContentsCursor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.views.items.IItemsAdapter;
import com.zalnelia.views.items.IItemsPresenter;

import dev.dworks.libs.astickyheader.SimpleSectionedGridAdapter;

public class ContentsSectionedGridAdapter extends SimpleSectionedGridAdapter implements IItemsAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = "SectionedGridAdapter";

    private final ContentsAdapter contentsAdapter;
    private final OnHeaderClickedListener onHeaderClickedListener;

    /**
     * Nesting depth of update blocks. notifyDataSetChanged reaches the base class only when this
     * is zero, so each beginUpdate needs a matching cancelUpdate, or notifications stay blocked.
     */
    private int updateDisabledLevel = 0;

    public ContentsSectionedGridAdapter(Context context, ContentsAdapter contentsAdapter, OnHeaderClickedListener onHeaderClickedListener) {
        super(context, contentsAdapter, R.layout.view_group_grid_header, R.id.header_layout, R.id.titleTextView);

        this.contentsAdapter = contentsAdapter;
        this.onHeaderClickedListener = onHeaderClickedListener;
    }

    /**
     * Builds one Section per group from the group's start position and name. The cursor has to be
     * moved to each group before getName reads it. For example, groups starting at 0 and 5 named A
     * and B give sections (0, A) and (5, B). A null or ungrouped cursor clears all sections.
     */
    public void updateSections(Cursor cursor) {

        if (cursor != null && cursor instanceof GroupedContentsCursor) {
            GroupedContentsCursor groupedCursor = (GroupedContentsCursor) cursor;

            int groupsCount = groupedCursor.getGroupsCount();
            Integer[] groupsStartPositions = groupedCursor.getGroupsStartPositions();

            Section[] sections = new Section[groupsCount];
            for (int i = 0; i < groupsCount; i++) {
                groupedCursor.moveToGroupsPosition(i);
                sections[i] = new Section(groupsStartPositions[i], groupedCursor.getName());
            }

            setSections(sections);
        } else {
            setSections(new Section[0]);
        }
    }

    @Override
    public void setItemsPresenter(IItemsPresenter itemsPresenter) {
        this.contentsAdapter.setItemsPresenter(itemsPresenter);
    }

    public ContentsCursor getContentsCursor() {
        return this.contentsAdapter.getContentsCursor();
    }

    @Override
    public void notifyDataSetChanged() {
        if (updateDisabledLevel == 0)
            super.notifyDataSetChanged();
    }

    public void beginUpdate() {
        this.updateDisabledLevel += 1;
    }

    /**
     * Leaves one update level. The notification it sends reaches the grid only once the outermost
     * block has closed.
     */
    public void cancelUpdate() {
        this.updateDisabledLevel -= 1;
        notifyDataSetChanged();
    }

    @Override
    public void setCursor(Cursor cursor) {
        // Sections are rebuilt before the wrapped adapter sees the new cursor. The finally block
        // restores the counter even if either step throws, so later notifications are not left
        // blocked.
        beginUpdate();
        try {
            updateSections(cursor);
            this.contentsAdapter.setCursor(cursor);
        } finally {
            cancelUpdate();
        }
    }

    public GroupedContentsCursor getGroupedCursor() {
        return this.contentsAdapter.getGroupedContentsCursor();
    }

}
