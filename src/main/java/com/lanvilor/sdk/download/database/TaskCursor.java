/*
 * Wraps a database cursor over task rows and exposes each task column as a typed getter, reading
 * columns by the names held in TaskTable. State and type are stored as integers and turned back
 * into DownloadState and DownloadType values through those types' own lookup methods. Each getter
 * reads the row the cursor currently points at, so callers position the cursor before reading.
 */
package com.lanvilor.sdk.download.database;

import android.database.Cursor;

import com.lanvilor.sdk.download.core.DownloadState;
import com.lanvilor.sdk.download.core.DownloadType;
import com.lanvilor.sdk.download.database.table.TaskTable;
import com.zalnelia.core.CursorWrapperEx;

public class TaskCursor extends CursorWrapperEx {

    public TaskCursor(Cursor cursor) {
        super(cursor);
    }

    public Long getId() {
        return getLong(TaskTable.ID);
    }

    public String getSourceId() {
        return getString(TaskTable.SOURCE_ID);
    }

    public String getName() {
        return getString(TaskTable.NAME);
    }

    public long getSize() {
        return getLong(TaskTable.SIZE);
    }

    public DownloadState getDownloadState(){
        return DownloadState.getDownloadState(getInt(TaskTable.STATE));
    }

    /**
     * The stored column names differ from the getter names: the download URL is read from the
     * column redirect_url and the folder path from save_address.
     */
    public String getDownloadUrl(){
        return getString(TaskTable.DOWNLOAD_URL);
    }

    public String getFolderPath(){
        return getString(TaskTable.FOLDER_PATH);
    }

    public DownloadType getDownloadType(){
        return DownloadType.getDownloadType(getInt(TaskTable.DOWNLOAD_TYPE));
    }

    public long getStartedTime(){
        return getLong(TaskTable.STARTED_TIME);
    }

    public long getLastUpdatedTime(){
        return getLong(TaskTable.LAST_UPDATED_TIME);
    }

    public String getErrorInfo(){
        return getString(TaskTable.ERROR_INFO);
    }

    public String getExtraParams(){
        return getString(TaskTable.EXTRA_PARAMS);
    }
}
