/*
 * setCursor keeps the given cursor for counting and derives a ContentsCursor for reading rows:
 * used as is, taken from a GroupedContentsCursor, or wrapped. isHeader and getView both position
 * that one shared cursor, so every read happens right after a moveToPosition. A recycled view
 * comes back only for a row of the same type, because there are two types and header rows are told
 * apart by the complex cursor's view type.
 */
package com.zalnelia.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalnelia.core.ComplexContentsCursor;
import com.zalnelia.core.ComplexViewType;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.GroupedContentsCursor;
import com.zalnelia.views.items.IItemsAdapter;
import com.zalnelia.views.items.IItemsPresenter;

/**
 * List adapter over a contents cursor; the items presenter creates and binds every row. Rows of a
 * ComplexContentsCursor whose view type is a header (not CONTENT or NONE) get the presenter's
 * header view. The adapter never closes a cursor: the loader that delivered it owns it.
 */
public class ContentsAdapter extends BaseAdapter implements IItemsAdapter {

    /**
     * Indices must stay below getViewTypeCount's 2, as the ListView keeps one recycle bin per
     * type.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    /**
     * Must be set before the first getView, since every row is created and bound through it.
     */
    private IItemsPresenter itemsPresenter;
    /**
     * The cursor as set; a GroupedContentsCursor counts only its file rows.
     */
    private Cursor cursor;
    /**
     * The same rows read through ContentsCursor accessors.
     */
    private ContentsCursor contentsCursor;

    public ContentsAdapter(Context context) {
    }

    @Override
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        if (cursor == null || cursor instanceof ContentsCursor) {
            contentsCursor = (ContentsCursor) cursor;
        } else if (cursor instanceof GroupedContentsCursor) {
            // Rows are read from the grouped cursor's inner contents cursor, while getCount still
            // asks the grouped one.
            contentsCursor = ((GroupedContentsCursor) cursor).getContentsCursor();
        } else {
            contentsCursor = new ContentsCursor(cursor);
        }
        // Redraws at once, so the list reads the new count and rows.
        notifyDataSetChanged();
    }

    @Override
    public ContentsCursor getContentsCursor() {
        return contentsCursor;
    }

    /**
     * Null unless the cursor set is grouped.
     */
    public GroupedContentsCursor getGroupedContentsCursor() {
        return cursor instanceof GroupedContentsCursor ? (GroupedContentsCursor) cursor : null;
    }

    @Override
    public void setItemsPresenter(IItemsPresenter itemsPresenter) {
        this.itemsPresenter = itemsPresenter;
    }

    public IItemsPresenter getItemsPresenter() {
        return itemsPresenter;
    }

    @Override
    public int getCount() {
        // A null or closed cursor counts as empty instead of failing on getCount.
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the shared cursor moved to the row, not a copy; its position changes on the next
        // move, so the caller has to read it before asking for another item.
        return contentsCursor != null && contentsCursor.moveToPosition(position) ? contentsCursor : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when rows move.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    private boolean isHeader(int position) {
        // Moves the shared cursor as a side effect; only a complex cursor can mark header rows, so
        // with any other cursor every row is an item.
        if (contentsCursor instanceof ComplexContentsCursor && contentsCursor.moveToPosition(position)) {
            ComplexViewType viewType = ((ComplexContentsCursor) contentsCursor).getViewType();
            return viewType != ComplexViewType.CONTENT && viewType != ComplexViewType.NONE;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean header = isHeader(position);
        // Moved again because isHeader does not move a plain cursor; a position past the end
        // throws.
        if (!contentsCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        View view = convertView;
        if (header) {
            ComplexContentsCursor complexCursor = (ComplexContentsCursor) contentsCursor;
            // convertView comes from the same type's recycle bin, so a header view is only reused
            // for another header.
            if (view == null) {
                view = itemsPresenter.createHeaderView(parent, complexCursor);
            }
            itemsPresenter.bindHeader(view, complexCursor);
        } else {
            if (view == null) {
                view = itemsPresenter.createItemView();
            } else {
                // Lets the presenter reset a reused row before it is bound to its new data.
                itemsPresenter.onViewRecycled(view);
            }
            itemsPresenter.bind(view, contentsCursor);
        }
        return view;
    }
}
