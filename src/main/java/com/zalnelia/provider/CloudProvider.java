/*
 * Serves the app's music data (tracks, playlists, search results, library views, playback
 * positions, listening history and trash) through the Android ContentProvider interface, backed by
 * SQLite tables in the main schema and in the aux1 schema. Each entry point matches the URI with
 * CloudUriMatcher, picks a table and builds a WHERE clause from path segments and query
 * parameters, then runs it through the lazily created DatabaseHelper. Inserts and updates from
 * callers other than the sync adapter add a state value and a _transaction flag, and their deletes
 * through the track and playlist routes become updates that set a deleting state; with
 * caller_is_syncadapter the rows are written or removed as given. Cursors requested with
 * is_cursor_loader are copied into memory and registered for change notifications on their URI.
 * Some query routes skip the database and list local folders, mounted storage, media store items
 * or one deep-linked file.
 */
package com.zalnelia.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.zalnelia.SelectedItems;
import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObjectList;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.MemoryCursor;
import com.zalnelia.download.Helpers;
import com.zalnelia.platform.BatchOperation;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.platform.FolderOperations;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.provider.tables.ContentsTable;
import com.zalnelia.provider.tables.HistoryTable;
import com.zalnelia.provider.tables.PlayListsTable;
import com.zalnelia.provider.tables.PositionsTable;
import com.zalnelia.provider.tables.SearchTable;
import com.zalnelia.provider.tables.TracksTable;
import com.zalnelia.provider.tables.TrashTable;
import com.zalnelia.syncadapter.ZalneLiaCategorySearch;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.ConvertUtils;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.MediaStoreUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Content provider for tracks, playlists, search results, history, positions and trash.
 */
public class CloudProvider extends ContentProvider {
    private static final String TAG = "CloudProvider";

    public static final int DOWNLOAD_MANAGER_ID_NONE = -1;

    /**
     * Stays null until getDBHelper first runs; onCreate does not touch it, so the database is
     * opened by the first call that needs it.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * Returns the shared helper and builds it on the first call. Every query, insert, update,
     * delete and batch in this class reaches the database through this method.
     */
    private DatabaseHelper getDBHelper() {
        if (mOpenHelper == null) {
            synchronized (this) {
                mOpenHelper = new DatabaseHelper(getContext());
            }
        }
        return mOpenHelper;
    }

