/*
 * Names the task table and its columns and builds its content URIs from the shared authority URI;
 * TaskCursor reads task rows through these column names.
 */
package com.lanvilor.sdk.download.database.table;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class TaskTable extends BaseTable {

    private static final String TASK = "task";
    public static final String TABLE_NAME = TASK;

    public static final String ID = BaseColumns._ID;
    public static final String SOURCE_ID = "source_id";
    public static final String NAME = "name";
    public static final String SIZE = "size";
    public static final String STATE = "state";
    /**
     * Constant names and stored names differ here: DOWNLOAD_URL is stored as redirect_url and
     * FOLDER_PATH as save_address, so queries must use the values rather than the constant names.
     */
    public static final String DOWNLOAD_URL = "redirect_url";
    public static final String FOLDER_PATH = "save_address";
    public static final String DOWNLOAD_TYPE = "download_type";
    public static final String STARTED_TIME = "started_time";
    public static final String LAST_UPDATED_TIME = "last_updated_time";
    public static final String ERROR_INFO = "error_info";
    public static final String EXTRA_PARAMS = "extra_params";

    public static Uri CONTENT_URI() {
        return Uri.withAppendedPath(AUTHORITY_URI(), TASK);
    }

    /**
     * Gives the URI of one task row by appending its id to the table URI.
     */
    public static Uri CONTENT_URI(long id) {
        return ContentUris.withAppendedId(CONTENT_URI(), id);
    }
}
