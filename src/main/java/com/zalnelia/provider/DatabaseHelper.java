/*
 * Opens and versions the SQLite file cloud.db for the provider. On a fresh install, onCreate
 * builds the persistent tracks, playlists, positions, trash and history tables together with the
 * views over them. Every open then attaches a second database under the alias aux1, builds the
 * search tables and views there, and turns on write-ahead logging. onUpgrade hands off to
 * updateDB, which uses reflection to find each public method named updateN and runs them in
 * version order. If one of those steps throws, every table, view and index in the main database is
 * dropped and rebuilt through onCreate.
 */
package com.zalnelia.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.SparseArray;

import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";

    /**
     * Works with the updateMethod pattern: only method names that begin with this word followed by
     * digits count as upgrade steps.
     */
    private static final String PREFIX_UPDATE_METHOD = "update";
    /**
     * The table, view and index words are used as the type value in the sqlite_master query and as
     * the object kind in the DROP statement in dropDBObjects.
     */
    private static final String DB_OBJECT_TABLE = "table";
    private static final String DB_OBJECT_VIEW = "view";
    private static final String DB_OBJECT_INDEX = "index";

    private static final String DATABASE_NAME = "cloud.db";
    /**
     * Keep this equal to the highest updateN method, here update17. When it is raised without a
     * matching method, updateDB finds no step for the new version and the schema is left
     * unchanged.
     */
    private static final int DATABASE_VERSION = 17;

    /**
     * Anchored at the start, so update13 yields group 13, while updateDB does not match because D
     * is not a digit.
     */
    private static final Pattern updateMethod = Pattern.compile("^" + PREFIX_UPDATE_METHOD + "(\\d+)");

    DatabaseHelper(final Context context) {
        // calls the super constructor, requesting the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Attaches aux1 and builds the search schema before WAL is enabled, so each open starts
        // with the search tables and views in place.
        initMemoryDatabase(db);

        // From API 16 the helper's own switch is used; older releases have only the per-database
        // call in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setWriteAheadLoggingEnabled(true);
        } else {
            db.enableWriteAheadLogging();
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The steps run in dependency order. supported_tracks_count reads tracks, contents_tracks
        // left-joins positions, and the history views read playlists, so the tables come before
        // the views that use them.
        createTracksTable(db);
        createFoldersTable(db);
        createPositionsTable(db);
        createTrashTable(db);
        createSupportedFilesCountView(db, false);
        createContentsView(db);
        createHistoryTable(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper runs onUpgrade inside a transaction and stores newVersion once it
        // returns normally, which also happens after updateDB has rebuilt the database.
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        updateDB(db, oldVersion, newVersion);
    }

    private void initMemoryDatabase(SQLiteDatabase db) {
        // Every aux1-qualified statement in createSearchTable, createSupportedFilesCountView and
        // the views below writes this alias as a literal, so renaming it here alone would break
        // them.
        String dbAlias = "aux1";
        // SQLite rejects an ATTACH whose alias is already in use on the connection, so this must
        // run only once per opened connection.
        db.execSQL("ATTACH DATABASE '' AS " + dbAlias + ";");

        // The search tables must exist before the views below, which select from
        // aux1.search_tracks.
        createSearchTable(db);

        //Cloud contents view
        db.execSQL("CREATE VIEW IF NOT EXISTS " + dbAlias + ".contents_tracks AS SELECT ('file-' || F._id) AS _id,1 AS content_type,F._id AS content_id,F.source_id AS source_id,F.name AS name,F.path AS path,F.modified AS modified,F.parent_id AS parent_id,F.small_thumbnail_data AS small_thumbnail_data,F.medium_thumbnail_data AS medium_thumbnail_data,F.large_thumbnail_data AS large_thumbnail_data,F.owner_id AS owner_id,F.status AS status,NULL AS access,NULL AS has_members,NULL AS user_permissions,F.size AS size,F.download_page AS page,F.mime_type AS mime_type,F.virus_scan_result AS virus_scan_result,F.download_status AS download_status,F.download_total_bytes AS download_total_bytes,F.download_current_bytes AS download_current_bytes,F.download_manager_id AS download_manager_id,NULL AS num_files,NULL AS num_children,NULL AS folder_num_children_and_files,NULL AS synchronized,NULL AS children_synchronized,NULL AS subfiles_synchronized,F._transaction AS _transaction,F.state AS state,F.transaction_result AS transaction_result,F.transaction_result_text AS transaction_result_text,F.transaction_date AS transaction_date,F.id3_title AS id3_title,F.artist AS artist,F.album AS album,F.duration AS duration,F.id3_info AS id3_info,F.exif AS exif,0 AS view_type,F.link_source_id AS link_source_id,F.tmp_name AS tmp_name,F.global_request_uuid AS global_request_uuid,F.global_query AS global_query,F.discovery_position AS discovery_position,F.description AS description" +
                //search fields
                ", F.global_request_uuid, F.global_category, F.global_query, F.global_index, F.search_type," +
                " NULL AS num_files, NULL AS folder_num_support_files, NULL AS position, NULL AS total" +
                " FROM " + dbAlias + ".search_tracks AS F;");

        // The aux1 copy of contents_tracks above has no join to positions, so its position and
        // total are always NULL. This call then builds the supported-count view over
        // aux1.search_tracks instead of tracks.
        createSupportedFilesCountView(db, true);

        //search folders view
        db.execSQL(CloudSqlQueries.CREATE_SEARCH_FOLDERS_VIEW);

        //General contents
        db.execSQL("CREATE VIEW IF NOT EXISTS " + dbAlias + ".contents AS " + "SELECT * FROM " + dbAlias + ".contents_playlists UNION ALL SELECT * FROM " + dbAlias + ".contents_tracks");

        //Albums
        db.execSQL("CREATE VIEW IF NOT EXISTS " + dbAlias + ".contents_albums_type AS SELECT * FROM " + dbAlias + ".contents_playlists WHERE source_id LIKE 'DZAL_%';");

        //Playlists
        db.execSQL("CREATE VIEW IF NOT EXISTS " + dbAlias + ".contents_playlists_type AS SELECT * FROM " + dbAlias + ".contents_playlists WHERE source_id LIKE 'DZPL_%';");

        // all artists view
        db.execSQL(CloudSqlQueries.CREATE_GLOBAL_SEARCH_ARTISTS_VIEW);

        // all albums view
        db.execSQL(CloudSqlQueries.CREATE_GLOBAL_SEARCH_ALBUMS_VIEW);

        // all playlists view
        db.execSQL(CloudSqlQueries.CREATE_GLOBAL_SEARCH_PLAYLISTS_VIEW);

    }

    /**
     * beginTransactionNonExclusive starts an IMMEDIATE transaction, which takes the write lock at
     * once but, under WAL, still lets other connections read.
     */
    public void beginTransaction(final SQLiteDatabase db) {
        db.beginTransactionNonExclusive();
    }

    /**
     * Creates the tracks table and its indexes
     */
    private static void createTracksTable(SQLiteDatabase db) {
        // The id3 columns and the columns after them match those of aux1.search_tracks in
        // createSearchTable, apart from the IF NOT EXISTS clause. The last column, description,
        // has no declared type.
        db.execSQL("CREATE TABLE tracks (_id INTEGER PRIMARY KEY,source_id TEXT,name TEXT,size INTEGER,modified INTEGER,path TEXT,parent_id TEXT,download_page TEXT,owner_id TEXT,mime_type TEXT,md5 TEXT,owner_only BOOLEAN,status TEXT,virus_scan_result TEXT,small_thumbnail_data TEXT,medium_thumbnail_data TEXT,large_thumbnail_data TEXT,global_request_uuid TEXT,global_category INTEGER,global_query TEXT,global_index INTEGER,download_retry_after_x_redirect_count INTEGER,download_visibility INTEGER,download_control INTEGER,download_status INTEGER,download_numfailed INTEGER,download_lastmod BIGINT,download_referer TEXT,download_total_bytes INTEGER,download_current_bytes INTEGER,download_manager_id INTEGER,download_etag TEXT,download_scanned BOOLEAN,download_mediaprovider_uri TEXT,download_allowed_network_types INTEGER,download_allow_roaming INTEGER,download_bypass_recommended_size_limit BOOLEAN,download_destination TEXT,_transaction BOOLEAN,state INTEGER NOT NULL DEFAULT 0,state_extra TEXT,transaction_result INTEGER,transaction_result_text TEXT,transaction_date INTEGER," +

                //id3 tags
                "id3_title TEXT,artist TEXT,album TEXT,duration INTEGER,id3_info TEXT,exif TEXT,link_source_id TEXT,tmp_name TEXT,provider_id INTEGER,discovery_position INTEGER,search_type INTEGER,description);");

        //create indexes
        createTracksIndexes(db);
    }

    /**
     * Creates the db indexes for tracks
     */
    private static void createTracksIndexes(SQLiteDatabase db) {
        // Every call builds a single-column index named through getIndexName, for example
        // main.IDX_TRACKS_SOURCE_ID. IF NOT EXISTS makes repeated calls do nothing.
        createIndex(db, "tracks", "source_id");
        createIndex(db, "tracks", "name");
        createIndex(db, "tracks", "modified");
        createIndex(db, "tracks", "parent_id");
        createIndex(db, "tracks", "global_request_uuid");
        createIndex(db, "tracks", "global_category");
        createIndex(db, "tracks", "global_query");
        createIndex(db, "tracks", "download_visibility");
        createIndex(db, "tracks", "download_control");
        createIndex(db, "tracks", "download_status");
        createIndex(db, "tracks", "state");
    }

    /**
     * Creates the playlists table and its indexes
     */
    private static void createFoldersTable(SQLiteDatabase db) {
        // view_type and state are NOT NULL with default 0, so inserts that leave them out still
        // satisfy the constraint.
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY,source_id TEXT,name TEXT,parent_id TEXT,path TEXT,modified INTEGER,access TEXT,num_children INTEGER,num_files INTEGER,owner_id TEXT,password_protected BOOLEAN,folder_link TEXT,status TEXT,has_members BOOLEAN,user_permissions TEXT,synchronized INTEGER,children_synchronized INTEGER,subfiles_synchronized INTEGER,download_status_mask INTEGER,_transaction BOOLEAN,state INTEGER NOT NULL DEFAULT 0,state_extra TEXT,transaction_result INTEGER,transaction_result_text TEXT,transaction_date INTEGER,view_type INTEGER NOT NULL DEFAULT 0, discovery_position INTEGER, search_type INTEGER);");

        createFoldersIndexes(db);
    }


    /**
     * Creates the db indexes for playlists
     */
    private static void createFoldersIndexes(SQLiteDatabase db) {
        // The same naming scheme as the track indexes, giving for example
        // main.IDX_PLAYLISTS_PARENT_ID.
        createIndex(db, "playlists", "source_id");
        createIndex(db, "playlists", "name");
        createIndex(db, "playlists", "parent_id");
        createIndex(db, "playlists", "modified");
        createIndex(db, "playlists", "state");

    }

    /**
     * Creates the db supported files count view, in the in-memory database or the main one
     */
    private static void createSupportedFilesCountView(SQLiteDatabase db, boolean is_inMemory) {
        // The mime-type filter is computed once and embedded as SQL text, so the view keeps the
        // filter that was in force when it was created.
        final String appMimeTypes = DBMimeTypesHelper.getAppMimeTypesWhere(UserUtils.getAppMimeTypes());

        // An empty filter becomes 1=1, so every track counts toward its parent. The main variant
        // has no IF NOT EXISTS and fails if supported_tracks_count already exists, which is why
        // onCreate calls it only once.
        db.execSQL(String.format(is_inMemory
                ? "CREATE VIEW IF NOT EXISTS aux1.supported_tracks_count AS SELECT parent_id, COUNT(*) AS num_supported_tracks FROM aux1.search_tracks WHERE (%s) GROUP BY aux1.search_tracks.parent_id"
                : "CREATE VIEW supported_tracks_count AS SELECT parent_id, COUNT(*) AS num_supported_tracks FROM tracks WHERE (%s) GROUP BY tracks.parent_id",
                StringUtils.isEmpty(appMimeTypes) ? "1=1" : appMimeTypes));
    }

    /**
     * Creates all the necessary view in order to get the combined results of tracks, playlists and albums.
     */
    private static void createContentsView(SQLiteDatabase db) {
        //create folders info view
        db.execSQL(CloudSqlQueries.CREATE_FOLDERS_INFO_VIEW);

        //Cloud contents view
        db.execSQL("CREATE VIEW IF NOT EXISTS contents_tracks AS SELECT ('file-' || F._id) AS _id,1 AS content_type,F._id AS content_id,F.source_id AS source_id,F.name AS name,F.path AS path,F.modified AS modified,F.parent_id AS parent_id,F.small_thumbnail_data AS small_thumbnail_data,F.medium_thumbnail_data AS medium_thumbnail_data,F.large_thumbnail_data AS large_thumbnail_data,F.owner_id AS owner_id,F.status AS status,NULL AS access,NULL AS has_members,NULL AS user_permissions,F.size AS size,F.download_page AS page,F.mime_type AS mime_type,F.virus_scan_result AS virus_scan_result,F.download_status AS download_status,F.download_total_bytes AS download_total_bytes,F.download_current_bytes AS download_current_bytes,F.download_manager_id AS download_manager_id,NULL AS num_files,NULL AS num_children,NULL AS folder_num_children_and_files,NULL AS synchronized,NULL AS children_synchronized,NULL AS subfiles_synchronized,F._transaction AS _transaction,F.state AS state,F.transaction_result AS transaction_result,F.transaction_result_text AS transaction_result_text,F.transaction_date AS transaction_date,F.id3_title AS id3_title,F.artist AS artist,F.album AS album,F.duration AS duration,F.id3_info AS id3_info,F.exif AS exif,0 AS view_type,F.link_source_id AS link_source_id,F.tmp_name AS tmp_name,F.global_request_uuid AS global_request_uuid,F.global_query AS global_query,F.discovery_position AS discovery_position,F.description AS description, " +

                //playback position fields
                "NULL AS num_files,NULL AS folder_num_support_files,positions.position AS position,positions.total AS total FROM tracks as F LEFT JOIN positions ON (F.source_id=positions.source_id)");

        //General contents
        db.execSQL("CREATE VIEW IF NOT EXISTS contents AS SELECT * FROM contents_playlists UNION ALL SELECT * FROM contents_tracks");

        // The contents_tracks view above turns track _id 42 into the text 'file-42' and sets
        // content_type to 1. Folder-only columns are NULL so that SELECT * UNION ALL in contents
        // gets column lists of equal length. The LEFT JOIN keeps tracks that have no positions
        // row, with NULL position and total.
        db.execSQL(CloudSqlQueries.CREATE_LIBRARY_MY_DEVICE_VIEW);
        db.execSQL(CloudSqlQueries.CREATE_LIBRARY_ALBUMS_VIEW);
        db.execSQL(CloudSqlQueries.CREATE_LIBRARY_ARTISTS_VIEW);

        //Albums
        db.execSQL("CREATE VIEW IF NOT EXISTS contents_albums_type AS SELECT * FROM contents_playlists WHERE source_id LIKE 'DZAL_%';");

        //Playlists
        db.execSQL("CREATE VIEW IF NOT EXISTS contents_playlists_type AS SELECT * FROM contents_playlists WHERE source_id LIKE 'DZPL_%';");
    }

    /**
     * Deletes the contents and library views from db
     */
    private static void dropContentsView(SQLiteDatabase db) {
        // Only these eight names are dropped. Objects created by CREATE_FOLDERS_INFO_VIEW under
        // other names survive unless they match one of them.
        db.execSQL("DROP VIEW IF EXISTS contents_playlists;");
        db.execSQL("DROP VIEW IF EXISTS contents_tracks;");
        db.execSQL("DROP VIEW IF EXISTS contents;");
        db.execSQL("DROP VIEW IF EXISTS local_folders_view;");
        db.execSQL("DROP VIEW IF EXISTS albums_view;");
        db.execSQL("DROP VIEW IF EXISTS artists_view;");
        db.execSQL("DROP VIEW IF EXISTS contents_albums_type;");
        db.execSQL("DROP VIEW IF EXISTS contents_playlists_type;");
    }

    /**
     * Creates the search tracks and search playlists tables
     */
    private void createSearchTable(SQLiteDatabase db) {
        //search tracks table
        db.execSQL("CREATE TABLE IF NOT EXISTS aux1.search_tracks (_id INTEGER PRIMARY KEY,source_id TEXT,name TEXT,size INTEGER,modified INTEGER,path TEXT,parent_id TEXT,download_page TEXT,owner_id TEXT,mime_type TEXT,md5 TEXT,owner_only BOOLEAN,status TEXT,virus_scan_result TEXT,small_thumbnail_data TEXT,medium_thumbnail_data TEXT,large_thumbnail_data TEXT,global_request_uuid TEXT,global_category INTEGER,global_query TEXT,global_index INTEGER,download_retry_after_x_redirect_count INTEGER,download_visibility INTEGER,download_control INTEGER,download_status INTEGER,download_numfailed INTEGER,download_lastmod BIGINT,download_referer TEXT,download_total_bytes INTEGER,download_current_bytes INTEGER,download_manager_id INTEGER,download_etag TEXT,download_scanned BOOLEAN,download_mediaprovider_uri TEXT,download_allowed_network_types INTEGER,download_allow_roaming INTEGER,download_bypass_recommended_size_limit BOOLEAN,download_destination TEXT,_transaction BOOLEAN,state INTEGER NOT NULL DEFAULT 0,state_extra TEXT,transaction_result INTEGER,transaction_result_text TEXT,transaction_date INTEGER," +

                //id3 tags
                "id3_title TEXT,artist TEXT,album TEXT,duration INTEGER,id3_info TEXT,exif TEXT,link_source_id TEXT,tmp_name TEXT,provider_id INTEGER,discovery_position INTEGER,search_type INTEGER,description);"
        );

        //search folders table
        db.execSQL("CREATE TABLE IF NOT EXISTS aux1.search_playlists (_id INTEGER PRIMARY KEY,source_id TEXT,name TEXT,parent_id TEXT,path TEXT,modified INTEGER,access TEXT,num_children INTEGER,num_files INTEGER,owner_id TEXT,password_protected BOOLEAN,folder_link TEXT,status TEXT,has_members BOOLEAN,user_permissions TEXT,synchronized INTEGER,children_synchronized INTEGER,subfiles_synchronized INTEGER,download_status_mask INTEGER,_transaction BOOLEAN,state INTEGER NOT NULL DEFAULT 0,state_extra TEXT,transaction_result INTEGER,transaction_result_text TEXT,transaction_date INTEGER,view_type INTEGER NOT NULL DEFAULT 0, discovery_position INTEGER, search_type INTEGER, global_request_uuid TEXT,global_category INTEGER,global_query TEXT );"
        );

        //indexes for search tracks table
        createIndex(db, "aux1.search_tracks", "source_id");
        // Same naming rule with the aux1 schema, giving for example aux1.IDX_SEARCH_TRACKS_NAME.
        createIndex(db, "aux1.search_tracks", "name");
        createIndex(db, "aux1.search_tracks", "modified");
        createIndex(db, "aux1.search_tracks", "parent_id");
        createIndex(db, "aux1.search_tracks", "global_request_uuid");
        createIndex(db, "aux1.search_tracks", "global_category");
        createIndex(db, "aux1.search_tracks", "global_query");
        createIndex(db, "aux1.search_tracks", "download_visibility");
        createIndex(db, "aux1.search_tracks", "download_control");
        createIndex(db, "aux1.search_tracks", "download_status");
        createIndex(db, "aux1.search_tracks", "state");

        //indexes for search folders table
        createIndex(db, "aux1.search_playlists", "source_id");
        // aux1.search_playlists is indexed on source_id and name only, unlike its main-database
        // counterpart.
        createIndex(db, "aux1.search_playlists", "name");
    }

    /**
     * Creates positions table
     */
    private static void createPositionsTable(SQLiteDatabase db) {
        // positions has no key. A track whose source_id appears in several rows shows up once per
        // matching row in the contents_tracks join.
        db.execSQL("CREATE TABLE positions (source_id TEXT,path TEXT,size INTEGER,type INTEGER,position INTEGER,total INTEGER);");
        db.execSQL("CREATE INDEX positions_source_id ON positions (source_id);");
    }

    /**
     * data is the TEXT primary key, so inserting a value that is already stored fails with a
     * constraint error.
     */
    private static void createTrashTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE trash (data TEXT PRIMARY KEY NOT NULL,info TEXT);");
        db.execSQL("CREATE INDEX trash_data ON trash (data);");
    }

    private static void createHistoryTable(SQLiteDatabase db) {
        // history_time is declared LONG, which SQLite treats as numeric affinity.
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY,history_source_id TEXT,history_parent_id TEXT,history_type TEXT,history_time LONG,history_album TEXT,history_artist TEXT,history_local_path TEXT);");
        db.execSQL("CREATE INDEX history_history_source_id ON history (history_source_id);");

        // history_playlists_sources has no IF NOT EXISTS, so calling this method twice on one
        // database fails at the first CREATE TABLE.
        db.execSQL(CloudSqlQueries.CREATE_HISTORY_VIEW);
        // Collects source ids of playlists whose parent is parent_history and of their direct
        // children, two levels deep and no further.
        db.execSQL("CREATE VIEW history_playlists_sources AS SELECT source_id FROM playlists WHERE playlists.parent_id = 'parent_history' OR playlists.parent_id IN (SELECT source_id FROM playlists WHERE playlists.parent_id = 'parent_history');");
    }

    protected static String q(final String s) {
        // Wraps the text in single quotes as it stands, so abc becomes 'abc'.
        return "'" + s + "'";
    }

    /**
     * Creates the name for a db index
     *
     * @param tableName table name, optionally prefixed with the database name
     * @param column    indexed column
     * @return index name
     */
    private static String getIndexName(final String tableName, final String column) {
        // With aux1.search_tracks and source_id the result is aux1.IDX_SEARCH_TRACKS_SOURCE_ID.
        // With tracks and name it is main.IDX_TRACKS_NAME.
        String[] nameParts = tableName.split("\\.");
        String dbName, tName;

        // Only one dot is recognised. Any other count falls through to main with the first part as
        // the table name.
        if (nameParts.length == 2) {
            dbName = nameParts[0];
            tName = nameParts[1];
        } else {
            dbName = "main";
            tName = nameParts[0];
        }

        // Upper-casing table and column names makes index names unique per table and column pair
        // within each schema.
        return new StringBuilder().append(dbName).append(".IDX_").append(tName.toUpperCase()).append('_').append(column.toUpperCase()).toString();
    }

    /**
     * Creates an index for a specific column on a table
     *
     * @param db        database
     * @param tableName table name, optionally prefixed with the database name
     * @param column    column to index
     */
    private static void createIndex(final SQLiteDatabase db, final String tableName, final String column) {
        String[] nameParts = tableName.split("\\.");
        // SQLite takes the schema from the index name and requires the table to be in that same
        // schema, so the ON clause uses the bare table name.
        String tName = nameParts.length == 2 ? nameParts[1] : nameParts[0];

        db.execSQL("CREATE INDEX IF NOT EXISTS " + getIndexName(tableName, column) + " ON " + tName + " (" + column + ");");
    }

    private void dropDBObjects(final SQLiteDatabase db, final String type) {
        List<String> list = new ArrayList<>();
        // Reads only the main schema's sqlite_master, so objects in aux1 are never dropped here.
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM sqlite_master WHERE type='%s'", type), null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // Column 1 of sqlite_master holds the object name, after type at column 0.
                        String name = cursor.getString(1);
                        // These are internal objects kept by Android and SQLite and are
                        // excluded from the drop.
                        if (!name.equals("android_metadata") && !name.equals("sqlite_sequence")
                                && !name.startsWith("sqlite_autoindex_")) {
                            // Names are collected first and dropped only after the cursor is
                            // closed, so the schema is not changed while the query is still
                            // reading it.
                            list.add(name);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        for (String name : list) {
            // IF EXISTS keeps the loop going when an earlier drop already removed the object, for
            // example an index that went away with its table.
            db.execSQL(String.format("DROP %s IF EXISTS %s", type, name));
        }
    }

    public void updateDB(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Method method;
        // getMethods returns only public methods, so an upgrade step must be public or it is never
        // found.
        Method[] methods = this.getClass().getMethods();
        SparseArray<Method> updateMethods = new SparseArray<>();

        // collect the updateN methods by their version number
        for (Method m : methods) {
            Matcher matcher = updateMethod.matcher(m.getName());
            if (matcher.find()) {
                // Keyed by the parsed version number, so update13 is stored under 13. Two matching
                // names with the same number would leave only the last one seen.
                updateMethods.put(Integer.parseInt(matcher.group(1)), m);
            }
        }

        // Upgrading from 12 to 17 looks up 13 through 17 in that order. Versions with no method
        // are skipped.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            if ((method = updateMethods.get(i, null)) != null) {
                try {
                    Log.d(TAG, String.format("db upgrade: execute %s", method.getName()));
                    // invoke wraps anything thrown by the step in an InvocationTargetException,
                    // which the catch block handles.
                    method.invoke(this, db);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    // Analytics receives the same exception that was logged just before.
                    GoogleAnalyticsUtils.getInstance().exception(ex);

                    // a failed upgrade recreates the whole database
                    dropDBObjects(db, DB_OBJECT_INDEX);
                    // Indexes go first, then views, then tables. Data in the main database is
                    // discarded, while aux1 is left as it is.
                    dropDBObjects(db, DB_OBJECT_VIEW);
                    dropDBObjects(db, DB_OBJECT_TABLE);

                    // Rebuilds the schema at the latest version directly, so the remaining steps
                    // are not needed.
                    onCreate(db);
                    // Stops the loop so later steps do not run against the fresh schema.
                    break;
                }
            }
        }
    }

    /**
     * Adds a field on a table
     *
     * @param db    database
     * @param table table name
     * @param field field name
     */
    private static void addField(SQLiteDatabase db, String table, String field) {
        // The ALTER statement text comes from CloudSqlQueries.addField.
        db.execSQL(CloudSqlQueries.addField(table, field));
    }

    public void update2(final SQLiteDatabase db) {
        // contents_tracks is recreated with IF NOT EXISTS, so the old views must be dropped or the
        // new discovery_position and description columns would stay out of them.
        db.execSQL("DROP VIEW IF EXISTS contents;");
        db.execSQL("DROP VIEW IF EXISTS contents_playlists;");
        db.execSQL("DROP VIEW IF EXISTS contents_tracks;");

        // The columns are added before createContentsView because its contents_tracks selects
        // F.discovery_position and F.description.
        db.execSQL("ALTER TABLE tracks ADD discovery_position INTEGER");
        db.execSQL("ALTER TABLE tracks ADD description TEXT");

        createContentsView(db);
    }

    /**
     * Rebuilds the three content views from the current definitions in createContentsView, without
     * changing any tables.
     */
    public void update3(final SQLiteDatabase db) {
        db.execSQL("DROP VIEW IF EXISTS contents;");
        db.execSQL("DROP VIEW IF EXISTS contents_playlists;");
        db.execSQL("DROP VIEW IF EXISTS contents_tracks;");
        createContentsView(db);
    }

    /**
     * Adds the library views that later install paths get from createContentsView.
     */
    public void update4(final SQLiteDatabase db) {
        db.execSQL(CloudSqlQueries.CREATE_LIBRARY_MY_DEVICE_VIEW);
        db.execSQL(CloudSqlQueries.CREATE_LIBRARY_ALBUMS_VIEW);
        db.execSQL(CloudSqlQueries.CREATE_LIBRARY_ARTISTS_VIEW);
    }

    public void update5(final SQLiteDatabase db) {
        db.execSQL("DROP VIEW IF EXISTS contents;");
        db.execSQL("DROP VIEW IF EXISTS contents_playlists;");
        db.execSQL("DROP VIEW IF EXISTS contents_tracks;");
        // albums_view and artists_view are also dropped so that the library statements in
        // createContentsView can create them again.
        db.execSQL("DROP VIEW IF EXISTS albums_view;");
        db.execSQL("DROP VIEW IF EXISTS artists_view;");
        createContentsView(db);
    }

    /**
     * Adds the history table, its source-id index and both history views.
     */
    public void update6(final SQLiteDatabase db) {
        createHistoryTable(db);
    }

    /**
     * Rebuilds the history view by dropping history_contents and running CREATE_HISTORY_VIEW
     * again. Updates 11, 12, 14, 15 and 17 repeat this pair.
     */
    public void update7(final SQLiteDatabase db) {
        db.execSQL("DROP VIEW IF EXISTS history_contents;");
        db.execSQL(CloudSqlQueries.CREATE_HISTORY_VIEW);
    }

    /**
     * Has no WHERE clause, so the three sync flags are set to 0 on every playlist row.
     */
    public void update8(final SQLiteDatabase db) {
        db.execSQL("UPDATE playlists SET synchronized=0, children_synchronized=0, subfiles_synchronized=0");
    }

    /**
     * This uses IF NOT EXISTS because the view may already exist. That happens when update6 ran
     * in the same upgrade, since createHistoryTable already creates this view.
     */
    public void update9(final SQLiteDatabase db) {
        db.execSQL("CREATE VIEW IF NOT EXISTS history_playlists_sources AS SELECT source_id FROM playlists WHERE playlists.parent_id = 'parent_history' OR playlists.parent_id IN (SELECT source_id FROM playlists WHERE playlists.parent_id = 'parent_history');");
    }

    /**
     * Both views filter contents_playlists by source_id prefix. In LIKE, _ matches any one
     * character, so DZAL_% needs DZAL plus at least one more character.
     */
    public void update10(final SQLiteDatabase db) {
        db.execSQL("CREATE VIEW IF NOT EXISTS contents_albums_type AS SELECT * FROM contents_playlists WHERE source_id LIKE 'DZAL_%';");
        db.execSQL("CREATE VIEW IF NOT EXISTS contents_playlists_type AS SELECT * FROM contents_playlists WHERE source_id LIKE 'DZPL_%';");
    }

    public void update11(final SQLiteDatabase db) {
        // Dropped first because the CREATE below uses IF NOT EXISTS and would otherwise keep the
        // old definition.
        db.execSQL("DROP VIEW IF EXISTS contents_tracks;");
        // Same definition as contents_tracks in createContentsView, including the LEFT JOIN on
        // positions.
        db.execSQL("CREATE VIEW IF NOT EXISTS contents_tracks AS SELECT ('file-' || F._id) AS _id,1 AS content_type,F._id AS content_id,F.source_id AS source_id,F.name AS name,F.path AS path,F.modified AS modified,F.parent_id AS parent_id,F.small_thumbnail_data AS small_thumbnail_data,F.medium_thumbnail_data AS medium_thumbnail_data,F.large_thumbnail_data AS large_thumbnail_data,F.owner_id AS owner_id,F.status AS status,NULL AS access,NULL AS has_members,NULL AS user_permissions,F.size AS size,F.download_page AS page,F.mime_type AS mime_type,F.virus_scan_result AS virus_scan_result,F.download_status AS download_status,F.download_total_bytes AS download_total_bytes,F.download_current_bytes AS download_current_bytes,F.download_manager_id AS download_manager_id,NULL AS num_files,NULL AS num_children,NULL AS folder_num_children_and_files,NULL AS synchronized,NULL AS children_synchronized,NULL AS subfiles_synchronized,F._transaction AS _transaction,F.state AS state,F.transaction_result AS transaction_result,F.transaction_result_text AS transaction_result_text,F.transaction_date AS transaction_date,F.id3_title AS id3_title,F.artist AS artist,F.album AS album,F.duration AS duration,F.id3_info AS id3_info,F.exif AS exif,0 AS view_type,F.link_source_id AS link_source_id,F.tmp_name AS tmp_name,F.global_request_uuid AS global_request_uuid,F.global_query AS global_query,F.discovery_position AS discovery_position,F.description AS description, " + "NULL AS num_files,NULL AS folder_num_support_files,positions.position AS position,positions.total AS total FROM tracks as F LEFT JOIN positions ON (F.source_id=positions.source_id)");

        db.execSQL("DROP VIEW IF EXISTS history_contents;");
        db.execSQL(CloudSqlQueries.CREATE_HISTORY_VIEW);
    }

    /**
     * Rebuilds history_contents from CREATE_HISTORY_VIEW without any schema change to tables.
     */
    public void update12(final SQLiteDatabase db) {
        db.execSQL("DROP VIEW IF EXISTS history_contents;");
        db.execSQL(CloudSqlQueries.CREATE_HISTORY_VIEW);
    }

    /**
     * Adds the column, then drops the eight content and library views through dropContentsView and
     * rebuilds them.
     */
    public void update13(final SQLiteDatabase db) {
        addField(db, "tracks", "duration");
        // Dropping every content view before createContentsView ensures that each IF NOT EXISTS
        // statement there creates a fresh definition.
        dropContentsView(db);
        createContentsView(db);
    }

    /**
     * Drops history_contents again and recreates it from CREATE_HISTORY_VIEW.
     */
    public void update14(final SQLiteDatabase db) {
        db.execSQL("DROP VIEW IF EXISTS history_contents;");
        db.execSQL(CloudSqlQueries.CREATE_HISTORY_VIEW);
    }

    /**
     * Repeats the history view rebuild with the same two statements.
     */
    public void update15(final SQLiteDatabase db) {
        db.execSQL("DROP VIEW IF EXISTS history_contents;");
        db.execSQL(CloudSqlQueries.CREATE_HISTORY_VIEW);
    }

    /**
     * Creates trash without IF NOT EXISTS, so this step fails if the table is already there.
     */
    public void update16(final SQLiteDatabase db) {
        createTrashTable(db);
    }

    /**
     * The last step, matching DATABASE_VERSION 17, rebuilds the history view once more.
     */
    public void update17(final SQLiteDatabase db) {
        db.execSQL("DROP VIEW IF EXISTS history_contents;");
        db.execSQL(CloudSqlQueries.CREATE_HISTORY_VIEW);
    }

}
