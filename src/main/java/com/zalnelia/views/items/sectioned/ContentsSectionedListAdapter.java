/*
 * Presents the rows of a ContentsAdapter as a sticky-header list, with header rows at the start
 * positions of the groups in a GroupedContentsCursor. setCursor rebuilds the sections and swaps
 * the wrapped adapter's cursor inside a beginUpdate/cancelUpdate pair, which holds back
 * notifyDataSetChanged until the outermost pair closes. getView draws header rows itself through
 * the wrapped adapter's IItemsPresenter and leaves item rows to the base class. Header clicks are
 * reported with the group index and the shared grouped cursor.
 */
package com.zalnelia.views.items.sectioned;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.zalnelia.adapters.ContentsAdapter;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.GroupedContentsCursor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.views.items.IItemsAdapter;
import com.zalnelia.views.items.IItemsPresenter;

import dev.dworks.libs.astickyheader.SectionedListAdapter;

public class ContentsSectionedListAdapter extends SectionedListAdapter implements IItemsAdapter  {

    @SuppressWarnings("unused")
    private static final String TAG = "SectionedListAdapter";

    private final ContentsAdapter contentsAdapter;
    private final OnHeaderClickedListener onHeaderClickedListener;

    /**
     * Count of open update blocks. Change notifications are dropped while it is above zero, so
     * every beginUpdate must be matched by a cancelUpdate.
     */
    private int updateDisabledLevel = 0;

    public ContentsSectionedListAdapter(Context context, ContentsAdapter contentsAdapter, OnHeaderClickedListener onHeaderClickedListener) {
        super(context, R.layout.view_group_header, R.id.titleTextView, contentsAdapter);

        this.contentsAdapter = contentsAdapter;
        this.onHeaderClickedListener = onHeaderClickedListener;
    }

    /**
     * Creates one section per group, pairing the group's start position with the name read after
     * moving the cursor to that group. A section is created only when that move succeeds. For
     * example, groups at 0 and 3 named X and Y give (0, X) and (3, Y). A null or ungrouped cursor
     * yields no sections.
     */
    public void updateSections(Cursor cursor) {
        if (cursor != null && cursor instanceof GroupedContentsCursor) {
            GroupedContentsCursor groupedCursor = (GroupedContentsCursor) cursor;

            int groupsCount = groupedCursor.getGroupsCount();
            Integer[] groupsStartPositions = groupedCursor.getGroupsStartPositions();
            Section[] sections = new Section[groupsCount];
            for (int i = 0; i < groupsCount; i++) {
                if(groupedCursor.moveToGroupsPosition(i))
                    sections[i] = new Section(groupsStartPositions[i], groupedCursor.getName());
            }

            setSections(sections);
        } else {
            setSections(new Section[0]);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // For header rows, a recycled view is reused; otherwise the presenter creates a new header
        // view. The view is tagged with its adapter position.
        if (isSectionHeaderPosition(position)) {
            IItemsPresenter itemsPresenter = this.contentsAdapter.getItemsPresenter();

            view = convertView != null ? convertView : itemsPresenter.createHeaderView();
            view.setTag(position);

            GroupedContentsCursor groupedCursor = this.getGroupedCursor();
            // Maps the adapter position to a group index and moves the shared cursor there, so
            // bindHeader reads that group's data.
            final int groupPosition = groupedCursor.getGroupPositionByItemPosition(position);
            groupedCursor.moveToGroupsPosition(groupPosition);
            itemsPresenter.bindHeader(view, this.getGroupedCursor());
            
            if (onHeaderClickedListener != null) {
                // The listener gets the captured group index and the shared cursor. The cursor's
                // position at click time is wherever the last move left it.
                view.setOnClickListener(v -> onHeaderClickedListener.onHeaderClicked(groupPosition, groupedCursor));
            }
        } else {
            // Item rows are built by the base class and also tagged with their position.
            view = super.getView(position, convertView, parent);
            view.setTag(position);
        }

        return view;
    }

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
     * Closes one update level, then asks for a notification, which goes through only when no level
     * is left open.
     */
    public void cancelUpdate() {
        this.updateDisabledLevel -= 1;
        notifyDataSetChanged();
    }

    @Override
    public void setCursor(Cursor cursor) {
        // Sections change before the wrapped cursor does. The finally block keeps the counter
        // balanced even if the swap throws.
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
