package com.zalnelia.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import java.util.HashSet;
import java.util.Set;

/**
 * Cursor adapter whose rows are checked and unchecked by a tap; the checked rows are kept as a
 * set of their _id values, so the selection survives a new cursor of the same items. Subclasses
 * read their column indices in updateColumnIndices, which runs for every cursor set.
 */
@Deprecated
public abstract class MultiSelectCursorAdapter extends SimpleCursorAdapter {

    private final Set<Long> checkedItems = new HashSet<>();
    private final Callback callback;

    public MultiSelectCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags,
                                    Callback callback) {
        super(context, layout, c, from, to, flags);
        this.callback = callback;
        // This runs from the constructor, before the subclass's own field initializers. The cursor
        // may be null here.
        updateColumnIndices(c);
    }

    protected abstract void updateColumnIndices(Cursor c);

    @Override
    public Cursor swapCursor(Cursor c) {
        Cursor old = super.swapCursor(c);
        // The cursor may be null after a swap.
        updateColumnIndices(c);
        return old;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        // Every cursor needs an _id column, or binding throws. The click listener makes the whole
        // row the toggle.
        final long id = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
        view.setOnClickListener(v -> toggle(id));
    }

    /**
     * Checks an unchecked id or unchecks a checked one, redraws the rows and tells the callback.
     */
    void toggle(long id) {
        // A failed remove means the id was unchecked, so one lookup decides both directions.
        if (!checkedItems.remove(id)) {
            checkedItems.add(id);
        }
        notifyDataSetChanged();
        // The callback gets the count after the change and must not be null.
        callback.onCheckedItemsChanged(checkedItems.size());
    }

    /**
     * A copy, so callers may keep it while the selection changes.
     */
    public Set<Long> getCheckedItems() {
        return new HashSet<>(checkedItems);
    }

    public interface Callback {
        void onCheckedItemsChanged(int checkedCount);
    }
}
