/*
 * Wraps a ContentsCursor so the current row's history columns can be read by column name: source
 * and parent ids, history type, time, artist, album, local path and count. Leak checking is turned
 * off for the wrapper. isValidHistoryCursor reports whether the history_type column is present,
 * which callers can test before using the other getters.
 */
package com.zalnelia.core;

import com.zalnelia.executor.Executor;
import com.zalnelia.provider.tables.HistoryTable;

public class HistoryContentsCursor extends CursorWrapperEx {
    public HistoryContentsCursor(ContentsCursor wrapped) {
        super(wrapped);
        skipLeakCheck();
    }

    public ContentsCursor getContentsCursor() {
        return Executor.getIfCast(getWrappedCursor(), ContentsCursor.class, cursor -> cursor);
    }

    public boolean isValidHistoryCursor() {
        return getColumnIndex("history_type") > -1;
    }

    public String getHistorySourceId() {
        return getString("source_id");
    }

    public String getHistoryParentId() {
        return getString("parent_id");
    }

    public HistoryTable.HistoryType getHistoryType() {
        return HistoryTable.HistoryType.fromString(getString("history_type"));
    }

    public long getHistoryTime() {
        return getLong("history_time");
    }

    public String getHistoryArtist() {
        return getString("history_artist");
    }

    public String getHistoryAlbum() {
        return getString("history_album");
    }

    public String getHistoryLocalPath() {
        return getString("history_local_path");
    }

    public int getHistoryCount() {
        return getInt("history_count");
    }

    public boolean getHistoryIsTrack() {
        // A row counts as a track only when history_count is 0 and content_type is 1; any nonzero
        // count gives false.
        return getHistoryCount() == 0 && getInt("content_type") == 1;
    }
}
