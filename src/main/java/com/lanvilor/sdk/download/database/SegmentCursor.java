package com.lanvilor.sdk.download.database;

import android.database.Cursor;

import com.lanvilor.sdk.download.core.DownloadState;
import com.lanvilor.sdk.download.database.table.SegmentTable;
import com.zalnelia.core.CursorWrapperEx;

/**
 * Typed accessors for rows of the segment table, named like the getters of Segment.
 */
public class SegmentCursor extends CursorWrapperEx {

    public SegmentCursor(Cursor cursor) {
        super(cursor);
    }

    public Long getId() {
        return getLong(SegmentTable.ID);
    }

    public Long getTaskId() {
        return getLong(SegmentTable.TASK_ID);
    }

    public DownloadState getDownloadState() {
        return DownloadState.getDownloadState(getInt(SegmentTable.STATE));
    }

    public long getBegin() {
        return getLong(SegmentTable.BEGIN);
    }

    public long getEnd() {
        return getLong(SegmentTable.END);
    }

    public long getLoadedSize() {
        return getLong(SegmentTable.LOADED_SIZE);
    }

    public long getLastUpdatedTime() {
        return getLong(SegmentTable.LAST_UPDATED_TIME);
    }

    public String getErrorInfo() {
        return getString(SegmentTable.ERROR_INFO);
    }
}
