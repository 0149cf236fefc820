package com.lanvilor.sdk.download.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvilor.sdk.download.DownloadService;
import com.lanvilor.sdk.download.database.table.BaseTable;
import com.lanvilor.sdk.download.database.table.SegmentTable;
import com.lanvilor.sdk.download.database.table.TaskTable;

import java.util.ArrayList;

/**
 * Provider over the task and segment tables (TaskTable, SegmentTable). DownloadService creates it
 * in-process, without attachInfo, so the database is opened with the service as its context.
 * Uris: task, task/#, segment, segment/#.
 */
public class DownloadProvider extends ContentProvider {

    private static final String DB_NAME = "sdk4.downloads.db";
    private static final int DB_VERSION = 1;

    private static final int TASKS = 1;
    private static final int TASK_ID = 2;
    private static final int SEGMENTS = 3;
    private static final int SEGMENT_ID = 4;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(BaseTable.AUTHORITY(), TaskTable.TABLE_NAME, TASKS);
        sUriMatcher.addURI(BaseTable.AUTHORITY(), TaskTable.TABLE_NAME + "/#", TASK_ID);
        sUriMatcher.addURI(BaseTable.AUTHORITY(), SegmentTable.TABLE_NAME, SEGMENTS);
        sUriMatcher.addURI(BaseTable.AUTHORITY(), SegmentTable.TABLE_NAME + "/#", SEGMENT_ID);
    }

    private static final String SQL_CREATE_TASK = "CREATE TABLE " + TaskTable.TABLE_NAME + " ("
            + TaskTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + TaskTable.SOURCE_ID + " TEXT, "
            + TaskTable.NAME + " TEXT, "
            + TaskTable.SIZE + " INTEGER, "
            + TaskTable.STATE + " INTEGER, "
            + TaskTable.DOWNLOAD_URL + " TEXT, "
            + TaskTable.FOLDER_PATH + " TEXT, "
            + TaskTable.DOWNLOAD_TYPE + " INTEGER, "
            + TaskTable.STARTED_TIME + " INTEGER, "
            + TaskTable.LAST_UPDATED_TIME + " INTEGER, "
            + TaskTable.ERROR_INFO + " TEXT, "
            + TaskTable.EXTRA_PARAMS + " TEXT)";

    private static final String SQL_CREATE_SEGMENT = "CREATE TABLE " + SegmentTable.TABLE_NAME + " ("
            + SegmentTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + SegmentTable.TASK_ID + " INTEGER, "
            + SegmentTable.STATE + " INTEGER, "
            + SegmentTable.BEGIN + " INTEGER, "
            + SegmentTable.END + " INTEGER, "
            + SegmentTable.LOADED_SIZE + " INTEGER, "
            + SegmentTable.LAST_UPDATED_TIME + " INTEGER, "
            + SegmentTable.ERROR_INFO + " TEXT)";

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TASK);
            db.execSQL(SQL_CREATE_SEGMENT);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper mDatabaseHelper;

    @Override
    public boolean onCreate() {
        return true;
    }

    private synchronized SQLiteDatabase getDatabase() {
        if (mDatabaseHelper == null) {
            final Context context = getContext() != null ? getContext() : DownloadService.getInstance();
            mDatabaseHelper = new DatabaseHelper(context);
        }
        return mDatabaseHelper.getWritableDatabase();
    }

    /**
     * Table name, and for an item uri the id condition ("_id=?" plus its argument) put in front of
     * the caller's selection.
     */
    private static class Target {
        final String table;
        final String selection;
        final String[] selectionArgs;

        Target(Uri uri, String selection, String[] selectionArgs) {
            final int match = sUriMatcher.match(uri);
            switch (match) {
                case TASKS:
                case TASK_ID:
                    table = TaskTable.TABLE_NAME;
                    break;
                case SEGMENTS:
                case SEGMENT_ID:
                    table = SegmentTable.TABLE_NAME;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown uri: " + uri);
            }
            if (match == TASK_ID || match == SEGMENT_ID) {
                this.selection = TaskTable.ID + "=?"
                        + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                final int argsCount = selectionArgs != null ? selectionArgs.length : 0;
                this.selectionArgs = new String[argsCount + 1];
                this.selectionArgs[0] = uri.getLastPathSegment();
                if (argsCount > 0) {
                    System.arraycopy(selectionArgs, 0, this.selectionArgs, 1, argsCount);
                }
            } else {
                this.selection = selection;
                this.selectionArgs = selectionArgs;
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final Target target = new Target(uri, selection, selectionArgs);
        return getDatabase().query(target.table, projection, target.selection, target.selectionArgs,
                null, null, sortOrder);
    }

    /**
     * @return the uri of the new row, or null when the insert failed
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final Target target = new Target(uri, null, null);
        final long id = getDatabase().insert(target.table, null, values);
        if (id < 0) {
            return null;
        }
        return TaskTable.TABLE_NAME.equals(target.table)
                ? TaskTable.CONTENT_URI(id)
                : SegmentTable.CONTENT_URI(id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final Target target = new Target(uri, selection, selectionArgs);
        return getDatabase().update(target.table, values, target.selection, target.selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final Target target = new Target(uri, selection, selectionArgs);
        return getDatabase().delete(target.table, target.selection, target.selectionArgs);
    }

    /**
     * All operations in one database transaction, so readers never see part of a batch.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            final ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
