/*
 * Collects the media entries that a multi-select adapter has checked. It walks the adapter's
 * cursor and pairs each checked row's ID with its data-column path as a MediaInfo, in cursor
 * order.
 */
package com.zalnelia.upload;

import android.database.Cursor;
import android.provider.MediaStore;

import com.zalnelia.adapters.MultiSelectCursorAdapter;
import com.zalnelia.forshared.Api;

import java.util.ArrayList;
import java.util.Set;

@Deprecated
public class ChooseMediaUtils {
    public static ArrayList<Api.MediaInfo> getSelectedMediaInfos(MultiSelectCursorAdapter adapter) {
        int checkedItemsSize = adapter.getCheckedItems().size();
        Set<Long> checkedItemsCopy = adapter.getCheckedItems();

        ArrayList<Api.MediaInfo> result = new ArrayList<Api.MediaInfo>(checkedItemsSize);

        final Cursor cursor = adapter.getCursor();
        // A null or empty cursor yields an empty list. Checked IDs with no matching row are
        // dropped, so the result can be shorter than the checked set.
        if (cursor != null && cursor.moveToFirst()) {
            int columnIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            int fileNameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);

            do {
                long id = cursor.getLong(columnIdIndex);
                if (checkedItemsCopy.contains(id)) {
                    String contentUrl = cursor.getString(fileNameIndex);
                    result.add(new Api.MediaInfo(id, contentUrl));
                }
            } while (cursor.moveToNext());
        }
        return result;
    }
}
