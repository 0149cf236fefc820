/*
 * Stores download Task objects as rows of the task table through the download service's content
 * provider, and rebuilds them from query cursors. Each read builds a selection string and
 * arguments, then queries. It maps rows through cursorToTask and closes the cursor in a finally
 * block. Writes go through convertToContentValues. addTask stamps the times and takes the new id
 * from the inserted row's URI, while updateTask writes only when the task has an id, so a task
 * must be added before updates reach the table. One shared instance is created lazily by
 * getInstance.
 */
package com.lanvilor.sdk.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvilor.sdk.client.GsonFactory;
import com.lanvilor.sdk.download.core.DownloadState;
import com.lanvilor.sdk.download.core.DownloadType;
import com.lanvilor.sdk.download.core.tasks.ErrorInfo;
import com.lanvilor.sdk.download.database.TaskCursor;
import com.lanvilor.sdk.download.database.table.TaskTable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TaskProcessor implements ITaskProcessor{

    private static TaskProcessor instance;

    public static TaskProcessor getInstance(){
        if (instance == null){
            synchronized (TaskProcessor.class) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from each creating an instance.
                if (instance == null) {
                    instance = new TaskProcessor();
                }
            }
        }
        return instance;
    }


    private TaskProcessor() {
        //for singleton
    }

    @Override
    public Task getTask(long taskId) {

        // The row id is carried in the URI, so no selection or arguments are needed.
        Uri uri = TaskTable.CONTENT_URI(taskId);
        String selection = null;
        String[] selectionArgs = null;

        Cursor cursor = DownloadService.getInstance().getDownloadProvider().query(uri, null,
                selection, selectionArgs, null);

        try {
            // moveToFirst is false for an empty result, so a missing row or a null cursor gives
            // null. Only the first row is mapped.
            if (cursor != null && cursor.moveToFirst()){
                return cursorToTask(new TaskCursor(cursor));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;

    }

    @Override
    public Task getTask(String sourceId, DownloadType downloadType) {

        Uri uri = TaskTable.CONTENT_URI();
        // The source id goes in as a bound argument. With a null downloadType, rows of any type
        // match.
        String selection = "source_id" + "=?";

        String[] selectionArgs = new String[] { sourceId };

        if (downloadType != null){
            selection += (" AND " + "download_type" + "=?");
            // For example, sourceId "a" and a type whose getType() is 2 give "source_id=? AND
            // download_type=?" with arguments {"a", "2"}.
            selectionArgs = new String[] { sourceId, String.valueOf(downloadType.getType()) };
        }

        // Sorting by started_time descending makes the first row, the only one returned, the most
        // recently started task for that source.
        Cursor cursor = DownloadService.getInstance().getDownloadProvider().query(uri, null,
                selection, selectionArgs, "started_time" + " desc");

        try {
            if (cursor != null && cursor.moveToFirst()){
                return cursorToTask(new TaskCursor(cursor));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;

    }

    @Override
    public List<Task> getTasks(DownloadType[] types, DownloadState[] states, String saveAddress) {

        String selection = "";
        // types and states must be non-null, but an empty array adds no condition. Codes are
        // inlined rather than bound, so two types with codes 1 and 3 give "download_type IN
        // (1,3)".
        if (types.length > 0){
            String selectionTypes = "";
            for (DownloadType downloadType : types){
                // The comma goes before every code except the first, so the list has no leading or
                // trailing separator.
                if (!TextUtils.isEmpty(selectionTypes)){
                    selectionTypes += ",";
                }
                selectionTypes += downloadType.getType();
            }
            selection = "download_type" + " IN (" + selectionTypes + ")";

        }

        if (states.length > 0){

            String selectionStates = "";
            for (DownloadState downloadState : states){
                if (!TextUtils.isEmpty(selectionStates)){
                    selectionStates += ",";
                }
                selectionStates += downloadState.getState();
            }

            String selectionState = "state" + " IN (" + selectionStates + ")";

            // " AND " is added only when an earlier condition exists, so each filter can be
            // present or absent on its own.
            if (!TextUtils.isEmpty(selection)){
                selection += " AND ";
            }
            selection += selectionState;
        }

        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(saveAddress)) {

            if (!TextUtils.isEmpty(selection)) {
                selection += " AND ";
            }

            // saveAddress is bound as a LIKE pattern, so any % or _ in it acts as a wildcard.
            // Without them it matches the whole value.
            selection += "save_address" + " LIKE ?";
            selectionArgs = new String[] { saveAddress };
        }

        // When all three filters are empty, a null selection makes the query return every row
        // rather than running an empty WHERE clause.
        if (TextUtils.isEmpty(selection)){
            selection = null;
        }

        Uri uri = TaskTable.CONTENT_URI();
        Cursor cursor = DownloadService.getInstance().getDownloadProvider().query(uri, null, selection,
                selectionArgs, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {

                // The list is sized to the row count. One TaskCursor wrapper is reused because it
                // reads whichever row the underlying cursor is on.
                List<Task> tasks = new ArrayList<>(cursor.getCount());
                TaskCursor taskCursor = new TaskCursor(cursor);
                do {
                    tasks.add(cursorToTask(taskCursor));
                } while(cursor.moveToNext());

                return tasks;
            }

            return new ArrayList<>();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public Long addTask(final Task task) {

        // Both timestamps get the same value, replacing whatever the task held before.
        task.setStartedTime(System.currentTimeMillis());
        task.setLastUpdatedTime(task.getStartedTime());

        //Добавляем в таблицу
        Uri uri = TaskTable.CONTENT_URI();
        Uri resultUri = DownloadService.getInstance().getDownloadProvider().insert(uri, convertToContentValues(task));

        // The new row id is parsed from the last path segment of the returned URI. If the insert
        // yields no URI, null is returned and the task's id is left as it was.
        if (resultUri != null) {
            Long taskId = Long.parseLong(resultUri.getLastPathSegment());
            task.setId(taskId);
            return taskId;
        }

        return null;
    }

    @Override
    public void updateTask(final Task task) {
        // The last-updated time changes even when the id is null and nothing is written.
        task.setLastUpdatedTime(System.currentTimeMillis());

        if (task.getId() != null) {

            Uri uri = TaskTable.CONTENT_URI(task.getId());
            DownloadService.getInstance().getDownloadProvider().update(uri, convertToContentValues(task), null, null);
        }

    }

    @Override
    public void deleteTask(long taskId) {

        Uri uri = TaskTable.CONTENT_URI(taskId);
        DownloadService.getInstance().getDownloadProvider().delete(uri, null, null);
    }

    @Override
    public List<Task> getTasksByState(DownloadState state) {

        Uri uri = TaskTable.CONTENT_URI();

        String selection = "state" + "=?";
        String[] selectionArgs = new String[] { String.valueOf(state.getState()) };

        Cursor cursor = DownloadService.getInstance().getDownloadProvider().query(uri, null, selection,
                selectionArgs, null);

        try {

            if (cursor != null && cursor.moveToFirst()) {

                List<Task> tasks = new ArrayList<Task>(cursor.getCount());
                TaskCursor taskCursor = new TaskCursor(cursor);
                do {
                    tasks.add(cursorToTask(taskCursor));
                } while(cursor.moveToNext());

                return tasks;
            }

            return new ArrayList<Task>();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    public List<Task> getUnCompletedTasks() {

        Uri uri = TaskTable.CONTENT_URI();

        // The completed and stopped codes are inlined into a NOT IN clause, so every other state
        // counts as uncompleted.
        String selection = "state" + " NOT IN (" +
                DownloadState.COMPLETED.getState() + "," +
                DownloadState.STOPPED.getState() +
                ")";

        Cursor cursor = DownloadService.getInstance().getDownloadProvider().query(uri, null, selection,
                null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {

                List<Task> tasks = new ArrayList<Task>(cursor.getCount());
                TaskCursor taskCursor = new TaskCursor(cursor);
                do {
                    tasks.add(cursorToTask(taskCursor));
                } while(cursor.moveToNext());

                return tasks;
            }

            return new ArrayList<Task>();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Every field maps to its column name, including _id, so an update rewrites the id with the
     * task's own value. The download state and type must be non-null because their codes are read
     * directly.
     */
    private static ContentValues convertToContentValues(final Task task){

        final ContentValues contentValues = new ContentValues(16);
        contentValues.put("_id", task.getId());
        contentValues.put("source_id", task.getSourceId());
        contentValues.put("name", task.getName());
        contentValues.put("size", task.getSize());
        contentValues.put("state", task.getDownloadState().getState());
        contentValues.put("redirect_url", task.getDownloadUrl() != null ? task.getDownloadUrl().toString() : null);
        contentValues.put("save_address", task.getFolderPath());
        contentValues.put("download_type", task.getDownloadType().getType());
        contentValues.put("started_time", task.getStartedTime());
        contentValues.put("last_updated_time", task.getLastUpdatedTime());
        // Error info is stored as its toString() text, and cursorToTask reads it back with
        // ErrorInfo.fromString.
        contentValues.put("error_info", task.getErrorInfo() != null ? task.getErrorInfo().toString() : null);
        // An empty extra-params map is stored as null rather than as an empty JSON object, and
        // cursorToTask skips parsing when the column is empty.
        contentValues.put("extra_params", !task.getExtraParams().isEmpty() ? 
                GsonFactory.getInstance().toJson(task.getExtraParams()) : null);

        return contentValues;
    }

    private static Task cursorToTask(final TaskCursor taskCursor){

        // The constructor takes source id, folder path, name and type, and the other columns are
        // applied through setters.
        Task task = new Task(taskCursor.getSourceId(), taskCursor.getFolderPath(), taskCursor.getName(),  taskCursor.getDownloadType());
        task.setId(taskCursor.getId());
        task.setDownloadUrl(taskCursor.getDownloadUrl() != null ? Uri.parse(taskCursor.getDownloadUrl()) : null);
        task.setDownloadState(taskCursor.getDownloadState());
        task.setErrorInfo(ErrorInfo.fromString(taskCursor.getErrorInfo()));
        task.setSize(taskCursor.getSize());
        task.setStartedTime(taskCursor.getStartedTime());
        task.setLastUpdatedTime(taskCursor.getLastUpdatedTime());
        String extraParams = taskCursor.getExtraParams();
        if (!TextUtils.isEmpty(extraParams)){
            Task.ExtraParams extraParam = GsonFactory.getInstance().fromJson(extraParams, Task.ExtraParams.class);
            task.getExtraParams().putAll(extraParam);

            // The "cacheFile" entry in the extra params, when present and non-empty, is turned
            // back into the task's cache File.
            String cacheFile = task.getExtraParams().get("cacheFile");
            if (!TextUtils.isEmpty(cacheFile)){
                task.setCacheFile(new File(cacheFile));
            }
        }

        return task;

    }

    @Override
    public void clearForTest() {

    }

}
