/*
 * Names the segment table and its columns and builds its content URIs from the shared authority
 * URI. Each segment row refers to a task through TASK_ID and records a range given by BEGIN and
 * END alongside the loaded size, a state and error text.
 */
package com.lanvilor.sdk.download.database.table;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class SegmentTable extends BaseTable {

    private static final String SEGMENT = "segment";

    public static final String TABLE_NAME = SEGMENT;

    public static final String ID = BaseColumns._ID;
    public static final String TASK_ID = "task_id";
    public static final String STATE = "state";
    public static final String BEGIN = "begin";
    public static final String END = "end";
    public static final String LOADED_SIZE = "loaded_size";
    public static final String LAST_UPDATED_TIME = "last_updated_time";
    public static final String ERROR_INFO = "error_info";

    public static Uri CONTENT_URI() {
        return Uri.withAppendedPath(AUTHORITY_URI(), SEGMENT);
    }

    /**
     * Appends the row id as a path segment, giving the URI of one segment, so id 5 yields the
     * segment URI ending in /segment/5.
     */
    public static Uri CONTENT_URI(long id) {
        return ContentUris.withAppendedId(CONTENT_URI(), id);
    }
}