    /**
     * Deletes all tracks and playlists on behalf of the sync adapter.
     */
    @Deprecated
    public static void wipeDatabase() {
        // Both deletes carry caller_is_syncadapter=true, so delete() removes the rows outright
        // instead of marking them with a deleting state.
        final BatchOperation operation = new BatchOperation();
        operation.addDelete(
                TracksTable.CONTENT_URI(false).buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
                null, null);
        operation.addDelete(
                PlayListsTable.CONTENT_URI().buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), null, null);
        operation.execute(null);
    }

    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Holds one result per operation, in order; the same array is passed to each apply call so
        // later operations can read the results of earlier ones.
        final ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        // All operations share one transaction on the writable database, so the whole batch
        // commits or rolls back as a unit.
        final SQLiteDatabase db = getDBHelper().getWritableDatabase();
        getDBHelper().beginTransaction(db);
        try {
            int i = 0;
            try {
                for (final ContentProviderOperation o : operations) {
                    results[i++] = o.apply(this, results, i);
                }
                // The transaction is marked successful only when every operation applied. An
                // OperationApplicationException is logged and rethrown, so the whole batch
                // rolls back and the caller sees the failure.
                db.setTransactionSuccessful();
            } catch (final OperationApplicationException ex) {
                Log.e(TAG, "Batch failed: " + ex.getMessage(), ex);
                throw ex;
            }
        } finally {
            // Runs on every path; if setTransactionSuccessful was not reached because an operation
            // threw, ending the transaction discards every change the batch made.
            db.endTransaction();
        }
        return results;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        // Only read access is served. The mode is lowercased before the check, so "R" passes,
        // while "w", "rw" or "rwt" throw FileNotFoundException.
        if (!"r".equals(mode.toLowerCase())) {
            throw new FileNotFoundException("Unsupported mode '" + mode + "' for uri: " + uri);
        }

        // openFileHelper, from ContentProvider, resolves the file by running this provider's own
        // query on the URI for its _data column and opens the path found there read-only.
        return openFileHelper(uri, mode);
    }

    /**
     * Builds a cursor with at most one row for a deep-linked file. When FileProcessor finds no
     * file for the id the cursor comes back empty, but it still watches the deep-link URI so a
     * later change can refill it.
     */
    private ContentsCursor getDeepLink(final String requestUuid) {
        final ContentsCursor cc = ContentsCursor.createMutableContentsCursor(1);
        cc.setNotificationUri(ContentsTable.DEEP_LINK_CONTENT_URI(requestUuid));
        final CloudFile cf = FileProcessor.getCloudFile(requestUuid, true);
        if (cf != null) {
            final MemoryCursor mc = cc.openCursor();
            // The global search fields are set before the row is written, so the row carries the
            // id as both query and request uuid and has category 2.
            cf.globalQuery = requestUuid;
            cf.globalRequestUuid = requestUuid;
            cf.globalCategory = 2;
            ContentsCursor.addCloudFile(mc, cf);
        }

        return cc;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        // Called with true here, while insert, update and delete pass false.
        PackageUtils.failInUIThread(true);
        final List<String> path = uri.getPathSegments();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor c = null;
        final SQLiteDatabase db = getDBHelper().getReadableDatabase();

        int match;

        // The limit only reaches the shared query at the end of this method; routes that return
        // their own cursor ignore it.
        final String limit = uri.getQueryParameter("limit");
        // Decides whether a result is copied into memory and registered for notifications on the
        // request URI.
        final boolean isCursorLoader = getBooleanQueryParameter(uri, "is_cursor_loader", false);
        String groupBy = null;

        // The first switch either returns a finished cursor (contents, library, local, media
        // store, deep link, artist and global search routes) or sets the table and a partial WHERE
        // clause for the shared query after the second switch.
        match = CloudUriMatcher.getInstance().match(uri);
        switch (match) {
        case CloudUriMatcher.TRACKS: {
            qb.setTables("tracks");
            break;
        }
        case CloudUriMatcher.TRACK_ID: {
            qb.setTables("tracks");
            // A clause ending in " AND " relies on the second switch to add "1=1". For TRACK_ID
            // with segment abc the builder's WHERE becomes source_id='abc' AND 1=1, and the
            // caller's selection is joined to it with AND.
            qb.appendWhere("source_id=" + quoteSQLString(path.get(1)) + " AND ");
            break;
        }
        case CloudUriMatcher.PLAY_LISTS: {
            qb.setTables("playlists");
            break;
        }
        case CloudUriMatcher.PLAY_LIST_ID: {
            qb.setTables("playlists");
            // This clause has no trailing AND, so PLAY_LIST_ID is listed in the second switch and gets
            // no "1=1".
            qb.appendWhere("source_id=" + quoteSQLString(path.get(1)));
            break;
        }
        case CloudUriMatcher.PLAY_LIST_CONTENTS:
        case CloudUriMatcher.SEARCH_PLAYLIST_SOURCE_ID_CONTENTS: {
            final String parentId = path.get(1);
            final PlayListsTable.PlayListContentType playlistsOnly = PlayListsTable.PlayListContentType
                    .fromString(uri.getQueryParameter("playlists_only"));
            final String mimeType = uri.getQueryParameter("tracks_mime_type");
            final boolean isAuxiliary = match == CloudUriMatcher.SEARCH_PLAYLIST_SOURCE_ID_CONTENTS;
            final String shuffleStr = uri.getQueryParameter("shuffle");
            // A shuffle value that is not an integer makes parseInt throw. An absent value gives
            // -1, and queryContents shuffles only for seeds above 0.
            final int shuffleSeed = StringUtils.isNotEmpty(shuffleStr) ? Integer.parseInt(shuffleStr) : -1;
            final String fullSearchQuery = uri.getQueryParameter("query");
            // A non-empty query becomes a LIKE over id3_info joined to path or name; query rock
            // gives LIKE '%rock%' followed by " AND ", which queryContents closes with its own
            // (0=0).
            final String query = StringUtils.isNotEmpty(fullSearchQuery)
                    ? String.format("(coalesce(id3_info, '')||coalesce(path, name, '') LIKE %s)", quoteSQLString("%" + fullSearchQuery + "%")) + " AND "
                    : "";
            final ContentsCursor contents = queryContents(uri, parentId, isAuxiliary, playlistsOnly, mimeType, query, selection, selectionArgs, sortOrder,
                    getBooleanQueryParameter(uri, "with_parent", false), shuffleSeed);
            ContentsCursor cc = null;
            if (contents != null) {
                cc = new ContentsCursor(contents); // Repack content cursor
                if (isCursorLoader) {
                    // For loaders the parent folder is looked up, passed to
                    // FolderOperations.fixNumFilesAndChildren and attached to the cursor; when no
                    // folder is found the cursor simply has no parent.
                    final CloudFolder parentFolder = FolderProcessor.getCloudFolder(parentId, isAuxiliary, false);
                    if (parentFolder != null) {
                        FolderOperations.fixNumFilesAndChildren(parentFolder, false);
                        cc.setParentFolder(parentFolder);
                    }
                    cc.setNotificationUri(uri);
                }
            }
            // Null when queryContents could not run its SQL; otherwise a repacked cursor, which
            // gets a notification URI only for loaders.
            return cc;
        }
        case CloudUriMatcher.PLAY_LIST_SUBPLAY_LISTS: {
            // Sub-playlists reuse queryContents with the playlists-only filter, no mime type, no
            // extra where and no shuffle.
            final ContentsCursor cc = queryContents(uri, path.get(1), false, PlayListsTable.PlayListContentType.PLAY_LISTS_ONLY, null, null, selection, selectionArgs,
                    sortOrder, getBooleanQueryParameter(uri, "with_parent", false), -1);
            if (cc != null && isCursorLoader) {
                cc.setNotificationUri(uri);
            }
            return cc;
        }

        case CloudUriMatcher.SEARCH_TRACKS: {
            // The search track rows live in the aux1 schema; each filter below ends in " AND " and
            // is closed by the "1=1" from the second switch.
            qb.setTables("aux1.contents_tracks");
            String categoryStr = uri.getQueryParameter("global_files_category");
            final String globalQuery = uri.getQueryParameter("global_files_query");
            final String requestUuid = uri.getQueryParameter("global_files_request_uuid");

            // A negative category adds no filter, and a value that is not a number makes
            // Integer.valueOf throw NumberFormatException.
            if (!StringUtils.isEmpty(categoryStr)) {
                final int category = Integer.valueOf(categoryStr);
                if (category >= 0) {
                    qb.appendWhere("global_category=" + category + " AND ");
                }
            }

            // Only the presence of global_files_request_uuid matters; its value is never compared,
            // and the clause keeps every row that has any request uuid.
            if (requestUuid != null) {
                qb.appendWhere("global_request_uuid IS NOT NULL AND ");
            }
            if (globalQuery != null) {
                // appendWhereEscapeString quotes and escapes the value, so a quote in the search
                // text cannot end the SQL string.
                qb.appendWhere("global_query=");
                qb.appendWhereEscapeString(globalQuery);
                qb.appendWhere(" AND ");
            }
            break;
        }
        case CloudUriMatcher.SEARCH_TRACKS_CATEGORY: {
            // The second path segment names the search category; it picks the aux1 table, and a
            // category outside the listed ones leaves the table null.
            ZalneLiaCategorySearch zalneliaCategorySearch = ZalneLiaCategorySearch.fromStr(path.get(1));
            String search = uri.getQueryParameter("global_files_query");
            ArrayList<String> parentIds = ArrayUtils.split(uri.getQueryParameter("global_files_parents"), String.class);
            String requestUuid = uri.getQueryParameter("global_files_request_uuid");
            boolean searchViewMore = uri.getBooleanQueryParameter("global_search_headers", false);
            boolean groupBySearchCategory = uri.getBooleanQueryParameter("group_categories", false);

            final String query;
            switch (zalneliaCategorySearch) {
            case MUSIC:
            case DEEZER_ALBUM_TRACKS:
            case DEEZER_PLAYLIST_TRACKS:
                query = "aux1.contents_tracks";
                break;
            case DEEZER_ARTISTS:
            case DEEZER_ARTIST_ALBUMS:
            case DEEZER_ALBUMS:
            case DEEZER_PLAYLISTS:
                query = "aux1.search_playlists";
                break;
            default:
                query = null;
            }

            // With global_search_headers the whole request goes to querySearchMore, and none of
            // the filters built below apply.
            if (searchViewMore) {
                return querySearchMore(uri, search, zalneliaCategorySearch, query);
            }

            qb.setTables(query);
            // group_categories collapses rows with the same source_id and skips the category
            // filter; without it, a category that fails isValidCategory makes the request throw.
            if (groupBySearchCategory) {
                groupBy = "source_id";
            } else if (zalneliaCategorySearch.isValidCategory()) {
                // The enum ordinal is stored as global_category, so reordering
                // ZalneLiaCategorySearch changes which rows match.
                qb.appendWhere("global_category=" + zalneliaCategorySearch.ordinal() + " AND ");
            } else {
                throw new IllegalArgumentException("searchCategory absent in URI " + uri);
            }
            // Unlike the SEARCH_TRACKS route, an empty request uuid adds no clause here.
            if (!StringUtils.isEmpty(requestUuid)) {
                qb.appendWhere("global_request_uuid IS NOT NULL AND ");
            }
            // Filters apply only when a search text is present, and which filter depends on the
            // category: album and playlist track searches filter on the last parent id, artist
            // album searches on the first, and all other categories on the search text itself.
            if (search != null) {
                switch (zalneliaCategorySearch) {
                case DEEZER_ALBUM_TRACKS:
                case DEEZER_PLAYLIST_TRACKS:
                    if (!ArrayUtils.isEmpty(parentIds)) {
                        // With parents split into [a, b], an album-tracks search keeps rows with
                        // parent_id='b'; an empty last element adds no parent filter at all.
                        String parentId = parentIds.get(parentIds.size() - 1);
                        if (!StringUtils.isEmpty(parentId)) {
                            qb.appendWhere("parent_id=");
                            qb.appendWhereEscapeString(parentId);
                            qb.appendWhere(" AND ");
                        }
                    }
                    break;
                case DEEZER_ARTIST_ALBUMS:
                    if (!ArrayUtils.isEmpty(parentIds)) {
                        qb.appendWhere("parent_id=");
                        qb.appendWhereEscapeString(parentIds.get(0));
                        qb.appendWhere(" AND ");
                    }
                    break;
                default:
                    qb.appendWhere("global_query=");
                    qb.appendWhereEscapeString(search);
                    qb.appendWhere(" AND ");
                    break;
                }
            }

            break;
        }
        case CloudUriMatcher.CONTENTS_TRACK: {
            qb.setTables("contents");
            // content_type=1 keeps only track rows, the same value the TRACKS_ONLY filter of
            // queryContents uses.
            qb.appendWhere("content_type=1 AND source_id=" + quoteSQLString(path.get(1)) + " AND ");
            break;
        }
        case CloudUriMatcher.SEARCH_TRACK_SOURCE_ID: {
            qb.setTables("aux1.contents_tracks");
            qb.appendWhere("source_id=" + quoteSQLString(path.get(1)) + " AND ");
            break;
        }
        case CloudUriMatcher.LOCAL_PLAY_LIST_CONTENTS: {
            final String localPath = uri.getQueryParameter("path");
            // path=ext_storage lists the mounted storage roots instead of one folder's files.
            if ("ext_storage".equals(localPath)) {
                return getMountedStorageList();
            }
            // These routes read the file system through LocalFileUtils, and the returned cursor
            // watches the local content URI of the path.
            final boolean playlistsOnly = getBooleanQueryParameter(uri, "playlists_only", false);
            final String mimeType = uri.getQueryParameter("tracks_mime_type");
            return getLocalFolderContent(localPath, playlistsOnly, mimeType);
        }
        case CloudUriMatcher.MEDIA_STORE_CONTENTS: {
            // media_store_for_avatar picks the avatar photo list; otherwise photos and videos are
            // listed. Each list gets its own notification URI.
            boolean isForAvatar = getBooleanQueryParameter(uri, "media_store_for_avatar", false);
            if (isForAvatar) {
                return getMediaStoreForAvatarContent();
            } else {
                return getMediaStoreContent();
            }
        }
        case CloudUriMatcher.DEEP_LINK_CONTENT_ID: {
            return getDeepLink(path.get(1));
        }
        case CloudUriMatcher.POSITIONS: {
            qb.setTables("positions");
            break;
        }
        case CloudUriMatcher.POSITIONS_SOURCE_ID: {
            qb.setTables("positions");
            // No trailing AND here, so POSITIONS_SOURCE_ID appears in the second switch and gets
            // no "1=1".
            qb.appendWhere("source_id=" + quoteSQLString(path.get(1)));
            break;
        }
        case CloudUriMatcher.LIBRARY: {
            return getLibraryContent(uri, selection, selectionArgs);
        }
        case CloudUriMatcher.HISTORY:
            qb.setTables("history");
            break;
        case CloudUriMatcher.HISTORY_SOURCE_ID:
            qb.setTables("history");
            // History clauses carry no trailing AND, so each history route is listed in the second
            // switch.
            qb.appendWhere("history_source_id=" + quoteSQLString(path.get(1)));
            break;
        case CloudUriMatcher.HISTORY_VIEW:
            qb.setTables("history_contents");
            break;
        case CloudUriMatcher.HISTORY_VIEW_SOURCE_ID:
            qb.setTables("history_contents");
            qb.appendWhere("history_source_id=" + quoteSQLString(path.get(1)));
            break;
        case CloudUriMatcher.HISTORY_SOURCE_ID_PATH: {
            qb.setTables("history");
            // Both the source id from segment 1 and the local path from segment 3 must match the
            // history row.
            qb.appendWhere("history_source_id=" + quoteSQLString(path.get(1)) + " AND history_local_path=" + quoteSQLString(path.get(3)));
            break;
        }
        case CloudUriMatcher.SEARCH_PLAYLISTS: {
            qb.setTables("aux1.search_playlists");
            break;
        }
        case CloudUriMatcher.SEARCH_PLAYLIST_SOURCE_ID: {
            qb.setTables("aux1.search_playlists");
            qb.appendWhere("source_id=" + quoteSQLString(path.get(1)) + " AND ");
            break;
        }
        case CloudUriMatcher.HISTORY_PARENT_ID:
        case CloudUriMatcher.HISTORY_VIEW_PARENT_ID: {
            qb.setTables("contents");
            // HISTORY_PARENT_ID and HISTORY_VIEW_PARENT_ID take the parent from segment 3, not segment 1.
            qb.appendWhere("parent_id=" + quoteSQLString(path.get(3)));
            final String mimeTypesWhere = DBMimeTypesHelper.getAppMimeTypesWhere(uri.getQueryParameter("tracks_mime_type"));
            if (!StringUtils.isEmpty(mimeTypesWhere)) {
                qb.appendWhere(" AND " + addMimeTypesToQuery(mimeTypesWhere, false));
            }
            break;
        }
        case CloudUriMatcher.CONTENTS_ALBUMS_TYPE: {
            // Only the exact text "true" switches to the aux1 copy of the view; "1", "TRUE" or an
            // absent value read the main-schema view.
            final boolean fromSearch = String.valueOf(true).equals(uri.getQueryParameter("is_from_search"));
            qb.setTables((fromSearch ? "aux1." : "") + "contents_albums_type");
            break;
        }
        case CloudUriMatcher.CONTENTS_PLAYLIST_TYPE: {
            final boolean fromSearch = String.valueOf(true).equals(uri.getQueryParameter("is_from_search"));
            qb.setTables((fromSearch ? "aux1." : "") + "contents_playlists_type");
            break;
        }
        case CloudUriMatcher.CONTENTS_ALBUMS_TYPE_SOURCE_ID: {
            final boolean fromSearch = String.valueOf(true).equals(uri.getQueryParameter("is_from_search"));
            qb.setTables((fromSearch ? "aux1." : "") + "contents_albums_type");
            final String fullSearchQuery = uri.getQueryParameter("query");
            // The optional LIKE filter ends in " AND " and the parent clause that follows closes
            // it, so this route needs no "1=1".
            if (StringUtils.isNotEmpty(fullSearchQuery)) {
                qb.appendWhere(String.format("(coalesce(id3_info, '')||coalesce(path, name, '') LIKE %s)",
                        quoteSQLString("%" + fullSearchQuery + "%")) + " AND ");
            }
            qb.appendWhere("parent_id=" + quoteSQLString(path.get(1)));
            break;
        }
        case CloudUriMatcher.CONTENTS_PLAYLIST_TYPE_SOURCE_ID: {
            final boolean fromSearch = String.valueOf(true).equals(uri.getQueryParameter("is_from_search"));
            qb.setTables((fromSearch ? "aux1." : "") + "contents_playlists_type");
            final String fullSearchQuery = uri.getQueryParameter("query");
            if (StringUtils.isNotEmpty(fullSearchQuery)) {
                qb.appendWhere(String.format("(coalesce(id3_info, '')||coalesce(path, name, '') LIKE %s)",
                        quoteSQLString("%" + fullSearchQuery + "%")) + " AND ");
            }
            qb.appendWhere("parent_id=" + quoteSQLString(path.get(1)));
            break;
        }
        case CloudUriMatcher.ARTIST_CONTENTS: {
            // false reads the main-schema views; the search variant below passes true to read the
            // aux1 copies.
            return queryArtist(uri, path.get(1), false);
        }
        case CloudUriMatcher.SEARCH_ARTIST_CONTENTS: {
            return queryArtist(uri, path.get(1), true);
        }
        case CloudUriMatcher.GLOBAL_SEARCH_CONTENTS: {
            final String fullSearchQuery = uri.getQueryParameter("global_files_query");
            // The global search text comes from global_files_query and is bound to every
            // placeholder of one fixed statement.
            return queryGlobalSearch(uri, fullSearchQuery);
        }

        case CloudUriMatcher.TRASH: {
            qb.setTables("trash");
            break;
        }
        case CloudUriMatcher.TRASH_DATA:
        case CloudUriMatcher.TRASH_DATA_INFO: {
            qb.setTables("trash");
            if (match == CloudUriMatcher.TRASH_DATA_INFO) {
                // TRASH_DATA_INFO has two clauses, so the data clause below must be prefixed with " AND ".
                qb.appendWhere("info=" + quoteSQLString(path.get(3)));
            }
            // For TRASH_DATA with segment x the where is data='x'; for TRASH_DATA_INFO with info y
            // it becomes info='y' AND data='x'.
            qb.appendWhere((match == CloudUriMatcher.TRASH_DATA_INFO ? " AND " : "") + "data=" + quoteSQLString(path.get(1)));
            break;
        }

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Routes listed here set a clause without a trailing " AND "; all others either end their
        // clause in " AND " or set none, and receive "1=1" so the builder's WHERE stays valid. A
        // new route must go on the side that matches its clause.
        switch (match) {
        case CloudUriMatcher.PLAY_LIST_ID:
        case CloudUriMatcher.POSITIONS:
        case CloudUriMatcher.POSITIONS_SOURCE_ID:
        case CloudUriMatcher.HISTORY:
        case CloudUriMatcher.HISTORY_SOURCE_ID:
        case CloudUriMatcher.HISTORY_VIEW:
        case CloudUriMatcher.HISTORY_VIEW_SOURCE_ID:
        case CloudUriMatcher.HISTORY_SOURCE_ID_PATH:
        case CloudUriMatcher.HISTORY_PARENT_ID:
        case CloudUriMatcher.HISTORY_VIEW_PARENT_ID:
        case CloudUriMatcher.CONTENTS_ALBUMS_TYPE:
        case CloudUriMatcher.CONTENTS_PLAYLIST_TYPE:
        case CloudUriMatcher.CONTENTS_ALBUMS_TYPE_SOURCE_ID:
        case CloudUriMatcher.CONTENTS_PLAYLIST_TYPE_SOURCE_ID:
        case CloudUriMatcher.TRASH_DATA:
        case CloudUriMatcher.TRASH_DATA_INFO:
            break;

        default:
            qb.appendWhere("1=1"); // Dummy where allows WHERE AND
            break;
        }

        // Runs the assembled query; groupBy is non-null only for the grouped category search, and
        // the caller's selection and args are joined after the route's own clause.
        c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);

        if (c != null) {
            try {
                // getCount forces SQLite to run the query now, so a bad table or clause surfaces
                // here; the cursor is closed, the error logged and reported through the analytics
                // helper, and the caller gets null.
                c.getCount();
            } catch (final Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                GoogleAnalyticsUtils.getInstance().exception(ex);
                c.close();
                return null;
            }
            if (isCursorLoader) {
                // Loader results are copied into memory and the database cursor closed, so the
                // returned cursor holds no database resources and is notified on the request URI.
                final ContentsCursor cc = new ContentsCursor(c);
                final ContentsCursor ccMemory = cc.copyCursor();
                c.close();
                ccMemory.setNotificationUri(uri);
                c = ccMemory;
            }
        }

        // Logs the URI, the caller's selection and the row count; a null cursor logs "null" rows.
        logQueryResult(uri, selection, selectionArgs, c);

        return c;
    }

    /**
     * Counts tracks whose parent is local_files and whose path lies below folderPath. For
     * /mnt/sdcard/Music the LIKE argument is /mnt/sdcard/Music/%, so a sibling such as
     * /mnt/sdcard/Music2 is not counted. A failed query gives 0.
     */
    private int getTracksCount(final String folderPath) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("tracks");

        final String columns[] = new String[] { "count(*) as cnt" };

        String selection = "parent_id = " + quoteSQLString("local_files") //
                + " AND path LIKE ?";
        Cursor cursor = querySQL(qb, columns, selection, new String[] { folderPath + "/%" }, null, null, null, null);

        int count = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Walks the folder tree depth first and adds folder rows with their track counts. Children are
     * visited in case-insensitive name order, so each listed parent comes before its descendants
     * and siblings appear alphabetically.
     */
    private void addNodeToCursor(final MemoryCursor mc, final String parentFolderPath, final Tree.Node<String> node) {
        final int childCount = node.getChildrenCount();
        final String folderPath = Helpers.getFullPath(parentFolderPath, node.getData());
        // With folders /a/b/c and /a/b/d, b has two children and is listed, a has one and is
        // skipped, and the leaves c and d are listed; the top call, whose parent path is empty, is
        // skipped too.
        if (!StringUtils.isEmpty(parentFolderPath) && (childCount == 0 || childCount >= 2)) {
            // Skip the root and folders with exactly one subfolder
            final int tracksCount = getTracksCount(folderPath);
            ContentsCursor.addLocalFolder(mc, new File(folderPath), tracksCount);
        }
        if (childCount > 0) {
            final HashMap<String, Tree.Node<String>> children = node.getChildren();
            final ArrayList<Tree.Node<String>> sortedChildren = new ArrayList<>(children.values());
            Collections.sort(sortedChildren, Tree.NODE_COMPARATOR);
            for (final Tree.Node<String> child : sortedChildren) {
                addNodeToCursor(mc, folderPath, child);
            }
        }
    }

    /**
     * addFilter(null, "x") gives "(x)", and addFilter("(a)", "x") gives "(a) AND (x)", so filters
     * can be chained without checking for an empty start.
     */
    private static String addFilter(final String orgSelection, final String newSelection) {
        return !StringUtils.isEmpty(orgSelection) ? (orgSelection + " AND (" + newSelection + ")") : ("(" + newSelection + ")");
    }

    /**
     * Joins the columns with ", " and appends the collation and direction once; with several
     * columns SQLite applies them only to the last term. A null array gives null, which means no
     * ordering.
     */
    private static String orderBy(final String[] columnNames, final boolean ignoreCase, final boolean descending) {
        if (columnNames != null) {
            String res;
            res = StringUtils.join(", ", columnNames);
            if (ignoreCase) {
                res += " COLLATE NOCASE";
            }
            if (descending) {
                res += " DESC";
            }

            return res;
        }
        return null;
    }

    /**
     * orderBy("album") gives "album COLLATE NOCASE", an ascending case-insensitive sort on one
     * column.
     */
    private static String orderBy(final String columnName) {
        return orderBy(new String[] {
                columnName
        }, true, false);
    }

    /**
     * Answers library requests. Track lists (category tracks, or any request with category_value)
     * go through queryContents; the folder, album and artist overviews read aggregate views. The
     * category is the last path segment, and query narrows the results with a LIKE pattern.
     */
    private Cursor getLibraryContent(final Uri uri, String selection, String[] selectionArgs) {
        final String query = uri.getQueryParameter("query");
        final String category = uri.getLastPathSegment();
        final String categoryValue = uri.getQueryParameter("category_value");

        // Search mode lists the tracks inside one category entry, e.g. the tracks of one album
        // named by category_value, rather than the entries themselves.
        final boolean searchMode = StringUtils.equals(category, "tracks")
                || !StringUtils.isEmpty(categoryValue);
        // Only the exact text "true" selects trashed items; anything else hides them.
        final boolean trashItems = String.valueOf(true).equals(uri.getQueryParameter("trash"));

        // The caller's selection is wrapped in parentheses so an OR inside it cannot escape the
        // filters ANDed after it.
        if (!StringUtils.isEmpty(selection)) {
            selection = "(" + selection + ")";
        } else {
            selection = null;
        }
        // The caller's args are copied first, and each filter below that adds a ? appends its
        // value in the same order, so placeholders and args stay aligned.
        List<String> selectionArgsList = selectionArgs == null ? new ArrayList<String>(8) : new ArrayList<>(Arrays.asList(selectionArgs));

        ContentsCursor cursor = null;
        if (searchMode) {
            // Track lists keep only rows with status normal and pass the shared library parent
            // filter.
            selection = addFilter(selection, "status=" + quoteSQLString("normal"));
            selection = addLibraryParentFilter(selection);
            switch (category) {
            case "my_device": {
                // Helpers.includeTrailPathSeparator is applied to the folder in category_value,
                // and the result followed by % matches every track path under that folder.
                selection = addFilter(selection, "path LIKE ?");
                selectionArgsList.add(Helpers.includeTrailPathSeparator(categoryValue) + "%");
                break;
            }
            case "tracks": {
                // trash=true keeps tracks whose source_id is in the trash table; otherwise those
                // tracks are excluded.
                selection = addFilter(selection,
                        "source_id" + (trashItems ? "" : " NOT ") + " IN (SELECT data FROM trash)");
                break;
            }
            case "albums": {
                // The album name is bound without wildcards, so LIKE matches it case-insensitively
                // as a whole. Trashed mode keeps tracks whose album or own id is trashed, the
                // normal mode drops both.
                selection = addFilter(selection, "album LIKE ?");
                if (trashItems) {
                    selection = addFilter(selection, "((album IN (SELECT data FROM trash))OR(source_id IN (SELECT data FROM trash)))");
                } else {
                    selection = addFilter(selection, "album NOT IN (SELECT data FROM trash)");
                    selection = addFilter(selection, "source_id NOT IN (SELECT data FROM trash)");
                }
                selectionArgsList.add(categoryValue);
                break;
            }
            case "artists": {
                selection = addFilter(selection, "artist LIKE ?");
                if (trashItems) {
                    selection = addFilter(selection, "((artist IN (SELECT data FROM trash))OR (source_id IN (SELECT data FROM trash)))");
                } else {
                    selection = addFilter(selection, "artist NOT IN (SELECT data FROM trash)");
                    selection = addFilter(selection, "source_id NOT IN (SELECT data FROM trash)");
                }
                selectionArgsList.add(categoryValue);
                break;
            }
            default:
                break;
            }
            // WHERE_FOR_LIBRARY_QUERY_SQL takes one argument, the search text wrapped in % on both
            // sides.
            if (!StringUtils.isEmpty(query)) {
                selection = addFilter(selection, CloudSqlQueries.WHERE_FOR_LIBRARY_QUERY_SQL);
                selectionArgsList.add("%" + query + "%");
            }
            // Returns without the notification step below; queryContents sets the URI itself for
            // loaders. Tracks are limited to audio mime types and sorted case-insensitively by
            // id3_title.
            return queryContents(uri, null, false, PlayListsTable.PlayListContentType.TRACKS_ONLY, "audio/*", null, selection,
                    selectionArgsList.toArray(new String[selectionArgsList.size()]), orderBy("id3_title"), false, -1);
        } else {
            final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            switch (category) {
            case "my_device": {
                Cursor foldersCursor;
                if (!StringUtils.isEmpty(query)) {
                    // With a search text the raw statement is used and the caller's selection and
                    // args are not applied.
                    foldersCursor = queryRawSQL(CloudSqlQueries.QUERY_LIBRARY_MY_DEVICE, new String[] {
                            "%" + query + "%"
                    });
                } else {
                    queryBuilder.setTables("local_folders_view");
                    // Folders whose path is in the trash are hidden, and the rows are ordered by
                    // path.
                    selection = addFilter(selection, "path NOT IN (SELECT data FROM trash)");
                    foldersCursor = querySQL(queryBuilder, null, selection, selectionArgsList.toArray(new String[selectionArgsList.size()]), null,
                            null, "path", null);
                }
                if (foldersCursor != null) {
                    try {
                        // The capacity is only a size hint for the rows added from the folder
                        // tree.
                        final ContentsCursor cc = ContentsCursor.createMutableContentsCursor(foldersCursor.getCount() * 2);
                        if (foldersCursor.moveToFirst()) {
                            final Tree.Node<String> rootNode = new Tree<String>("").getRoot();
                            final int pathColumnIndex = foldersCursor.getColumnIndex("path");

                            do {
                                final String folderPath = foldersCursor.getString(pathColumnIndex);
                                final File folderPathFile = new File(folderPath);
                                // Paths that no longer exist on disk, or are not directories, are
                                // left out of the tree.
                                if (folderPathFile.exists() && folderPathFile.isDirectory()) {
                                    // Split the path into its components and add them to the folder tree
                                    // /mnt/sdcard/Android -> "", "mnt", "sdcard", "Android"
                                    final String[] pathArray = folderPath.split("/");
                                    Tree.Node<String> n = rootNode;
                                    for (final String sa : pathArray) {
                                        n = n.addChildren(sa);
                                    }
                                }
                            } while (foldersCursor.moveToNext());

                            final MemoryCursor mc = cc.openCursor();
                            // Starts from the root with an empty parent path, so the root itself
                            // never becomes a row.
                            addNodeToCursor(mc, "", rootNode);
                        }
                        cursor = cc;
                    } finally {
                        foldersCursor.close();
                    }
                }
                break;
            }

            case "albums": {
                queryBuilder.setTables("albums_view");
                if (!StringUtils.isEmpty(query)) {
                    selection = addFilter(selection, CloudSqlQueries.WHERE_FOR_LIBRARY_QUERY_SQL);
                    selectionArgsList.add("%" + query + "%");
                }
                selection = addLibraryParentFilter(selection);
                // Albums whose album_category is in the trash are hidden; artists below use
                // artist_category the same way.
                selection = addFilter(selection, "album_category NOT IN (SELECT data FROM trash)");
                final Cursor albums = querySQL(queryBuilder, null, selection, selectionArgsList.toArray(new String[selectionArgsList.size()]), null, null,
                        orderBy("album"), null);
                cursor = new ContentsCursor(albums);
                break;
            }
            case "artists": {
                queryBuilder.setTables("artists_view");
                if (!StringUtils.isEmpty(query)) {
                    selection = addFilter(selection, CloudSqlQueries.WHERE_FOR_LIBRARY_QUERY_SQL);
                    selectionArgsList.add("%" + query + "%");
                }
                selection = addLibraryParentFilter(selection);
                selection = addFilter(selection, "artist_category NOT IN (SELECT data FROM trash)");
                final Cursor artists = querySQL(queryBuilder, null, selection, selectionArgsList.toArray(new String[selectionArgsList.size()]), null, null,
                        orderBy("artist"), null);
                cursor = new ContentsCursor(artists);
                break;
            }
            default: {
                cursor = null;
                break;
            }
            }

            // Only the overview cursors are registered here, and only for loaders.
            if (cursor != null && getBooleanQueryParameter(uri, "is_cursor_loader", false)) {
                cursor.setNotificationUri(uri);
            }
        }
        // Logs the final selection with all its args; search mode returned earlier and is logged
        // inside queryContents.
        logQueryResult(uri, selection, selectionArgsList.toArray(new String[selectionArgsList.size()]), cursor);
        return cursor;
    }

    /**
     * Keeps rows that are not history entries (parent_history or history playlist sources) and
     * whose parent is either local_files or a playlist under the user's playlists folder.
     */
    private String addLibraryParentFilter(String selection) {
        selection = addFilter(selection, "parent_id<>'parent_history'");

        selection = addFilter(selection, "parent_id NOT IN (SELECT source_id FROM history_playlists_sources)");
        selection = addFilter(selection, "((parent_id IN (SELECT source_id FROM playlists WHERE parent_id='"
                + UserUtils.getUserPlaylistsFolderId() + "'))OR(parent_id='local_files'))");
        return selection;
    }

    /**
     * Runs a builder query on the readable database and forces it with getCount, so a failing
     * statement is logged, reported and turned into null instead of failing later.
     */
    private Cursor querySQL(SQLiteQueryBuilder queryBuilder, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
        final SQLiteDatabase db = getDBHelper().getReadableDatabase();
        Cursor cursor = queryBuilder.query(db, columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
        if (cursor != null) {
            try {
                cursor.getCount();
            } catch (final Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                GoogleAnalyticsUtils.getInstance().exception(ex);
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }

    /**
     * Raw-SQL counterpart of querySQL with the same getCount check and null on failure.
     */
    private Cursor queryRawSQL(String query, String[] args) {
        final SQLiteDatabase db = getDBHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(query, args);
        if (cursor != null) {
            try {
                cursor.getCount();
            } catch (final Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                GoogleAnalyticsUtils.getInstance().exception(ex);
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }

    /**
     * Builds one log line of URI, selection, args and row count. A query made on the UI thread is
     * logged as a warning with a "[UI thread] " prefix, all others at debug level.
     */
    private void logQueryResult(Uri uri, String selection, String[] selectionArgs, final Cursor cursor) {
        final StringBuilder sb = new StringBuilder(2048);
        appendRawSQL(sb, uri.toString());
        if (!StringUtils.isEmpty(selection)) {
            appendRawSQL(sb, " [", selection, " ", selectionArgs != null ? Arrays.toString(selectionArgs) : null, "]");
        }
        appendRawSQL(sb, "; Rows: ", cursor != null ? String.valueOf(cursor.getCount()) : "null");
        if (PackageUtils.isUIThread()) {
            sb.insert(0, "[UI thread] ");
            Log.w("CloudProvider.querySQL", sb.toString());
        } else {
            Log.d("CloudProvider.querySQL", sb.toString());
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        PackageUtils.failInUIThread(false);

        Uri returnContentUri;
        String tableName;
        String extraInsertData = "name";

        final boolean calledFromSyncAdapter = getBooleanQueryParameter(uri, "caller_is_syncadapter", false);
        // Works on a copy, so the state and default name added below never change the caller's
        // ContentValues; null values start an empty set.
        final ContentValues childValues = values != null ? new ContentValues(values) : new ContentValues();

        final int match = CloudUriMatcher.getInstance().match(uri);
        final SQLiteDatabase db;
        switch (match) {
        case CloudUriMatcher.PLAY_LISTS:
        case CloudUriMatcher.PLAY_LIST_SUBPLAY_LISTS: {
            db = getDBHelper().getWritableDatabase();
            returnContentUri = PlayListsTable.CONTENT_ID_URI_BASE();
            tableName = "playlists";

            // Rows posted by the app carry STATE_POSTING and _transaction; rows from the sync
            // adapter are stored as received.
            if (!calledFromSyncAdapter) {
                // transaction
                childValues.put("_transaction", true);
                childValues.put("state", CloudContract.StateValues.STATE_POSTING.getValue());
            }
            break;
        }
        case CloudUriMatcher.TRACKS:
        case CloudUriMatcher.PLAY_LIST_TRACKS: {
            db = getDBHelper().getWritableDatabase();
            returnContentUri = TracksTable.CONTENT_ID_URI_BASE();
            tableName = "tracks";

            // A track with no name gets the platform's "untitled" string, read from the system
            // resources rather than the app's.
            if (!childValues.containsKey("name")) {
                Resources resources = Resources.getSystem();
                if (resources != null) {
                    childValues.put("name", resources.getString(android.R.string.untitled));
                }
            }

            if (!calledFromSyncAdapter) {
                // transaction
                childValues.put("_transaction", true);
                childValues.put("state", CloudContract.StateValues.STATE_POSTING.getValue());
            }
            break;
        }
        case CloudUriMatcher.SEARCH_TRACKS: {
            db = getDBHelper().getWritableDatabase();
            returnContentUri = SearchTable.CONTENT_SEARCH_URI();
            tableName = "aux1.search_tracks";

            if (!childValues.containsKey("name")) {
                Resources resources = Resources.getSystem();
                if (resources != null) {
                    childValues.put("name", resources.getString(android.R.string.untitled));
                }
            }

            break;
        }
        case CloudUriMatcher.SEARCH_PLAYLISTS: {
            db = getDBHelper().getWritableDatabase();
            returnContentUri = SearchTable.CONTENT_SEARCH_PLAYLISTS_URI();
            tableName = "aux1.search_playlists";

            if (!childValues.containsKey("name")) {
                Resources resources = Resources.getSystem();
                if (resources != null) {
                    childValues.put("name", resources.getString(android.R.string.untitled));
                }
            }

            break;
        }

        case CloudUriMatcher.POSITIONS:
        case CloudUriMatcher.POSITIONS_SOURCE_ID: {
            db = getDBHelper().getWritableDatabase();
            returnContentUri = PositionsTable.CONTENT_URI();
            tableName = "positions";
            // The second insert argument names the column SQLite sets to NULL when the values are
            // empty; positions, trash and history use their key column for it.
            extraInsertData = "source_id";
            break;
        }

        case CloudUriMatcher.TRASH:
        case CloudUriMatcher.TRASH_DATA: {
            db = getDBHelper().getWritableDatabase();
            returnContentUri = TrashTable.CONTENT_URI();
            tableName = "trash";
            extraInsertData = "data";
            break;
        }

        case CloudUriMatcher.HISTORY:
        case CloudUriMatcher.HISTORY_SOURCE_ID:
        case CloudUriMatcher.HISTORY_SOURCE_ID_PATH: {
            db = getDBHelper().getWritableDatabase();
            returnContentUri = HistoryTable.HISTORY_URI();
            tableName = "history";
            extraInsertData = "history_source_id";
            break;
        }

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Logs the table and the final values, including any state added above.
        dumpInsert(tableName, childValues);

        // The second argument is the null column hack for empty values
        final long rowID = db.insert(tableName, extraInsertData, childValues);

        Log.d(TAG + ".insert", uri.toString());
        if (rowID > 0) {
            String sourceId;
            // Trash rows are keyed by data; every other table by source_id.
            if (match == CloudUriMatcher.TRASH || match == CloudUriMatcher.TRASH_DATA) {
                sourceId = childValues.getAsString("data");
            } else {
                sourceId = childValues.getAsString("source_id");
            }

            // A track inserted with source_id t1 returns the tracks base id URI with t1 appended
            // as an encoded segment.
            return returnContentUri.buildUpon().appendEncodedPath(sourceId).build();
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    public void dumpInsert(final String tableName, final ContentValues cv) {
        Log.d("CloudProvider", "INSERT: " + tableName);
        if (cv != null) {
            Log.d("CloudProvider", "    values: " + cv.toString());
        }
    }

    public void dumpUpdate(final String table, final ContentValues values, final String where, final String[] whereArgs) {
        Log.d("CloudProvider", "UPDATE: " + table);
        if (values != null) {
            Log.d("CloudProvider", "    values: " + values.toString());
        }
        if (!StringUtils.isEmpty(where)) {
            Log.d("CloudProvider", String.format("    where %s [%s]", where, Arrays.toString(whereArgs)));
        }
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String where, final String[] selectionArgs) {
        PackageUtils.failInUIThread(false);

        final boolean calledFromSyncAdapter = getBooleanQueryParameter(uri, "caller_is_syncadapter", false);

        // When both parameters are present, the playlist and track list routes rewrite stored
        // paths instead of applying values.
        final String updatePathFrom = uri.getQueryParameter("update_path_from");
        final String updatePathTo = uri.getQueryParameter("update_path_to");

        final SQLiteDatabase db;
        int count;
        String finalWhere, namespace;

        final List<String> path = uri.getPathSegments();

        final int match = CloudUriMatcher.getInstance().match(uri);
        switch (match) {
        case CloudUriMatcher.PLAY_LIST_ID:
        case CloudUriMatcher.PLAY_LIST_SUBPLAY_LIST_ID: {
            // PLAY_LIST_SUBPLAY_LIST_ID takes the playlist id from segment 3 and PLAY_LIST_ID from segment 1.
            finalWhere = "source_id = " + quoteSQLString(path.get(match == CloudUriMatcher.PLAY_LIST_SUBPLAY_LIST_ID ? 3
                    : 1));
            // The caller's where is ANDed after the id clause; selectionArgs bind only
            // placeholders in that where, since the id is quoted inline.
            if (where != null) {
                finalWhere = finalWhere + " AND " + where;
            }

            db = getDBHelper().getWritableDatabase();
            // May add a state, state_extra and _transaction to the values, or create the value set
            // when values is null.
            final ContentValues finalValues = handleUpdateValues(uri, values, calledFromSyncAdapter);
            dumpUpdate("playlists", finalValues, finalWhere, selectionArgs);
            count = db.update("playlists", finalValues, finalWhere, selectionArgs);
            break;
        }
        case CloudUriMatcher.PLAY_LISTS:
        case CloudUriMatcher.PLAY_LIST_SUBPLAY_LISTS: {
            if (updatePathFrom != null && updatePathTo != null) {
                db = getDBHelper().getWritableDatabase();
                // replace swaps every occurrence in matched rows, e.g. from /old to /new turns
                // /old/a/b into /new/a/b. execSQL reports no count, so 0 is returned even when
                // rows changed.
                db.execSQL("UPDATE playlists SET path = replace(path,?,?) where " + where, new String[] { updatePathFrom, updatePathTo });
                count = 0;
            } else {
                db = getDBHelper().getWritableDatabase();
                final ContentValues finalValues = handleUpdateValues(uri, values, calledFromSyncAdapter);
                dumpUpdate("playlists", finalValues, where, selectionArgs);
                count = db.update("playlists", finalValues, where, selectionArgs);
            }
            break;
        }
        case CloudUriMatcher.TRACKS:
        case CloudUriMatcher.PLAY_LIST_TRACKS: {
            if (updatePathFrom != null && updatePathTo != null) {
                db = getDBHelper().getWritableDatabase();
                db.execSQL("UPDATE tracks SET path = replace(path,?,?) where " + where, new String[] { updatePathFrom, updatePathTo });
                count = 0;
            } else {
                db = getDBHelper().getWritableDatabase();
                final ContentValues finalValues = handleUpdateValues(uri, values, calledFromSyncAdapter);
                dumpUpdate("tracks", finalValues, where, selectionArgs);
                count = db.update("tracks", finalValues, where, selectionArgs);
            }
            break;
        }
        case CloudUriMatcher.SEARCH_TRACK_SOURCE_ID:
        case CloudUriMatcher.SEARCH_PLAYLIST_SOURCE_ID: {
            finalWhere = "source_id = " + quoteSQLString(path.get(1));
            // An absent global_category gives -1 and adds no category clause; 0 and above restrict
            // the update to that category.
            final int globalCategory = ConvertUtils.strToInt(uri.getQueryParameter("global_category"), -1);
            if (globalCategory > -1) {
                finalWhere = finalWhere + " AND global_category=" + globalCategory;
            }
            if (where != null) {
                finalWhere = finalWhere + " AND " + where;
            }

            db = getDBHelper().getWritableDatabase();
            final ContentValues finalValues = handleUpdateValues(uri, values, calledFromSyncAdapter);
            namespace = match == CloudUriMatcher.SEARCH_TRACK_SOURCE_ID ? "aux1.search_tracks" : "aux1.search_playlists";
            dumpUpdate(namespace, finalValues, where, selectionArgs);
            count = db.update(namespace, finalValues, finalWhere, selectionArgs);
            break;
        }
        case CloudUriMatcher.PLAY_LIST_TRACK_SOURCE_ID: {
            // The playlist comes from segment 1 and the track from segment 3; both must match, so
            // the same track under another playlist is untouched.
            final String sourceId = path.get(3);
            finalWhere = "parent_id = " + quoteSQLString(path.get(1)) + " AND source_id = " + quoteSQLString(sourceId);
            if (where != null) {
                finalWhere = finalWhere + " AND " + where;
            }

            db = getDBHelper().getWritableDatabase();
            final ContentValues finalValues = handleUpdateValues(uri, values, calledFromSyncAdapter);
            dumpUpdate("tracks", finalValues, finalWhere, selectionArgs);
            count = db.update("tracks", finalValues, finalWhere, selectionArgs);
            break;
        }
        case CloudUriMatcher.SEARCH_TRACKS: {
            db = getDBHelper().getWritableDatabase();
            final ContentValues finalValues = handleUpdateValues(uri, values, calledFromSyncAdapter);
            dumpUpdate("aux1.search_tracks", finalValues, where, selectionArgs);
            count = db.update("aux1.search_tracks", finalValues, where, selectionArgs);
            break;
        }
        case CloudUriMatcher.SEARCH_PLAYLISTS: {
            db = getDBHelper().getWritableDatabase();
            final ContentValues finalValues = handleUpdateValues(uri, values, calledFromSyncAdapter);
            dumpUpdate("aux1.search_playlists", finalValues, where, selectionArgs);
            count = db.update("aux1.search_playlists", finalValues, where, selectionArgs);
            break;
        }

        case CloudUriMatcher.POSITIONS:
        case CloudUriMatcher.POSITIONS_SOURCE_ID: {
            db = getDBHelper().getWritableDatabase();
            finalWhere = null;
            // Only POSITIONS_SOURCE_ID adds an id clause; plain POSITIONS with a null where
            // updates every row of the table.
            if (match == CloudUriMatcher.POSITIONS_SOURCE_ID) {
                finalWhere = "source_id=" + quoteSQLString(path.get(1));
            }
            if (where != null) {
                finalWhere = finalWhere != null ? finalWhere + " AND " + where : where;
            }
            dumpUpdate("positions", values, finalWhere, selectionArgs);
            count = db.update("positions", values, finalWhere, selectionArgs);
            break;
        }

        case CloudUriMatcher.HISTORY:
        case CloudUriMatcher.HISTORY_SOURCE_ID: {
            db = getDBHelper().getWritableDatabase();
            finalWhere = null;
            // Same pattern as positions: HISTORY_SOURCE_ID adds the id clause and plain HISTORY
            // relies on the caller's where alone.
            if (match == CloudUriMatcher.HISTORY_SOURCE_ID) {
                finalWhere = "history_source_id=" + quoteSQLString(path.get(1));
            }
            if (where != null) {
                finalWhere = finalWhere != null ? finalWhere + " AND " + where : where;
            }
            dumpUpdate("history", values, finalWhere, selectionArgs);
            count = db.update("history", values, finalWhere, selectionArgs);
            break;
        }
        case CloudUriMatcher.HISTORY_SOURCE_ID_PATH: {
            db = getDBHelper().getWritableDatabase();
            // Both history_source_id and history_local_path must match, as in query and delete for
            // this route.
            finalWhere = "history_source_id=" + quoteSQLString(path.get(1)) + " AND history_local_path=" + quoteSQLString(path.get(3));
            if (where != null) {
                finalWhere = finalWhere + " AND " + where;
            }
            dumpUpdate("history", values, finalWhere, selectionArgs);
            count = db.update("history", values, finalWhere, selectionArgs);
            break;
        }

        case CloudUriMatcher.TRASH:
        case CloudUriMatcher.TRASH_DATA: {
            db = getDBHelper().getWritableDatabase();
            // Both trash routes ignore the data segment and update by the caller's where only.
            dumpUpdate("trash", values, where, selectionArgs);
            count = db.update("trash", values, where, selectionArgs);
            break;
        }

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Log.d(TAG + ".update", uri.toString());
        return count;
    }

    /**
     * Decides the sync state for an update from anyone but the sync adapter, in this order:
     * copy_to, then move_to, then a status change, then local-only columns, which add nothing; any
     * other change becomes STATE_PUTTING. Sync adapter values are returned unchanged, and may be
     * null.
     */
    private ContentValues handleUpdateValues(Uri uri, ContentValues values, final boolean calledFromSyncAdapter) {
        if (!calledFromSyncAdapter) {
            final String copyTo = uri.getQueryParameter("copy_to");
            final String moveTo = uri.getQueryParameter("move_to");
            // A null value set is replaced by a new one so a state can still be added; with
            // copy_to, the copy target is stored in state_extra.
            if (values == null) {
                values = new ContentValues(64);
            }
            if (!StringUtils.isEmpty(copyTo)) {
                values.put("state", CloudContract.StateValues.STATE_COPYING.getValue());
                values.put("state_extra", copyTo);
                values.put("_transaction", true);
            } else if (!StringUtils.isEmpty(moveTo)) {
                values.put("state", CloudContract.StateValues.STATE_MOVING.getValue());
                values.put("state_extra", moveTo);
                values.put("_transaction", true);
            } else if (values.containsKey("status")) {
                values.put("state", (values.getAsString("status").equals("trashed")
                        ? CloudContract.StateValues.STATE_MOVING_TO_TRASH
                        : CloudContract.StateValues.STATE_RESTORING_FROM_TRASH).getValue());
                values.put("_transaction", true);
            } else if (values.containsKey("download_status") || values.containsKey("download_total_bytes")
                    || values.containsKey("download_current_bytes") || values.containsKey("download_visibility")
                    || values.containsKey("download_scanned") || values.containsKey("download_control")
                    || values.containsKey("download_status_mask") || values.containsKey("download_manager_id")
                    || values.containsKey("view_type") || values.containsKey("large_thumbnail_data")
                    || values.containsKey("medium_thumbnail_data") || values.containsKey("small_thumbnail_data")) {
                // Local-only fields changed, no sync state needed
            } else {
                values.put("state", CloudContract.StateValues.STATE_PUTTING.getValue());
                values.put("_transaction", true);
            }
        }
        return values;
    }

    @Override
    public int delete(final Uri uri, String where, final String[] whereArgs) {
        PackageUtils.failInUIThread(false);

        final SQLiteDatabase db;
        String finalWhere;

        int count;

        // Only the exact text "true" counts here, while insert and update use
        // getBooleanQueryParameter, which also accepts values such as "1".
        final boolean calledFromSyncAdapter = "true".equals(uri.getQueryParameter("caller_is_syncadapter"));

        db = getDBHelper().getWritableDatabase();

        final int match = CloudUriMatcher.getInstance().match(uri);
        switch (match) {
        case CloudUriMatcher.PLAY_LIST_ID:
        case CloudUriMatcher.PLAY_LIST_SUBPLAY_LIST_ID: {
            final List<String> path = uri.getPathSegments();
            // Uses segment 3 for a sub-playlist URI and segment 1 for a playlist URI, as update
            // does.
            finalWhere = "source_id = " + quoteSQLString(path.get(match == CloudUriMatcher.PLAY_LIST_SUBPLAY_LIST_ID ? 3
                    : 1));
            if (where != null) {
                finalWhere = finalWhere + " AND " + where;
            }
            if (calledFromSyncAdapter) {
                count = db.delete("playlists", finalWhere, whereArgs);
            } else {
                final ContentValues values = new ContentValues();
                // transaction
                values.put("_transaction", true);
                values.put("state", CloudContract.StateValues.STATE_DELETING.getValue());
                // The row count returned is the number of rows marked, not removed.
                count = db.update("playlists", values, finalWhere, whereArgs);
            }

            break;
        }

        case CloudUriMatcher.TRACK_ID: {
            finalWhere = "source_id = " + quoteSQLString(uri.getPathSegments().get(1));
            if (where != null) {
                finalWhere = finalWhere + " AND " + where;
            }
            final String tableName = tableForMatch(match);
            if (calledFromSyncAdapter) {
                count = db.delete(tableName, finalWhere, whereArgs);
            } else {
                final ContentValues values = new ContentValues();
                // transaction
                values.put("_transaction", true);
                values.put("state", CloudContract.StateValues.STATE_DELETING.getValue());
                count = db.update(tableName, values, finalWhere, whereArgs);
            }

            break;
        }

        case CloudUriMatcher.SEARCH_TRACK_SOURCE_ID:
        case CloudUriMatcher.SEARCH_PLAYLIST_SOURCE_ID: {
            finalWhere = "source_id=" + quoteSQLString(uri.getPathSegments().get(1));
            if (where != null) {
                finalWhere = finalWhere + " AND " + where;
            }
            final String table = match == CloudUriMatcher.SEARCH_TRACK_SOURCE_ID ? "aux1.search_tracks" : "aux1.search_playlists";
            // Search rows are removed outright for any caller; no deleting state is kept.
            count = db.delete(table, finalWhere, whereArgs);
            break;
        }

        case CloudUriMatcher.TRACKS:
        case CloudUriMatcher.PLAY_LISTS:
        case CloudUriMatcher.PLAY_LIST_TRACKS:
        case CloudUriMatcher.PLAY_LIST_SUBPLAY_LISTS:
        case CloudUriMatcher.SEARCH_TRACKS: {
            // List routes use only the caller's where; a null where marks or deletes every row of
            // the table.
            finalWhere = where;
            final String tableName = tableForMatch(match);
            if (calledFromSyncAdapter) {
                count = db.delete(tableName, where, whereArgs);
            } else {
                final ContentValues values = new ContentValues();
                // transaction
                values.put("_transaction", true);
                values.put("state", CloudContract.StateValues.STATE_DELETING.getValue());
                count = db.update(tableName, values, finalWhere, whereArgs);
            }

            break;
        }

        case CloudUriMatcher.PLAY_LIST_TRACK_SOURCE_ID: {
            final String tableName = tableForMatch(match);
            final List<String> path = uri.getPathSegments();
            // Playlist tracks are always removed outright, with the parent from segment 1 and the
            // track from segment 3; an empty caller where adds nothing.
            finalWhere = "(parent_id = " + quoteSQLString(path.get(1)) + " AND source_id = " + quoteSQLString(path.get(3)) + ")";
            count = db.delete(tableName, !StringUtils.isEmpty(where) ? finalWhere + " AND " + where : finalWhere, whereArgs);
            break;
        }

        case CloudUriMatcher.POSITIONS: {
            // A null where removes every saved position.
            count = db.delete("positions", where, whereArgs);
            break;
        }
        case CloudUriMatcher.POSITIONS_SOURCE_ID: {
            finalWhere = "source_id=" + quoteSQLString(uri.getPathSegments().get(1));
            if (where != null) {
                finalWhere = finalWhere + " AND " + where;
            }
            count = db.delete("positions", finalWhere, whereArgs);
            break;
        }
        case CloudUriMatcher.HISTORY: {
            count = db.delete("history", where, whereArgs);
            break;
        }
        case CloudUriMatcher.HISTORY_SOURCE_ID: {
            finalWhere = "history_source_id=" + quoteSQLString(uri.getPathSegments().get(1));
            if (where != null) {
                finalWhere = finalWhere + " AND " + where;
            }
            count = db.delete("history", finalWhere, whereArgs);
            break;
        }
        case CloudUriMatcher.HISTORY_SOURCE_ID_PATH: {
            finalWhere = "history_source_id=" + quoteSQLString(uri.getPathSegments().get(1)) //
                    + " AND history_local_path=" + quoteSQLString(uri.getPathSegments().get(3));
            if (where != null) {
                finalWhere = finalWhere + " AND " + where;
            }
            count = db.delete("history", finalWhere, whereArgs);
            break;
        }
        case CloudUriMatcher.TRASH_DATA:
        case CloudUriMatcher.TRASH_DATA_INFO: {
            if (match == CloudUriMatcher.TRASH_DATA_INFO) {
                where = (where != null ? where + " AND " : "") + "info=" + quoteSQLString(uri.getPathSegments().get(3));
            }
            finalWhere = "data=" + quoteSQLString(uri.getPathSegments().get(1));
            if (where != null) {
                finalWhere = finalWhere + " AND " + where;
            }
            count = db.delete("trash", finalWhere, whereArgs);
            break;
        }

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Log.d(TAG + ".delete", uri.toString());
        return count;
    }

    @Override
    public String getType(final Uri uri) {
        final int match = CloudUriMatcher.getInstance().match(uri);
        switch (match) {
        case CloudUriMatcher.TRACKS:
        case CloudUriMatcher.PLAY_LIST_TRACKS:
        case CloudUriMatcher.SEARCH_TRACKS:
        case CloudUriMatcher.SEARCH_TRACKS_CATEGORY:
            return "vnd.android.cursor.dir/com.zalnelia.track";
        case CloudUriMatcher.TRACK_ID:
        case CloudUriMatcher.PLAY_LIST_ID:
        case CloudUriMatcher.SEARCH_TRACK_SOURCE_ID:
            return "vnd.android.cursor.item/com.zalnelia.track";
        case CloudUriMatcher.PLAY_LISTS:
        case CloudUriMatcher.PLAY_LIST_SUBPLAY_LISTS:
        case CloudUriMatcher.SEARCH_PLAYLIST_SOURCE_ID:
            return "vnd.android.cursor.dir/com.zalnelia.playlist";

        case CloudUriMatcher.POSITIONS:
        case CloudUriMatcher.POSITIONS_SOURCE_ID:
            return "vnd.android.cursor.item/com.zalnelia.positions";

        case CloudUriMatcher.HISTORY:
        case CloudUriMatcher.HISTORY_SOURCE_ID:
        case CloudUriMatcher.HISTORY_VIEW:
        case CloudUriMatcher.HISTORY_VIEW_SOURCE_ID:
        case CloudUriMatcher.HISTORY_SOURCE_ID_PATH:
            return "vnd.android.cursor.item/com.zalnelia.history";

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Returns true without opening the database; the helper is created lazily by getDBHelper.
        return true;
    }

    /**
     * Gives the table name for the routes that delete resolves through it; a route not listed
     * throws IllegalArgumentException.
     */
    private String tableForMatch(final int match) {
        switch (match) {
        case CloudUriMatcher.TRACKS:
        case CloudUriMatcher.TRACK_ID:
        case CloudUriMatcher.PLAY_LIST_TRACKS:
        case CloudUriMatcher.PLAY_LIST_TRACK_SOURCE_ID:
            return "tracks";
        case CloudUriMatcher.PLAY_LISTS:
        case CloudUriMatcher.PLAY_LIST_SUBPLAY_LISTS: {
            return "playlists";
        }
        case CloudUriMatcher.SEARCH_TRACKS:
        case CloudUriMatcher.SEARCH_TRACK_SOURCE_ID:
            return "aux1.search_tracks";
        case CloudUriMatcher.SEARCH_TRACKS_CATEGORY: {
            return "aux1.contents_tracks";
        }
        case CloudUriMatcher.SEARCH_PLAYLIST_SOURCE_ID:
            return "aux1.search_playlists";
        case CloudUriMatcher.POSITIONS:
        case CloudUriMatcher.POSITIONS_SOURCE_ID: {
            return "positions";
        }
        case CloudUriMatcher.HISTORY:
        case CloudUriMatcher.HISTORY_SOURCE_ID:
        case CloudUriMatcher.HISTORY_SOURCE_ID_PATH: {
            return "history";
        }
        case CloudUriMatcher.HISTORY_VIEW:
        case CloudUriMatcher.HISTORY_VIEW_SOURCE_ID: {
            return "history_contents";
        }
        default:
            throw new IllegalArgumentException("No case for match: " + match);
        }
    }

    /**
     * Wraps local files in a contents cursor in array order. A null array gives an empty cursor
     * that still watches the local content URI of the path.
     */
    private ContentsCursor createCursorFromFiles(final File[] files, final String path) {
        final ContentsCursor cc = ContentsCursor.createMutableContentsCursor(files != null ? files.length : 0);
        final MemoryCursor mc = cc.openCursor(); // Open cursor
        if (files != null) {
            for (final File f : files) {
                ContentsCursor.addLocalFile(mc, f);
            }
        }
        cc.setNotificationUri(ContentsTable.LOCAL_CONTENT_URI(path));
        return cc;
    }

    private ContentsCursor getLocalFolderContent(final String path, boolean playlistsOnly, final String tracksMimeType) {
        // LocalFileUtils applies the playlists-only and mime type filters; a null result gives an
        // empty cursor.
        final File[] files = LocalFileUtils.getFolderContent(new File(path), playlistsOnly, tracksMimeType);
        if (files != null) {
            // Folders first, then by name
            Arrays.sort(files, (o1, o2) -> {
                // Files b.mp3, Music and a.mp3, with Music a directory, are ordered Music, a.mp3,
                // b.mp3; names compare ignoring case.
                boolean d1 = o1.isDirectory();
                boolean d2 = o2.isDirectory();
                if (d1 == d2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                } else {
                    return d1 ? -1 : 1;
                }
            });
        }
        return createCursorFromFiles(files, path);
    }

    /**
     * Same as createCursorFromFiles for media store items; the notification URI tells the avatar
     * list and the general photo and video list apart.
     */
    private ContentsCursor createCursorFromMediaStoreItems(final MediaStoreUtils.MediaStoreItem[] mediaFiles, final boolean isForAvatar) {
        final ContentsCursor cc = ContentsCursor.createMutableContentsCursor(mediaFiles != null ? mediaFiles.length : 0);
        final MemoryCursor mc = cc.openCursor(); // Open cursor
        if (mediaFiles != null) {
            for (final MediaStoreUtils.MediaStoreItem mediaItem : mediaFiles) {
                ContentsCursor.addMediaStoreItem(mc, mediaItem);
            }
        }
        cc.setNotificationUri(ContentsTable.MEDIA_STORE_CONTENT_URI(isForAvatar));
        return cc;
    }

    private ContentsCursor getMediaStoreContent() {
        return createCursorFromMediaStoreItems(MediaStoreUtils.getPhotosAndVideos(), false);
    }

    private ContentsCursor getMediaStoreForAvatarContent() {
        return createCursorFromMediaStoreItems(MediaStoreUtils.getPhotosForAvatar(), true);
    }

    private ContentsCursor getMountedStorageList() {
        // A null storage list gives an empty cursor; passing a null path selects the notification
        // URI for the storage list.
        final File[] files = LocalFileUtils.getMountedStorageList();
        return createCursorFromFiles(files, null);
    }

    /**
     * Reads a boolean query parameter; "false" and "0" (any case) count as false.
     */
    public static boolean getBooleanQueryParameter(final Uri uri, final String parameter, final boolean defaultValue) {
        String param = uri.getQueryParameter(parameter);
        if (param == null) {
            return defaultValue;
        }
        // Lowercasing with Locale.ROOT keeps the check independent of the device language, so
        // "FALSE" gives false and "yes" gives true.
        param = param.toLowerCase(Locale.ROOT);
        return (!"false".equals(param) && !"0".equals(param));
    }

    /**
     * Used by sourceIdsToStr to separate quoted ids.
     */
    private static final CharSequence SQL_LIST_DELIMITER = ",";
    private static final CharSequence SQL_QUOTE = "'";
    private static final CharSequence SQL_DOUBLE_QUOTE = "''";

    /**
     * Wraps the text in single quotes and doubles any quote inside, as SQLite expects: it's
     * becomes 'it''s'.
     */
    public static String quoteSQLString(final String s) {
        return SQL_QUOTE + s.replace(SQL_QUOTE, SQL_DOUBLE_QUOTE) + SQL_QUOTE;
    }

    /**
     * Appends each non-null piece in order and skips nulls, so optional parts of a log line can be
     * passed as null.
     */
    public static StringBuilder appendRawSQL(final StringBuilder sb, final CharSequence... charsequences) {
        for (final CharSequence charsequence : charsequences) {
            if (charsequence != null) {
                sb.append(charsequence, 0, charsequence.length());
            }
        }
        return sb;
    }

    /**
     * True when a playlist row with this source id exists; an empty id returns false without
     * querying.
     */
    private boolean checkParentFolder(final String sourceId) {
        if (!StringUtils.isEmpty(sourceId)) {
            final SQLiteDatabase db = getDBHelper().getReadableDatabase();

            final Cursor c = db.rawQuery("SELECT * FROM playlists WHERE source_id=?", new String[] { sourceId });

            try {
                return c.getCount() > 0 && c.moveToFirst();
            } finally {
                c.close();
            }
        }

        return false;
    }

    /**
     * With mime where M and playlistsOnly true the result is ((content_type=0) OR (content_type=1
     * AND M)), which keeps playlists plus tracks of those types; with false it is ((content_type=1
     * AND M)), tracks only.
     */
    protected String addMimeTypesToQuery(final String mimeTypesWhere, final boolean playlistsOnly) {
        return "(" //
                + (playlistsOnly ? "(" + "content_type" + "=" + String.valueOf(0) + ")" + " OR " : "") //
                + "(" + "content_type" + "=" + String.valueOf(1) + " AND " + mimeTypesWhere + ")" //
                + ")";
    }

    /**
     * Folder tree for the device overview: each node is one path component, and the map of
     * children means a component shared by several paths is stored only once.
     */
    private static class Tree<T> {
        private final Node<T> root;

        public Tree(final T rootData) {
            root = new Node<>(rootData);
        }

        public Node<T> getRoot() {
            return root;
        }

        public static class Node<T> {
            private final T data;

            /**
             * Stays null until the first child is added; getChildrenCount then reports 0, and
             * addNodeToCursor checks that count before reading the map.
             */
            private HashMap<T, Node<T>> children = null;

            public Node(final T data) {
                this.data = data;
            }

            public T getData() {
                return data;
            }

            /**
             * Returns the existing child with this data or creates it, so adding /a/b and then
             * /a/c leaves one node a with children b and c.
             */
            public Node<T> addChildren(final T subNodeData) {
                Node<T> n = null;
                if (children == null) {
                    children = new HashMap<>();
                } else {
                    n = children.get(subNodeData);
                }
                if (n == null) {
                    n = new Node<>(subNodeData);
                    children.put(subNodeData, n);
                }
                return n;
            }

            public int getChildrenCount() {
                return children != null ? children.size() : 0;
            }

            public HashMap<T, Node<T>> getChildren() {
                return children;
            }
        }

        /**
         * Orders nodes by their component text ignoring case, so Music and music sort together;
         * used when listing children.
         */
        public static final Comparator<Node<String>> NODE_COMPARATOR = (arg0, arg1) -> arg0.getData().compareToIgnoreCase(arg1.getData());

    }

    private ContentsCursor queryContents(final Uri uri, final String parentId, final boolean isAuxiliary, final PlayListsTable.PlayListContentType playlistsOnlyFilter, final String mimeType,
                                         final String extraWhere, final String selection, final String[] selectionArgs, final String sortOrder, final boolean withParent, int shuffleSeed) {
        // Builds and runs one raw query over contents (or aux1.contents) for a parent folder.
        // Every optional clause ends in " AND " and the fixed (0=0) closes the chain. Returns null
        // when the statement fails, otherwise a contents cursor that is copied into memory and
        // carries its parent folder for loaders.
        final StringBuilder sb = new StringBuilder(1024);
        sb.append("SELECT *");
        if (withParent) {
            sb.append(", 1 AS OrderKey");
        }
        String newSortOrder = sortOrder;

        if (shuffleSeed > 0) {
            // Pseudo-random order derived from the shuffle seed
            sb.append(", content_id * (3571 + " + String.valueOf(shuffleSeed * 2) + ") % 9241 AS rnd ");
            // With seed 1 the key is content_id * 3573 % 9241: id 2 gives 7146 and id 3 gives
            // 1478, so id 3 sorts first. The same seed always gives the same order, and this
            // replaces any sort order the caller asked for.
            newSortOrder = "rnd";
        }

        sb.append(" FROM ");
        sb.append(isAuxiliary ? "aux1." : "");
        sb.append("contents");

        final String dataParentId;
        // The app root id is redirected to the user's playlists folder when that folder id is
        // known; otherwise the given id is used as is.
        if (!StringUtils.isEmpty(parentId) && CloudFolder.isAppRoot(parentId) && !StringUtils.isEmpty(UserUtils.getUserPlaylistsFolderId())) {
            dataParentId = UserUtils.getUserPlaylistsFolderId();
        } else {
            dataParentId = parentId;
        }
        sb.append(" WHERE ");
        // The caller's selection is parenthesised and put first; selectionArgs are bound to its
        // placeholders, as the rest of the statement uses inline quoted values.
        if (!StringUtils.isEmpty(selection)) {
            sb.append('(');
            sb.append(selection);
            sb.append(')');
            sb.append(" AND ");
        }
        if (!StringUtils.isEmpty(dataParentId)) {
            sb.append("parent_id");
            sb.append("=");
            sb.append(quoteSQLString(dataParentId));
            sb.append(" AND ");
        }
        // Callers pass an extra where that already ends in " AND ", as the LIKE filter built in
        // query does.
        if (StringUtils.isNotEmpty(extraWhere)) {
            sb.append(extraWhere);
        }
        // ALL keeps playlists plus tracks of the allowed mime types (when a mime filter exists),
        // PLAY_LISTS_ONLY keeps content_type 0 and TRACKS_ONLY keeps content_type 1 limited to the
        // mime types.
        switch (playlistsOnlyFilter) {
        case ALL: {
            final String mimeTypesWhere = DBMimeTypesHelper.getAppMimeTypesWhere(mimeType);
            if (!StringUtils.isEmpty(mimeTypesWhere)) {
                sb.append(addMimeTypesToQuery(mimeTypesWhere, true));
                sb.append(" AND ");
            }
            break;
        }
        case PLAY_LISTS_ONLY:
            sb.append("content_type");
            sb.append("=");
            sb.append(String.valueOf(0));
            sb.append(" AND ");
            break;
        case TRACKS_ONLY: {
            sb.append("content_type");
            sb.append("=");
            sb.append(String.valueOf(1));
            sb.append(" AND ");

            final String mimeTypesWhere = DBMimeTypesHelper.getAppMimeTypesWhere(mimeType);
            if (!StringUtils.isEmpty(mimeTypesWhere)) {
                sb.append(mimeTypesWhere);
                sb.append(" AND ");
            }
            break;
        }
        default:
            break;
        }
        sb.append("(0=0)");

        if (StringUtils.isEmpty(dataParentId)) {
            // Without a parent, merge entries with the same source id
            sb.append(" GROUP BY source_id");
        }

        // Without a sort order, playlist-only lists sort by name and mixed lists by content_type,
        // then name.
        if (StringUtils.isEmpty(newSortOrder)) {
            if (playlistsOnlyFilter == PlayListsTable.PlayListContentType.PLAY_LISTS_ONLY) {
                newSortOrder = "name";
            } else {
                newSortOrder = "content_type, name";
            }
        }
        if (withParent) {
            // The parent row is appended with OrderKey 2 after the children with OrderKey 1, so
            // ordering by OrderKey first puts the parent last, and the sort order then applies
            // within each group. The parent row is looked up in the main contents table even when
            // the children come from aux1.
            sb.append(" UNION ALL SELECT *, 2 AS OrderKey FROM ");
            sb.append("contents");
            sb.append(" WHERE ");
            sb.append("source_id");
            sb.append("=");
            sb.append(quoteSQLString(dataParentId));
            sb.append(" ORDER BY OrderKey");
        }
        if (!StringUtils.isEmpty(newSortOrder)) {
            if (withParent) {
                sb.append(", ");
            } else {
                sb.append(" ORDER BY ");
            }
            sb.append(newSortOrder);
        }

        final SQLiteDatabase db = getDBHelper().getReadableDatabase();

        // getCount below forces the statement to run now, so a failure is logged, reported and
        // returned as null before any cursor wrapping.
        Cursor c = db.rawQuery(sb.toString(), selectionArgs);
        if (c != null) {
            try {
                c.getCount();
            } catch (final Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                GoogleAnalyticsUtils.getInstance().exception(ex);
                c.close();
                return null;
            }
        }

        logQueryResult(uri, selection, selectionArgs, c);

        ContentsCursor result = null;
        if (c != null) {
            // The folder is looked up by the resolved parent id, so an app-root request attaches
            // the user's playlists folder; FolderProcessor.checkViewMode runs on it before the
            // cursor is built.
            final CloudFolder cf = FolderProcessor.getCloudFolder(dataParentId, false);
            if (cf != null) {
                FolderProcessor.checkViewMode(cf);
            }
            final boolean isCursorLoader = isCursorLoader(uri);
            result = new ContentsCursor(c);
            if (isCursorLoader) {
                // For loaders the rows are copied into memory and the database cursor closed.
                result = result.copyCursor(); // Creates cursor in memory
                c.close();
            }
            if (cf != null) {
                result.setParentFolder(cf);
                if (isCursorLoader) {
                    // Loaders also get the folders that own the listed rows, collected by
                    // setAdvCursorInfo.
                    setAdvCursorInfo(result, false, true, true);
                }
            }
            if (isCursorLoader) {
                result.setNotificationUri(uri);
            }
        }
        return result;
    }

    /**
     * Builds one sectioned cursor for an artist: tracks, albums and playlists, each with a header
     * row, up to three items and a trailing row when a fourth exists. isInLibrary true reads the
     * aux1 views; false reads the main-schema views.
     */
    private Cursor queryArtist(final Uri uri, final String artistName, boolean isInLibrary) {
        final String namespace = isInLibrary ? "aux1." : "";
        final String query = uri.getQueryParameter("query");
        // A non-empty query becomes a LIKE filter that ends in " AND "; it is placed directly
        // before each item-selecting parent_id condition.
        final String querySql = StringUtils.isNotEmpty(query) ? String.format("(coalesce(id3_info, '')||coalesce(path, name, '') LIKE %s)", quoteSQLString("%" + query + "%")) + " AND " : "";
        final String[] params = new String[24];
        // The format string has 24 %s slots, eight per section; the eight values given follow the
        // order of one section's slots: view prefixes for the table names and the query filter
        // before each parent_id.
        ArrayUtils.fill(params, namespace, namespace, querySql, namespace, querySql, namespace, namespace, querySql);
        // Each header row appears only when the section has a match, because its LIMIT is a count
        // capped at 1; the trailing row needs four matches, so it appears only when more exist
        // than the three shown.
        final String sql = String.format("SELECT * FROM (SELECT 101 AS view_type, * FROM %scontents_tracks LIMIT (SELECT COUNT(*) FROM (SELECT content_type FROM %scontents_tracks WHERE %sparent_id=? LIMIT 1))) UNION ALL SELECT * FROM (SELECT 0 AS view_type, * FROM %scontents_tracks WHERE %sparent_id=? LIMIT 3) UNION ALL SELECT * FROM (SELECT 102 AS view_type, * FROM %scontents_tracks LIMIT (SELECT COUNT(*) FROM (SELECT COUNT(*) AS num FROM (SELECT content_type FROM %scontents_tracks WHERE %sparent_id=? LIMIT 4)) WHERE num=4)) UNION ALL SELECT * FROM (SELECT 201 AS view_type, * FROM %scontents_albums_type LIMIT (SELECT COUNT(*) FROM (SELECT content_type FROM %scontents_albums_type WHERE %sparent_id=? LIMIT 1))) UNION ALL SELECT * FROM (SELECT 0 AS view_type, * FROM %scontents_albums_type WHERE %sparent_id=? LIMIT 3) UNION ALL SELECT * FROM (SELECT 202 AS view_type, * FROM %scontents_albums_type LIMIT (SELECT COUNT(*) FROM (SELECT COUNT(*) AS num FROM (SELECT content_type FROM %scontents_albums_type WHERE %sparent_id=? LIMIT 4)) WHERE num=4)) UNION ALL SELECT * FROM (SELECT 301 AS view_type, * FROM %scontents_playlists_type LIMIT (SELECT COUNT(*) FROM (SELECT content_type FROM %scontents_playlists_type WHERE %sparent_id=? LIMIT 1))) UNION ALL SELECT * FROM (SELECT 0 AS view_type, * FROM %scontents_playlists_type WHERE %sparent_id=? LIMIT 3) UNION ALL SELECT * FROM (SELECT 302 AS view_type, * FROM %scontents_playlists_type LIMIT (SELECT COUNT(*) FROM (SELECT COUNT(*) AS num FROM (SELECT content_type FROM %scontents_playlists_type WHERE %sparent_id=? LIMIT 4)) WHERE num=4));", (Object[]) params);
        final String[] args = new String[9];
        // The statement has nine ? placeholders, three per section, and all are bound to the
        // artist name.
        Arrays.fill(args, artistName);

        final SQLiteDatabase db = getDBHelper().getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        if (isCursorLoader(uri)) {
            final Cursor mc = MemoryCursor.copyCursorFrom(c, false);
            c.close();
            c = mc;
        }
        // The notification URI is set in both cases, so a cursor read straight from the database
        // is registered too.
        c.setNotificationUri(PackageUtils.getContentResolver(), uri);
        return c;
    }

    /**
     * Runs the "view more" statement for one search category. Track categories use
     * GET_GLOBAL_SEARCH_VIEW_MORE_TRACKS and the rest GET_GLOBAL_SEARCH_VIEW_MORE; both are
     * formatted with the table name in all six %s slots, and the category's ordinal is bound
     * wherever the statement compares it.
     */
    private Cursor querySearchMore(final Uri uri, final String query, final ZalneLiaCategorySearch searchCategory, final String tableName) {
        String sql;
        String[] args;
        final boolean trackSearch;
        switch (searchCategory) {
        case MUSIC:
        case DEEZER_ALBUM_TRACKS:
        case DEEZER_PLAYLIST_TRACKS:
            trackSearch = true;
            break;
        case DEEZER_ARTISTS:
        case DEEZER_ARTIST_ALBUMS:
        case DEEZER_ALBUMS:
        case DEEZER_PLAYLISTS:
        default:
            trackSearch = false;
            break;
        }
        String[] params = new String[6];
        Arrays.fill(params, tableName);
        if (trackSearch) {
            sql = String.format(CloudSqlQueries.GET_GLOBAL_SEARCH_VIEW_MORE_TRACKS, (Object[]) params);
            // The args follow the placeholder order of each statement: query text and category
            // ordinal interleave differently for tracks (six values) and for the others (eight
            // values).
            args = new String[] {
                    query, query, String.valueOf(searchCategory.ordinal()), query, String.valueOf(searchCategory.ordinal()), query
            };
        } else {
            sql = String.format(CloudSqlQueries.GET_GLOBAL_SEARCH_VIEW_MORE, (Object[]) params);
            args = new String[] {
                    String.valueOf(searchCategory.ordinal()), query, String.valueOf(searchCategory.ordinal()), query, String.valueOf(searchCategory.ordinal()), query, String.valueOf(searchCategory.ordinal()), query
            };
        }

        final SQLiteDatabase db = getDBHelper().getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        if (isCursorLoader(uri)) {
            final Cursor mc = MemoryCursor.copyCursorFrom(c, false);
            c.close();
            c = mc;
        }
        c.setNotificationUri(PackageUtils.getContentResolver(), uri);
        return c;
    }

    /**
     * Builds the mixed global search result from the aux1 search views: a header, preview rows and
     * a trailing row for each of playlists, artists, albums and tracks, all bound to the same
     * search text.
     */
    private Cursor queryGlobalSearch(final Uri uri, final String globalQuery) {
        final String[] params = new String[12];
        Arrays.fill(params, globalQuery);
        final SQLiteDatabase db = getDBHelper().getReadableDatabase();
        // Previews hold three playlists, one artist, three albums and ten tracks, each ordered by
        // search_type descending; a trailing row appears only when one more match than the preview
        // exists. Tracks are first grouped by source_id and search_type, so one track matched in
        // two ways can appear twice.
        Cursor c = db.rawQuery("SELECT * FROM ( SELECT 301 AS view_type, * FROM aux1.contents_global_search_playlists LIMIT (SELECT COUNT(*) FROM (SELECT content_type FROM aux1.contents_global_search_playlists WHERE global_query =? LIMIT 1))) UNION ALL  SELECT * FROM ( SELECT 0 AS view_type, * FROM aux1.contents_global_search_playlists WHERE global_query =? ORDER BY search_type DESC  LIMIT 3) UNION ALL SELECT * FROM ( SELECT 302 AS view_type, * FROM aux1.contents_global_search_playlists LIMIT (SELECT COUNT(*) FROM (SELECT COUNT(*) AS num FROM (SELECT content_type FROM aux1.contents_global_search_playlists WHERE global_query=? LIMIT 4)) WHERE num=4)) UNION ALL SELECT * FROM ( SELECT 401 AS view_type, * FROM aux1.contents_global_search_artists LIMIT (SELECT COUNT(*) FROM (SELECT content_type FROM aux1.contents_global_search_artists WHERE global_query =? LIMIT 1))) UNION ALL  SELECT * FROM ( SELECT 0 AS view_type, * FROM aux1.contents_global_search_artists WHERE global_query =? ORDER BY search_type DESC  LIMIT 1) UNION ALL SELECT * FROM ( SELECT 402 AS view_type, * FROM aux1.contents_global_search_artists LIMIT (SELECT COUNT(*) FROM (SELECT COUNT(*) AS num FROM (SELECT content_type FROM aux1.contents_global_search_artists WHERE global_query=? LIMIT 2)) WHERE num=2)) UNION ALL SELECT * FROM ( SELECT 201 AS view_type, * FROM aux1.contents_global_search_albums LIMIT (SELECT COUNT(*) FROM (SELECT content_type FROM aux1.contents_global_search_albums WHERE global_query =? LIMIT 1))) UNION ALL  SELECT * FROM ( SELECT 0 AS view_type, * FROM aux1.contents_global_search_albums WHERE global_query =? ORDER BY search_type DESC  LIMIT 3) UNION ALL SELECT * FROM ( SELECT 202 AS view_type, * FROM aux1.contents_global_search_albums LIMIT (SELECT COUNT(*) FROM (SELECT COUNT(*) AS num FROM (SELECT content_type FROM aux1.contents_global_search_albums WHERE global_query=? LIMIT 4)) WHERE num=4)) UNION ALL SELECT * FROM ( SELECT 101 AS view_type, * FROM aux1.contents_tracks LIMIT (SELECT COUNT(*) FROM (SELECT content_type FROM aux1.contents_tracks WHERE global_query =? LIMIT 1))) UNION ALL  SELECT * FROM (SELECT * FROM ( SELECT 0 AS view_type, * FROM aux1.contents_tracks WHERE global_query =? ORDER BY content_id DESC) GROUP BY source_id, search_type ORDER BY search_type DESC, content_id LIMIT 10) UNION ALL SELECT * FROM ( SELECT 102 AS view_type, * FROM aux1.contents_tracks LIMIT (SELECT COUNT(*) FROM (SELECT COUNT(*) AS num FROM (SELECT content_type FROM aux1.contents_tracks WHERE global_query=? LIMIT 11)) WHERE num=11));", params);
        if (isCursorLoader(uri)) {
            final Cursor mc = MemoryCursor.copyCursorFrom(c, false);
            c.close();
            c = mc;
        }
        c.setNotificationUri(PackageUtils.getContentResolver(), uri);
        return c;
    }

    /**
     * Same rule as getBooleanQueryParameter, defaulting to false when the parameter is absent.
     */
    private boolean isCursorLoader(final Uri uri) {
        return CloudProvider.getBooleanQueryParameter(uri, "is_cursor_loader", false);
    }

    /**
     * Quotes each id and joins them with commas for use inside an IN list: a and b'c give
     * 'a','b''c'.
     */
    public static String sourceIdsToStr(Collection<String> sourceIds) {
        final StringBuilder sb = new StringBuilder(sourceIds.size() * 2);
        boolean firstItem = true;
        for (final String sourceId : sourceIds) {
            if (firstItem) {
                firstItem = false;
            } else {
                sb.append(SQL_LIST_DELIMITER);
            }
            sb.append(quoteSQLString(sourceId));
        }
        return sb.toString();
    }

    /**
     * Builds an OR of (source_id AND parent_id) pairs so each selected item matches only under its
     * own parent: item a under p gives ((source_id='a' AND parent_id='p')), and an item with no
     * parent id matches parent_id IS NULL.
     */
    public static String selectedItemsInfoToSelection(HashSet<SelectedItems.ItemInfo> items) {
        final StringBuilder sb = new StringBuilder(items.size() * 4);
        sb.append("(");
        boolean firstItem = true;
        for (final SelectedItems.ItemInfo item : items) {
            if (firstItem) {
                firstItem = false;
            } else {
                sb.append(" OR ");
            }
            sb.append("(");
            sb.append("source_id");
            sb.append("=");
            sb.append(quoteSQLString(item.getSourceId()));
            sb.append(" AND ");
            sb.append("parent_id");
            if (StringUtils.isEmpty(item.getParentId())) {
                sb.append(" IS NULL");
            } else {
                sb.append("=");
                sb.append(quoteSQLString(item.getParentId()));
            }
            sb.append(")");
        }
        sb.append(")");
        return sb.toString();
    }

    // Collects the parent folders of the cursor rows
    private static void setAdvCursorInfo(final ContentsCursor cc, final boolean useTracks, final boolean useFolders, final boolean setFolders) {
        // Collects the distinct non-empty parent ids of all rows; only the folder-only combination
        // (useFolders without useTracks) collects anything.
        final HashSet<String> parentIdSet = new HashSet<>(64);
        // The loop leaves the cursor after its last row, so readers must move it before reading.
        if (cc.moveToFirst()) {
            do {
                if (useFolders && !useTracks) {
                    final String parentId = cc.getParentId();
                    if (!StringUtils.isEmpty(parentId)) {
                        parentIdSet.add(parentId);
                    }
                }
            } while (cc.moveToNext());
        }
        if (useFolders) {
            // The folders for the collected ids are stored on the cursor under CLOUD_FOLDERS_MAP,
            // where readers of the cursor can look them up.
            final List<CloudFolder> cfList = FolderProcessor.getCloudFolders(parentIdSet);
            cc.setAdditionalObj("CLOUD_FOLDERS_MAP", new CloudObjectList<>(cfList));
        }
    }
}
