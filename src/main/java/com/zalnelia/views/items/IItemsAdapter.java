/*
 * A ListAdapter that exposes its ContentsCursor and accepts a replacement cursor and an
 * IItemsPresenter.
 */
package com.zalnelia.views.items;

import android.database.Cursor;
import android.widget.ListAdapter;

import com.zalnelia.core.ContentsCursor;

public interface IItemsAdapter extends ListAdapter {
    void notifyDataSetChanged();

    ContentsCursor getContentsCursor();

    void setItemsPresenter(IItemsPresenter model);

    void setCursor(Cursor cursor);

}
