package com.zalnelia.recyclerView;

import android.database.Cursor;
import android.view.View;

import com.zalnelia.core.ContentsCursor;
import com.zalnelia.utils.Log;
import com.zalnelia.views.items.ItemsView;
import com.zalnelia.views.items.list.ListItemMenuView;

import java.lang.reflect.Method;

/**
 * Contract for adapters showing a cursor with an optional custom header and bottom padding row.
 */
public interface IComplexContentsAdapter {
    /**
     * Creates the adapter through its static createInstance method by reflection. Any lookup or
     * invocation error becomes an IllegalStateException.
     */
    static IComplexContentsAdapter askFor() {
        try {
            Class<?> cl = Class.forName("com.zalnelia.recyclerView.ComplexContentsAdapter");
            Method getInstanceMethod = cl.getMethod("createInstance");
            return (IComplexContentsAdapter)getInstanceMethod.invoke(cl);
        }
        catch (Exception ex) {
            Log.w(IComplexContentsAdapter.class.getSimpleName(), "ComplexContentsAdapter cannot be find: " + ex.getMessage());
            throw new IllegalStateException("Can not create ComplexContentsAdapter");
        }
    }

    /**
     * replaces the cursor in the adapter with the given cursor
     *
     * @param cursor    The new cursor to be used.
     * @return the previous cursor, or null if the cursor did not change
     */
    Cursor swapCursor(Cursor cursor);

    /**
     * Contents cursor
     *
     * @return ContentsCursor
     */
    ContentsCursor getContentsCursor();

    /**
     * Number of cursor rows, excluding header and padding; 0 when there is no cursor.
     */
    int getCount();

    /**
     * Set custom HeaderView type
     *
     * @param headerViewType       header view type
     */
    void setCustomHeader(int headerViewType);

    /**
     * Remove HeaderView
     */
    void removeCustomHeader();

    /**
     * Change Header item text with resource string id
     */
    void setHeaderTracksId(int resId);

    /**
     * Show Placeholder
     */
    void showPlaceholder(boolean show);

    /**
     * Setting Network status
     */
    void setNoConnection(boolean isNoConnection);

    /**
     * Show Bottom padding view
     */
    void showBottomPadding(boolean show, boolean notifyChange);

    /**
     * Redraw all items view
     */
    void redrawAllItems();

    void setMenuCallback(ListItemMenuView.IMenuCallback menuCallback);

    void setItemsViewHolder(ItemsView.IItemsViewHolder holder);

    /**
     * Set onClickListener for Retry button
     *
     * @param listener  onClickListener
     */
    void setRetryClickListener(View.OnClickListener listener);
}
