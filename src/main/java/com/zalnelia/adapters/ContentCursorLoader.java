package com.zalnelia.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

import com.zalnelia.core.ContentsCursor;
import com.zalnelia.provider.tables.BaseTable;

/**
 * CursorLoader whose result is read through ContentsCursor: the provider's cursor is wrapped
 * unless it already is one. The content observer CursorLoader registers stays on the provider's
 * cursor, so a change under the query's notification uri reloads as usual. The uri tells the
 * provider that a loader asks, so that it attaches the parent folder and the notification uri.
 */
public class ContentCursorLoader extends CursorLoader {

    /**
     * A uri set later through setUri gets no loader flag, because only the other constructor adds
     * it.
     */
    public ContentCursorLoader(Context context) {
        super(context);
    }

    public ContentCursorLoader(Context context, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        super(context, forLoader(uri), projection, selection, selectionArgs, sortOrder);
    }

    private static Uri forLoader(Uri uri) {
        // A null uri stays null. Otherwise the flag is added after any existing query parameters.
        return uri == null ? null : uri.buildUpon()
                .appendQueryParameter(BaseTable.PROVIDER_PARAM_IS_CURSOR_LOADER, String.valueOf(true)).build();
    }

    @Override
    public ContentsCursor loadInBackground() {
        Cursor cursor = super.loadInBackground();
        if (cursor == null || cursor instanceof ContentsCursor) {
            // A null result, or one already of the right type, is passed on unchanged.
            return (ContentsCursor) cursor;
        }
        return new ContentsCursor(cursor);
    }
}
