/*
 * Reads and writes history rows through the app's content resolver. updateHistory looks up an
 * existing row, then queues either an update or an insert in a BatchOperation. It executes the
 * batch and, in its completion callback, registers HISTORY_CONTENT_URI for notification and runs
 * the caller's Runnable. Each lookup queries HISTORY_URI filtered by history_source_id, and for
 * some types also history_local_path, and maps only the first matching row through
 * cloudHistoryFromCursor.
 */
package com.zalnelia.platform;

import android.database.Cursor;
import android.net.Uri;

import com.zalnelia.client.CloudHistory;
import com.zalnelia.provider.tables.HistoryTable;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

public class HistoryProcessor {

    /**
     * The class lock covers the whole lookup-then-write sequence, so concurrent callers run this
     * method one at a time.
     */
    public synchronized static void updateHistory(String parentId, CloudHistory data, final Runnable runnable) {
        final BatchOperation batch = new BatchOperation();
        CloudHistory old = null;
        // LIBRARY_DEVICE rows are keyed by source id plus local path, so one source can have
        // several rows, one per path; every other type is looked up by source id alone.
        switch (data.getHistoryType()) {
            case LIBRARY_DEVICE:
                old = getCloudHistory(parentId, data.getLocalPath());
                break;
            default:
                old = getCloudHistory(parentId);
                break;
        }

        if (old != null) {
            switch (data.getHistoryType()) {
                case LIBRARY_DEVICE:
                    // A row at the same local path is updated in place; otherwise a new row is
                    // added beside the old one.
                    if (StringUtils.equals(data.getLocalPath(), old.getLocalPath())) {
                        HistoryOperation.updateHistory(parentId, data.getLocalPath(), data, true, batch);
                    } else {
                        HistoryOperation.insertHistory(data, true, batch);
                    }
                    break;
                default:
                    HistoryOperation.updateHistory(parentId, data, true, batch);
            }
        } else {
            HistoryOperation.insertHistory(data, true, batch);
        }

        // The Runnable is invoked only from inside this callback, after the URI is added, and may
        // be null.
        batch.execute(notifyTo -> {
            notifyTo.add(HistoryTable.HISTORY_CONTENT_URI());
            if(runnable!=null){
                runnable.run();
            }
        });
    }

    /**
     * HistoryType.NONE acts as a wildcard: for a stored row of type LIBRARY_DEVICE, passing NONE
     * returns it, while passing any other non-matching type returns null.
     */
    public static CloudHistory getCloudHistory(String parentId, HistoryTable.HistoryType type) {
        final CloudHistory oldHistoryData = getCloudHistory(parentId);
        if (oldHistoryData != null && (type == HistoryTable.HistoryType.NONE || oldHistoryData.getHistoryType() == type)) {
            return oldHistoryData;
        }
        return null;
    }

    /**
     * Returns the first row whose history_source_id equals the argument, or null when there is no
     * match or the query gives no cursor; the cursor is closed on every path, including after
     * mapping.
     */
    public static CloudHistory getCloudHistory(String locaPath) {
        Uri.Builder builder = HistoryTable.HISTORY_URI().buildUpon();
        Cursor c = PackageUtils.getContentResolver().query(builder.build(),
                null,
                "history_source_id=?",
                new String[]{locaPath},
                null);
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    return cloudHistoryFromCursor(c);
                }
            }
        } finally {
            if (c != null){
                c.close();
            }
        }

        return null;
    }

    /**
     * Counts all history rows by querying only the _id column; a null cursor yields 0.
     */
    public static int getCloudHistoryCount(){
        Uri.Builder builder = HistoryTable.HISTORY_URI().buildUpon();
        final String[] PROJECTION_COUNT = new String[]{"_id"};
        Cursor c = PackageUtils.getContentResolver().query(
                builder.build(),
                PROJECTION_COUNT,
                null,
                null,
                null);
        try {
            if (c != null){
                return c.getCount();
            }
        } finally {
            if (c != null){
                c.close();
            }
        }

        return 0;
    }

    /**
     * String.valueOf turns a null argument into the text "null" rather than passing null as a
     * selection argument.
     */
    public static CloudHistory getCloudHistory(String locaPath, String filePath) {
        Uri.Builder builder = HistoryTable.HISTORY_URI().buildUpon();
        Cursor c = PackageUtils.getContentResolver().query(builder.build(),
                null,
                "history_source_id=? AND history_local_path=?",
                new String[]{String.valueOf(locaPath), String.valueOf(filePath)},
                null);
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    return cloudHistoryFromCursor(c);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * The cursor must already be positioned on a row; getColumnIndexOrThrow throws
     * IllegalArgumentException if any of the listed columns is missing from the projection.
     */
    public static CloudHistory cloudHistoryFromCursor(final Cursor cursor) {
        final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        final HistoryTable.HistoryType historyType = HistoryTable.HistoryType.fromString(cursor.getString(cursor.getColumnIndexOrThrow("history_type")));
        final long historyTime = cursor.getLong(cursor.getColumnIndexOrThrow("history_time"));
        final String historySourceId = cursor.getString(cursor.getColumnIndexOrThrow("history_source_id"));
        final String historyParentId = cursor.getString(cursor.getColumnIndexOrThrow("history_parent_id"));
        final String historyAlbum = cursor.getString(cursor.getColumnIndexOrThrow("history_album"));
        final String historyArtist = cursor.getString(cursor.getColumnIndexOrThrow("history_artist"));
        final String historyLocalPath = cursor.getString(cursor.getColumnIndexOrThrow("history_local_path"));
        return new CloudHistory(id, historyType, historyTime, historySourceId, historyParentId, historyAlbum, historyArtist, historyLocalPath);
    }

    public static void saveHistory(final String historySourceId, final String parentId, final HistoryTable.HistoryType type, final Long time, final String album, final String artist, final String filepath) {
        // Id 0 marks an unsaved record; historySourceId is passed to updateHistory as the lookup
        // key.
        final CloudHistory data = new CloudHistory(0, type,
                time, historySourceId, parentId, album, artist, filepath);
        updateHistory(historySourceId, data, null);
    }

    /**
     * Queues the delete and executes the batch with no notify callback.
     */
    public static void removeHistory(final String locaPath) {
        final BatchOperation batch = new BatchOperation();
        HistoryOperation.deleteHistory(locaPath, true, batch);
        batch.execute(null);
    }
}
