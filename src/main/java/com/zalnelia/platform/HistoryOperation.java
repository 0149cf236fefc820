/*
 * Builds insert, update and delete operations for the history table and appends them to a
 * caller-owned BatchOperation, so nothing changes until the caller executes it. Insert and update
 * both log the entry and write the same seven columns. The getUri overloads address the whole
 * table, one entry by id, or one entry by id and local path.
 */
package com.zalnelia.platform;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import com.zalnelia.client.CloudHistory;
import com.zalnelia.provider.tables.HistoryTable;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;

public class HistoryOperation {

    private static final String TAG = "HistoryOperation";

    /**
     * An empty or null id falls back to the table uri, which insertHistory relies on by passing
     * null.
     */
    public static Uri getUri(String historyId) {
        return StringUtils.isEmpty(historyId) ? HistoryTable.HISTORY_URI() :
               HistoryTable.HISTORY_URI(historyId);
    }

    public static Uri getUri(String historyId, String localPath) {
        return HistoryTable.HISTORY_URI(historyId, localPath);
    }

    public static void insertHistory(CloudHistory history, boolean startGroup, BatchOperation batch) {
        Log.i(TAG, "Insert: " + history.toString());
        // Capacity 7 matches the seven columns written below.
        ContentValues values = new ContentValues(7);
        values.put("history_type", history.getHistoryType().toString());
        values.put("history_time", history.getHistoryTime());
        values.put("history_source_id", history.getSourceId());
        values.put("history_parent_id", history.getParentId());
        values.put("history_album", history.getAlbumName());
        values.put("history_artist", history.getArtistName());
        values.put("history_local_path", history.getLocalPath());

        ContentProviderOperation operation = ContentProviderOperation
                .newInsert(OperationsHelper.buildUri(getUri(null), startGroup))
                .withValues(values)
                .build();
        batch.add(operation);
    }

    public static void deleteHistory(String sourceId, boolean startGroup, BatchOperation batch) {
        // The row is addressed through getUri, so an empty sourceId resolves to the table uri.
        ContentProviderOperation operation = ContentProviderOperation
                .newDelete(OperationsHelper.buildUri(getUri(sourceId), startGroup))
                .build();
        batch.add(operation);
    }

    public static void updateHistory(String sourceId, CloudHistory history, boolean startGroup,
                                     BatchOperation batch) {
        // Addresses the entry by id only.
        updateHistory(sourceId, null, history, startGroup, batch);
    }

    public static void updateHistory(String sourceId, String localPath, CloudHistory history,
                                     boolean startGroup, BatchOperation batch) {
        Log.i(TAG, "Update: " + history.toString());
        ContentValues values = new ContentValues(7);
        values.put("history_type", history.getHistoryType().toString());
        values.put("history_time", history.getHistoryTime());
        values.put("history_source_id", history.getSourceId());
        values.put("history_parent_id", history.getParentId());
        values.put("history_album", history.getAlbumName());
        values.put("history_artist", history.getArtistName());
        values.put("history_local_path", history.getLocalPath());

        // localPath only chooses the uri form; when it is non-empty, the path placed in the uri is
        // history.getLocalPath(), not the argument.
        ContentProviderOperation operation = ContentProviderOperation
                .newUpdate(OperationsHelper.buildUri(StringUtils.isEmpty(localPath) ? getUri(sourceId) :
                                                     getUri(sourceId, history.getLocalPath()), startGroup))
                .withValues(values)
                .build();
        batch.add(operation);
    }

}
