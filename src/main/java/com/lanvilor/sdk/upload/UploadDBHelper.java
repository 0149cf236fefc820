/*
 * Keeps a local SQLite record of uploads, one row per UploadInfo, and serves it through the
 * UploadProvider operations for adding, updating, querying, cancelling and clearing. A single
 * shared helper is created by getInstance and dropped by closeDB. Writes turn an UploadInfo into
 * ContentValues, either whole or for chosen Field values, and reads rebuild UploadInfo objects
 * from cursor rows. Filters by status set and upload type are built by the nested WhereParams
 * class and shared by the update, query, count, type-listing and cancel methods. Schema upgrades
 * run public update<N> methods in version order, and any failure in one of them drops and rebuilds
 * the whole database.
 */
package com.lanvilor.sdk.upload;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadDBHelper extends SQLiteOpenHelper implements UploadProvider {
    private static final String TAG = "UploadDBHelper";

    private static final String DB_NAME = "sdk4.uploads.db";
    /**
     * Raising this above 2 makes onUpgrade look for a public method named update3 and so on; a
     * version with no such method is skipped without any schema change.
     */
    private static final int DB_VERSION = 2;

    private static final String DB_TABLE = "uploads";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_UPLOAD_ID = "upload_id";
    private static final String COLUMN_UPDATE_ID = "update_id";
    private static final String COLUMN_FOLDER_ID = "folder_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_LOCAL_FILENAME = "local_filename";
    private static final String COLUMN_SIZE = "size";
    private static final String COLUMN_UPLOAD_TYPE = "upload_type";
    private static final String COLUMN_PRIORITY = "priority";
    private static final String COLUMN_STATUS = "status";
    private static final String COLUMN_STARTING = "starting";
    private static final String COLUMN_FINISHED = "finished";
    private static final String COLUMN_PROGRESS = "progress";
    private static final String COLUMN_ERROR_INFO_TYPE = "error_info_type";
    private static final String COLUMN_ERROR_INFO_MESSAGE = "error_info_message";
    private static final String COLUMN_LOCAL_MD5 = "local_md5";
    private static final String COLUMN_MEDIA_FILE_ID = "media_file_id";
    private static final String COLUMN_CLICK_INTENT = "click_intent";
    /**
     * Alias of the computed AVG column in getUploadTypes; it is also the ORDER BY term there, so
     * the two names must stay equal.
     */
    private static final String COLUMN_PRIORITY_AVG = "priority_AVG";

    /**
     * Rows come back by ascending priority value, with the auto-increment id breaking ties, so at
     * equal priority the older insert comes first.
     */
    private static final String QUERY_ORDER_BY = COLUMN_PRIORITY + ", " + COLUMN_ID;

    private static final String SQLITE_DATE_FMT = "yyyy-MM-dd";
    private static final String SQLITE_TIME_FMT = "HH:mm:ss";
    private static final String SQLITE_DATETIME_FMT = SQLITE_DATE_FMT + " " + SQLITE_TIME_FMT;

    private static final String DROP_DB_OBJECTS = "DROP %s IF EXISTS %s";
    private static final String SELECT_DB_OBJECTS = "SELECT * FROM sqlite_master WHERE type='%s'";

    private static final String COLUMN_PRIORITY_AVG_SEL =
            String.format("AVG(%s) AS %s", COLUMN_PRIORITY, COLUMN_PRIORITY_AVG);

    private static final String WHERE_WITH_ID = COLUMN_ID + "=?";
    private static final String WHERE_WITH_SOURCE_ID = COLUMN_UPLOAD_ID + "=?";

    private static final String PREFIX_UPDATE_METHOD = "update";
    /**
     * Matches only names where digits follow "update" right away, so update2 yields 2 while
     * update, updateField, updateFields, updateStatus and updateDB give no match.
     */
    private static final Pattern updateMethod = Pattern.compile("^" + PREFIX_UPDATE_METHOD + "(\\d+)");

    /**
     * Stores dates at one-second precision in the default locale and time zone. Fractions of a
     * second are lost on a round trip. SimpleDateFormat is not thread-safe, so every use locks on
     * this instance.
     */
    private static final SimpleDateFormat mSQLiteDateFormat =
            new SimpleDateFormat(SQLITE_DATETIME_FMT, Locale.getDefault());

    private static UploadDBHelper sUploadDBHelper;

    private static final String SQL_UPDATE2_QUERY = "alter table " + DB_TABLE + " add column " + COLUMN_CLICK_INTENT + " text";

    private UploadDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * The Context only matters on the first call; later calls return the existing helper whatever
     * context they pass, until closeDB clears it.
     */
    public static UploadDBHelper getInstance(Context context) {
        synchronized(UploadDBHelper.class) {
            if (sUploadDBHelper == null) {
                synchronized(UploadDBHelper.class) {
                    if (sUploadDBHelper == null) {
                        sUploadDBHelper = new UploadDBHelper(context);

                        // Touch the database so it is opened right away
                        sUploadDBHelper.query("test_db");
                    }
                }
            }
            return sUploadDBHelper;
        }
    }

    /**
     * After this the next getInstance builds a new helper, so callers holding the old reference
     * keep a closed helper.
     */
    public static synchronized void closeDB() {
        if (sUploadDBHelper != null) {
            sUploadDBHelper.close();
            sUploadDBHelper = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createUploadsTable(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Called on every open, so write-ahead logging is enabled each time the helper opens the
        // database.
        db.enableWriteAheadLogging();
        Log.d(TAG, "DB open");
    }

    @Override
    protected void finalize() throws Throwable {
        this.close();
        Log.d(TAG, "DB closed");
        super.finalize();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        updateDB(db, oldVersion, newVersion);
    }

    /**
     * Reached only through reflection in updateDB when moving up to version 2; it must stay public
     * and take a single SQLiteDatabase, because invoke passes just db.
     */
    public void update2(SQLiteDatabase db) {
        db.execSQL(SQL_UPDATE2_QUERY);
    }

    /**
     * Column 1 of sqlite_master is the object name. Names are gathered and the cursor closed
     * before any DROP runs. The framework tables android_metadata and sqlite_sequence are kept.
     */
    private void dropDBObjects(SQLiteDatabase db, String type) {
        List<String> objects = new ArrayList<String>();
        final Cursor cursor = db.rawQuery(String.format(SELECT_DB_OBJECTS, type), null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String object_name = cursor.getString(1);
                        if (!object_name.equals("android_metadata") && !object_name.equals("sqlite_sequence"))
                            objects.add(object_name);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        for (String object : objects) {
            db.execSQL(String.format(DROP_DB_OBJECTS, type, object));
        }
    }

    /**
     * Destroys all stored uploads: indexes first, then tables, then the uploads table and its
     * status index are rebuilt empty.
     */
    private void reCreateDB(SQLiteDatabase db) {
        dropDBObjects(db, "index");
        dropDBObjects(db, "table");
        onCreate(db);
    }

    /**
     * Example: upgrading from 1 to 2 collects {2: update2}, then the loop visits only i=2 and adds
     * the click_intent column. From 1 to 4 it would visit 2, 3 and 4, skipping numbers with no
     * method.
     */
    public void updateDB(SQLiteDatabase db, int oldVersion, int newVersion) {
        Method[] methods = getClass().getMethods();

        SparseArray<Method> updateMethods = new SparseArray<Method>();
        for (Method method : methods) {
            Matcher matcher = updateMethod.matcher(method.getName());
            if (matcher.find()) {
                updateMethods.put(Integer.parseInt(matcher.group(1)), method);
            }
        }

        for (int i = oldVersion + 1; i <= newVersion; i++) {
            Method method = updateMethods.get(i, null);
            if (method != null) {
                try {
                    Log.w(TAG, String.format("db upgrade: execute %s", method.getName()));
                    // An exception thrown inside the update method arrives as
                    // InvocationTargetException; either caught exception rebuilds the database and
                    // stops the loop, so later steps are not run on the rebuilt schema.
                    method.invoke(this, db);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, e.getMessage(), e);
                    reCreateDB(db);
                    return;
                } catch (InvocationTargetException e) {
                    Log.e(TAG, e.getMessage(), e);
                    reCreateDB(db);
                    return;
                }
            }
        }
    }

    private void createUploadsTable(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder(128);
        query.append("CREATE TABLE IF NOT EXISTS ").append(DB_TABLE).append(" (");

        // AUTOINCREMENT keeps ids from being reused after deletes, and this id is the local id
        // that update, updateFields, query(long) and cancel(long) match on.
        query.append(COLUMN_ID).append(" INTEGER").append(" PRIMARY KEY AUTOINCREMENT");
        query.append(", ").append(COLUMN_UPLOAD_ID).append(" TEXT");
        query.append(", ").append(COLUMN_UPDATE_ID).append(" TEXT");
        query.append(", ").append(COLUMN_FOLDER_ID).append(" TEXT").append("  NOT NULL");
        query.append(", ").append(COLUMN_NAME).append(" TEXT").append("  NOT NULL");
        query.append(", ").append(COLUMN_LOCAL_FILENAME).append(" TEXT").append("  NOT NULL");
        query.append(", ").append(COLUMN_SIZE).append(" INTEGER").append("  NOT NULL");
        query.append(", ").append(COLUMN_UPLOAD_TYPE).append(" TEXT").append("  NOT NULL");
        query.append(", ").append(COLUMN_PRIORITY).append(" INTEGER").append("  NOT NULL").append(" DEFAULT ").append(0);
        query.append(", ").append(COLUMN_STATUS).append(" INTEGER").append("  NOT NULL").append(" DEFAULT ").append(0);
        query.append(", ").append(COLUMN_STARTING).append(" TEXT");
        query.append(", ").append(COLUMN_FINISHED).append(" TEXT");
        query.append(", ").append(COLUMN_PROGRESS).append(" INTEGER");
        query.append(", ").append(COLUMN_LOCAL_MD5).append(" TEXT");
        // add always supplies media_file_id from the UploadInfo, so this default only covers rows
        // inserted some other way.
        query.append(", ").append(COLUMN_MEDIA_FILE_ID).append(" INTEGER").append("  NOT NULL").append(" DEFAULT ").append(0);
        query.append(", ").append(COLUMN_ERROR_INFO_TYPE).append(" TEXT");
        query.append(", ").append(COLUMN_ERROR_INFO_MESSAGE).append(" TEXT");
        // Fresh installs get click_intent here, while version-1 databases get it from update2;
        // both paths must define the same column.
        query.append(", ").append(COLUMN_CLICK_INTENT).append(" TEXT");

        query.append(");");
        db.execSQL(query.toString());
        // Index on status serves the status filters built by WhereParams.
        db.execSQL(new StringBuilder(16).append("CREATE INDEX IF NOT EXISTS ").append(DB_TABLE).append("_status_idx")
                .append(" ON ").append(DB_TABLE).append(" (").append(COLUMN_STATUS).append(");").toString());
    }

    private String DateToSQLiteStr(Date date) {
        if (date != null) {
            synchronized (mSQLiteDateFormat) {
                return mSQLiteDateFormat.format(date);
            }
        }
        return null;
    }

    /**
     * Empty, null or unparsable text gives null instead of an exception, so a malformed stored
     * date reads back as a missing date.
     */
    private Date SQLiteStrToDate(String date) {
        if (!TextUtils.isEmpty(date)) {
            try {
                synchronized (mSQLiteDateFormat) {
                    return mSQLiteDateFormat.parse(date);
                }
            } catch (ParseException e) {
                // Do nothing, return null
            }
        }
        return null;
    }

    /**
     * Statuses are stored and filtered by enum ordinal, so reordering UploadStatus changes which
     * rows every existing filter matches.
     */
    private static class WhereParams {
        private String mWhere = null;
        private ArrayList<String> mWhereArgs = new ArrayList<String>(8);

        WhereParams(Set<UploadInfo.UploadStatus> statusSet, String uploadType) {
            // An empty set adds no status condition; a null set throws here. With two statuses of
            // ordinals 1 and 3 the clause is "status IN (1, 3)", with the numbers written inline
            // and not as arguments.
            if (!statusSet.isEmpty()) {
                UploadInfo.UploadStatus[] statusArray = statusSet.toArray(new UploadInfo.UploadStatus[statusSet.size()]);

                if (statusSet.size() == 1) {
                    mWhere = COLUMN_STATUS + "=?";
                    mWhereArgs.add(String.valueOf(statusArray[0].ordinal()));
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(COLUMN_STATUS).append(" IN (");

                    for (int i = 0; i < statusArray.length; i++) {
                        UploadInfo.UploadStatus status = statusArray[i];
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(String.valueOf(status.ordinal()));
                    }

                    mWhere = sb.append(")").toString();
                }
            }

            // Example: the set above plus type "photo" gives "status IN (1, 3) AND upload_type=?"
            // with args ["photo"]. An empty set and an empty type leave where null, so the update
            // or delete using it hits every row.
            if (!TextUtils.isEmpty(uploadType)) {
                if (mWhere == null) {
                    mWhere = COLUMN_UPLOAD_TYPE + "=?";
                } else {
                    mWhere += (" AND " + COLUMN_UPLOAD_TYPE + "=?");
                }
                mWhereArgs.add(uploadType);
            }
        }

        public String where() {
            return mWhere;
        }

        /**
         * Null, not an empty array, when no placeholders were used, matching a where clause that
         * has no "?".
         */
        public String[] whereArgs() {
            return !mWhereArgs.isEmpty() ? mWhereArgs.toArray(new String[mWhereArgs.size()]) : null;
        }
    }

    /**
     * Error info and click intent are put only when present; on update their absent columns keep
     * their old values, on insert they stay null. The intent is stored as its URI string and
     * parsed back in getUploadInfo.
     */
    private ContentValues getContentValues(UploadInfo info) {
        ContentValues cv = new ContentValues();

        cv.put(COLUMN_UPLOAD_ID, info.getUploadId());
        cv.put(COLUMN_UPDATE_ID, info.getUpdateId());
        cv.put(COLUMN_FOLDER_ID, info.getFolderId());
        cv.put(COLUMN_NAME, info.getName());
        cv.put(COLUMN_LOCAL_FILENAME, info.getLocalFileName());
        cv.put(COLUMN_SIZE, info.getSize());
        cv.put(COLUMN_UPLOAD_TYPE, info.getUploadType());
        cv.put(COLUMN_PRIORITY, info.getPriority());
        cv.put(COLUMN_STATUS, info.getStatus().ordinal());
        cv.put(COLUMN_STARTING, DateToSQLiteStr(info.getStarting()));
        cv.put(COLUMN_FINISHED, DateToSQLiteStr(info.getFinished()));
        cv.put(COLUMN_PROGRESS, info.getProgress());
        cv.put(COLUMN_LOCAL_MD5, info.getLocalMD5());
        cv.put(COLUMN_MEDIA_FILE_ID, info.getMediaFileId());

        UploadInfo.ErrorInfo errorInfo = info.getErrorInfo();
        if (errorInfo != null) {
            cv.put(COLUMN_ERROR_INFO_TYPE, errorInfo.getErrorType());
            cv.put(COLUMN_ERROR_INFO_MESSAGE, errorInfo.getErrorMessage());
        }

        Intent clickIntent = info.getOnClickIntent();
        if (clickIntent != null) {
            cv.put(COLUMN_CLICK_INTENT, clickIntent.toUri(0));
        }

        return cv;
    }

    /**
     * Only the listed fields go into the values, so updateFields touches just those columns. A
     * repeated field writes the same key twice; ERROR_INFO with no error info adds nothing. Field
     * constants not handled in this switch are ignored.
     */
    private ContentValues getContentValues(UploadInfo info, Field[] fields) {
        ContentValues cv = new ContentValues();

        for (Field field : fields) {
            switch (field) {
                case UPLOAD_ID:
                    cv.put(COLUMN_UPLOAD_ID, info.getUploadId());
                    break;
                case PROGRESS:
                    cv.put(COLUMN_PROGRESS, info.getProgress());
                    break;
                case SIZE:
                    cv.put(COLUMN_SIZE, info.getSize());
                    break;
                case STATUS:
                    cv.put(COLUMN_STATUS, info.getStatus().ordinal());
                    break;
                case NAME:
                    cv.put(COLUMN_NAME, info.getName());
                    break;
                case MD5:
                    cv.put(COLUMN_LOCAL_MD5, info.getLocalMD5());
                    break;
                case ERROR_INFO:
                    UploadInfo.ErrorInfo errorInfo = info.getErrorInfo();
                    if (errorInfo != null) {
                        cv.put(COLUMN_ERROR_INFO_TYPE, errorInfo.getErrorType());
                        cv.put(COLUMN_ERROR_INFO_MESSAGE, errorInfo.getErrorMessage());
                    }
                    break;
                default:
                    break;
            }
        }

        return cv;
    }

    /**
     * These helpers throw IllegalArgumentException if the cursor lacks the column, so callers need
     * cursors that hold every column they read.
     */
    private long getAsLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    private int getAsInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    private String getAsString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private Date getAsDate(Cursor cursor, String column) {
        return SQLiteStrToDate(getAsString(cursor, column));
    }

    /**
     * The click intent is parsed before its setter runs, so a URISyntaxException leaves the fields
     * set before it in place, the intent null and the error type and message unread.
     */
    private UploadInfo getUploadInfo(Cursor cursor) {
        UploadInfo info = new UploadInfo();
        try {
            String intentUri = getAsString(cursor, COLUMN_CLICK_INTENT);
            info
                    .setLocalId(getAsLong(cursor, COLUMN_ID))
                    .setUploadId(getAsString(cursor, COLUMN_UPLOAD_ID))
                    .setUpdateId(getAsString(cursor, COLUMN_UPDATE_ID))
                    .setFolderId(getAsString(cursor, COLUMN_FOLDER_ID))
                    .setName(getAsString(cursor, COLUMN_NAME))
                    .setLocalFileName(getAsString(cursor, COLUMN_LOCAL_FILENAME))
                    .setSize(getAsLong(cursor, COLUMN_SIZE))
                    .setUploadType(getAsString(cursor, COLUMN_UPLOAD_TYPE))
                    .setPriority(getAsInt(cursor, COLUMN_PRIORITY))
                    .setStatus(UploadInfo.UploadStatus.fromInt(getAsInt(cursor, COLUMN_STATUS)))
                    .setStarting(getAsDate(cursor, COLUMN_STARTING))
                    .setFinished(getAsDate(cursor, COLUMN_FINISHED))
                    .setProgress(getAsLong(cursor, COLUMN_PROGRESS))
                    .setLocalMD5(getAsString(cursor, COLUMN_LOCAL_MD5))
                    .setMediaFileId(getAsLong(cursor, COLUMN_MEDIA_FILE_ID))
                    .setOnClickIntent(intentUri == null ? null : Intent.parseUri(intentUri, 0))
                    .getErrorInfo().setErrorType(getAsString(cursor, COLUMN_ERROR_INFO_TYPE))
                    .setErrorMessage(getAsString(cursor, COLUMN_ERROR_INFO_MESSAGE));
        } catch (URISyntaxException e) {
            Log.e(TAG, e.getMessage(), e);
            info.setOnClickIntent(null);
        }

        return info;
    }

    /**
     * The cursor must be freshly queried; moveToFirst rewinds it, and an empty result gives an
     * empty array, never null.
     */
    private UploadInfo[] getUploadInfoArray(Cursor cursor) {
        if (cursor.moveToFirst()) {
            ArrayList<UploadInfo> result = new ArrayList<UploadInfo>(cursor.getCount());
            do {
                result.add(getUploadInfo(cursor));
            } while (cursor.moveToNext());
            return result.toArray(new UploadInfo[result.size()]);
        }
        return new UploadInfo[0];
    }

    @Override
    public long add(UploadInfo info) {
        // Android's insert returns -1 on failure, and that value is stored as the local id too.
        final long id = getWritableDatabase().insert(DB_TABLE, null, getContentValues(info));
        info.setLocalId(id);
        return id;
    }

    @Override
    public void update(UploadInfo info) {
        // Writes every column from the object, matched by local id, so the object must have come
        // from add or a query.
        getWritableDatabase().update(DB_TABLE, getContentValues(info),
                UploadDBHelper.WHERE_WITH_ID, new String[]{String.valueOf(info.getLocalId())});
    }

    @Override
    public void updateField(UploadInfo info, Field field) {
        updateFields(info, new Field[]{field});
    }

    @Override
    public void updateFields(UploadInfo info, Field[] fields) {
        getWritableDatabase().update(DB_TABLE, getContentValues(info, fields),
                UploadDBHelper.WHERE_WITH_ID, new String[]{String.valueOf(info.getLocalId())});
    }

    @Override
    public void updateStatus(String uploadType, EnumSet<UploadInfo.UploadStatus> statusSet, UploadInfo.UploadStatus newStatus) {
        ContentValues cv = new ContentValues();

        cv.put(COLUMN_STATUS, newStatus.ordinal());

        WhereParams whereParams = new WhereParams(statusSet, uploadType);
        getWritableDatabase().update(DB_TABLE, cv, whereParams.where(), whereParams.whereArgs());
    }

    @Override
    public UploadInfo query(long upload_id) {
        Cursor cursor = getReadableDatabase().query(DB_TABLE, null, WHERE_WITH_ID,
                new String[]{String.valueOf(upload_id)}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return getUploadInfo(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    @Override
    public UploadInfo query(String src_id) {
        Cursor cursor = getReadableDatabase().query(DB_TABLE, null, WHERE_WITH_SOURCE_ID,
                new String[]{src_id}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return getUploadInfo(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    @Override
    public UploadInfo[] query(EnumSet<UploadInfo.UploadStatus> statusSet, String uploadType, int limit) {
        WhereParams whereParams = new WhereParams(statusSet, uploadType);
        Cursor cursor = getReadableDatabase().query(DB_TABLE, null,
                whereParams.where(), whereParams.whereArgs(), null, null, QUERY_ORDER_BY, String.valueOf(limit));
        if (cursor != null) {
            try {
                return getUploadInfoArray(cursor);
            } finally {
                cursor.close();
            }
        }
        return new UploadInfo[0];
    }

    @Override
    public int queryCount(EnumSet<UploadInfo.UploadStatus> statusSet, String uploadType) {
        WhereParams whereParams = new WhereParams(statusSet, uploadType);
        // Counts by fetching only the id column of every matching row and reading the cursor's row
        // count.
        final Cursor cursor = getReadableDatabase().query(DB_TABLE, new String[]{COLUMN_ID},
                whereParams.where(), whereParams.whereArgs(), null, null, null);
        if (cursor != null) {
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        return 0;
    }

    @Override
    public String[] getUploadTypes(EnumSet<UploadInfo.UploadStatus> statusSet) {
        WhereParams whereParams = new WhereParams(statusSet, null);
        // Groups rows by upload type and orders groups by their average priority, ascending.
        // Example: type a with priorities 0 and 4 averages 2, type b with 1 averages 1, so the
        // result is b then a.
        final Cursor cursor = getReadableDatabase().query(DB_TABLE,
                new String[]{COLUMN_UPLOAD_TYPE, COLUMN_PRIORITY_AVG_SEL},
                whereParams.where(), whereParams.whereArgs(), COLUMN_UPLOAD_TYPE, null, COLUMN_PRIORITY_AVG);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    ArrayList<String> result = new ArrayList<String>(8);
                    do {
                        result.add(getAsString(cursor, COLUMN_UPLOAD_TYPE));
                    } while (cursor.moveToNext());
                    String[] resultArray = new String[result.size()];
                    for (int i = 0, n = resultArray.length; i < n; i++) {
                        resultArray[i] = result.get(i);
                    }
                    return resultArray;
                }
            } finally {
                cursor.close();
            }
        }

        return new String[0];
    }

    @Override
    public void cancel(long upload_id) {
        getWritableDatabase().delete(DB_TABLE,
                WHERE_WITH_ID, new String[]{String.valueOf(upload_id)});
    }

    @Override
    public void cancel(EnumSet<UploadInfo.UploadStatus> statusSet, String uploadType) {
        WhereParams whereParams = new WhereParams(statusSet, uploadType);
        getWritableDatabase().delete(DB_TABLE, whereParams.where(), whereParams.whereArgs());
    }

    @Override
    public void clear() {
        getWritableDatabase().delete(DB_TABLE, null, null);
    }

}
