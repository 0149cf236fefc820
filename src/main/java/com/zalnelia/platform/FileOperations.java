/*
 * Turns CloudFile data into insert, update and delete operations on the tracks table and queues
 * them on a BatchOperation supplied by the caller. The queued operations reach the provider only
 * when that batch executes. Target URIs come from the getUri overloads, which choose folder-scoped
 * or search/content URIs, and OperationsHelper.buildUri wraps them with the notNotify flag.
 * Transaction outcomes and state resets go through OperationsHelper. getMediaProviderUri and
 * listFileNames instead query the provider directly on the calling thread.
 */
package com.zalnelia.platform;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.download.Helpers;
import com.zalnelia.provider.CloudContract;
import com.zalnelia.provider.tables.SearchTable;
import com.zalnelia.provider.tables.TracksTable;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.ConvertUtils;
import com.zalnelia.utils.MediaUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FileOperations {
    static final String TAG = "FileOperations";
    static final String JSON_SEARCH_QUERY = "search_query";

    static final String JSON_FIELD_SORT_ORDER = "sort_order";
    static final String JSON_FIELD_POSITION = "discovery_position";
    static final String JSON_FIELD_GENRE = "genre";
    static final String UPDATE_SORT_ORDER_WHERE_CLAUSE = "(parent_id=?) AND (name=?)";

    /**
     * Process-wide counter for inserted search results; each such insert takes the next value (1,
     * 2, 3...) across all searches until the process restarts.
     */
    static private AtomicInteger globalIndex = new AtomicInteger(0);

    /**
     * Uses the folder URI only when parentId is non-null and the file is not from search. For
     * example, (false, "abc") gives FOLDER_FILES_URI("abc") but (true, "abc") gives
     * CONTENT_URI(true).
     */
    public static Uri getUri(boolean fromSearch, String parentId) {
        return parentId != null && !fromSearch ? TracksTable.FOLDER_FILES_URI(parentId) : TracksTable.CONTENT_URI(fromSearch);
    }

    public static Uri getUri(boolean fromSearch, String parentId, String sourceId) {
        return parentId != null && !fromSearch ? TracksTable.FOLDER_FILE_URI(parentId, sourceId) : TracksTable.CONTENT_URI(fromSearch, sourceId);
    }

    /**
     * category reaches only the search/content branch; with a non-null parent outside search this
     * gives the same URI as the three-argument overload.
     */
    public static Uri getUri(boolean fromSearch, String parentId, String sourceId, int category) {
        return parentId != null && !fromSearch ? TracksTable.FOLDER_FILE_URI(parentId, sourceId) : TracksTable.CONTENT_URI(fromSearch, sourceId, category);
    }

    /**
     * getModified() and getId3() are dereferenced, so both must be non-null. getExif() may be
     * null, in which case no exif column is written.
     */
    public static void insertFile(CloudFile cloudFile, boolean notNotify, BatchOperation operations) {
        ContentValues values = new ContentValues(64);
        values.put("source_id", cloudFile.getSourceId());
        values.put("name", cloudFile.getName());
        values.put("size", cloudFile.getSize());
        values.put("modified", cloudFile.getModified().getTime());
        values.put("path", cloudFile.getPath());

        values.put("parent_id", cloudFile.getParentId());
        values.put("download_page", cloudFile.getDownloadPage());
        values.put("owner_id", cloudFile.getOwnerId());
        values.put("mime_type", cloudFile.getMimeType());
        values.put("md5", cloudFile.getMd5());

        values.put("owner_only", cloudFile.isOwnerOnly());
        values.put("status", cloudFile.getStatus());
        values.put("virus_scan_result", cloudFile.getVirusScanResult());
        values.put("link_source_id", cloudFile.getLinkSourceId());
        values.put("tmp_name", cloudFile.getTmpName());

        values.put("download_status", cloudFile.getDownloadStatus());
        values.put("description", cloudFile.getDescription());

        // Columns written only for search results, keyed on the file's own search flag.
        if (cloudFile.isFromSearch()) {
            values.put("global_request_uuid", cloudFile.globalRequestUuid);
            values.put("global_category", cloudFile.globalCategory);
            values.put("global_query", cloudFile.globalQuery);
            // Numbered from the shared counter, whereas updateFile copies the manifest's own
            // globalIndex.
            values.put("global_index", globalIndex.incrementAndGet());
            // 1 for a local search result, 0 otherwise
            values.put("search_type", (CloudFolder.isLocalSearchSourceId(cloudFile.getSourceId()) || CloudFolder.isLocalSearchSourceId(cloudFile.getParentId())) ? SearchTable.SEARCH_TYPE_LOCAL : SearchTable.SEARCH_TYPE_CLOUD);
        }

        values.put("large_thumbnail_data", cloudFile.getLargeThumbnail());
        values.put("medium_thumbnail_data", cloudFile.getMediumThumbnail());
        values.put("small_thumbnail_data", cloudFile.getSmallThumbnail());
        values.put("transaction_date", System.currentTimeMillis());

        MediaUtils.ID3Tags id3 = cloudFile.getId3();
        values.put("id3_title", id3.getTitle());
        values.put("artist", id3.getArtist());
        values.put("album", id3.getAlbum());
        values.put("duration", id3.getLength());
        values.put("id3_info", ConvertUtils.getGson().toJson(id3));
        MediaUtils.Exif exif = cloudFile.getExif();
        if (exif != null) {
            values.put("exif", ConvertUtils.getGson().toJson(exif));
        }
        String filePath = cloudFile.getPath();
        // When the file's contents already exist at the local path, the download columns written
        // above are replaced; a later put on the same key wins.
        if (filePath != null && Helpers.fileContentsExists(Helpers.getLocalFilePath(filePath), cloudFile)) {
            values.put("download_status", 299);
            values.put("download_control", 4);
        }

        // Inserts go to the folder URI for non-search files with a parent, otherwise to the search
        // or main content URI.
        operations.add(
                ContentProviderOperation.newInsert(OperationsHelper.buildUri(getUri(cloudFile.isFromSearch(), cloudFile.getParentId()), notNotify))
                        .withValues(values).build()
        );
    }

    /**
     * Values come from newManifest, but the target row and search flag come from existed. Unlike
     * insertFile, download_status and description are not written, so the row keeps them.
     * link_source_id is written only when non-empty, so an empty value leaves the stored one.
     */
    public static void updateFile(CloudFile existed, CloudFile newManifest, boolean notNotify, BatchOperation operations) {
        final ContentValues values = new ContentValues(64);
        values.put("source_id", newManifest.getSourceId());
        values.put("name", newManifest.getName());
        values.put("size", newManifest.getSize());
        values.put("modified", newManifest.getModified().getTime());
        values.put("path", newManifest.getPath());

        values.put("parent_id", newManifest.getParentId());
        values.put("download_page", newManifest.getDownloadPage());
        values.put("owner_id", newManifest.getOwnerId());
        values.put("mime_type", newManifest.getMimeType());
        values.put("md5", newManifest.getMd5());

        values.put("owner_only", newManifest.isOwnerOnly());
        values.put("status", newManifest.getStatus());
        values.put("virus_scan_result", newManifest.getVirusScanResult());
        values.put("small_thumbnail_data", newManifest.getSmallThumbnail());
        values.put("medium_thumbnail_data", newManifest.getMediumThumbnail());
        values.put("large_thumbnail_data", newManifest.getLargeThumbnail());
        if (!StringUtils.isEmpty(newManifest.getLinkSourceId())) {
            values.put("link_source_id", newManifest.getLinkSourceId());
        }
        values.put("tmp_name", newManifest.getTmpName());

        // Search columns follow the existing row's search flag, not the manifest's.
        if (existed.isFromSearch()) {
            values.put("global_request_uuid", newManifest.globalRequestUuid);
            values.put("global_category", newManifest.globalCategory);
            values.put("global_query", newManifest.globalQuery);
            values.put("global_index", newManifest.globalIndex);
        }

        values.put("transaction_date", System.currentTimeMillis());

        MediaUtils.ID3Tags id3 = newManifest.getId3();
        values.put("id3_title", id3.getTitle());
        values.put("artist", id3.getArtist());
        values.put("album", id3.getAlbum());
        values.put("duration", id3.getLength());
        values.put("id3_info", ConvertUtils.getGson().toJson(id3));
        final MediaUtils.Exif exif = newManifest.getExif();
        if (exif != null) {
            values.put("exif", ConvertUtils.getGson().toJson(exif));
        }
        // When the new parent is a local-search id, the category-aware overload is used. That
        // category only changes the URI when the existing row came from search or the parent is
        // null.
        final Uri uri = CloudFolder.isLocalSearchSourceId(newManifest.getParentId()) ? getUri(existed.isFromSearch(), newManifest.getParentId(), existed.getSourceId(), newManifest.globalCategory) : getUri(existed.isFromSearch(), newManifest.getParentId(), existed.getSourceId());
        operations.add(
                ContentProviderOperation.newUpdate(
                        OperationsHelper.buildUri(uri, notNotify)
                ).withValues(values).build()
        );
    }

    /**
     * Targets the main table's folder URI with notifications suppressed. resetTransaction runs
     * now, while the state update only reaches the provider when the batch executes.
     */
    public static void updateFileState(CloudFile file, CloudContract.StateValues state, BatchOperation operations) {
        final ContentValues values = new ContentValues();
        values.put("transaction_date", System.currentTimeMillis());
        values.put("state", state.getValue());
        final Uri uri = getUri(false, file.getParentId(), file.getSourceId());
        final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(OperationsHelper.buildUri(uri, true)).withValues(values);
        OperationsHelper.resetTransaction(uri);
        operations.add(builder.build());
    }

    public static void deleteFileFromBase(CloudFile file, boolean notNotify, BatchOperation operations) {
        deleteFileFromBase(file.getParentId(), file.getSourceId(), notNotify, operations);
    }

    /**
     * Always uses the non-search URI, so rows in the search table are not addressed here.
     */
    public static void deleteFileFromBase(String parentId, String sourceId, boolean notNotify, BatchOperation operations) {
        operations.add(
                ContentProviderOperation.newDelete(
                        OperationsHelper.buildUri(getUri(false, parentId, sourceId), notNotify)
                ).build()
        );
    }

    /**
     * Deletes trashed rows in the main table, keeping the listed source ids. Example: exceptions
     * {"a", "b"} gives status='trashed' AND source_id NOT IN (?,?) with args a, b. Null or empty
     * exceptions delete every trashed row. Ids are bound as arguments, not pasted into the SQL.
     */
    public static void trimTrash(Collection<String> exceptions, boolean notNotify, BatchOperation operations) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(OperationsHelper.buildUri(TracksTable.CONTENT_URI(false), notNotify));
        if (!ArrayUtils.isEmpty(exceptions)) {
            final String[] selectionArgs = exceptions.toArray(new String[0]);
            final StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < selectionArgs.length; i++) {
                if (i > 0) {
                    placeholders.append(',');
                }
                placeholders.append('?');
            }
            builder.withSelection("status='trashed' AND source_id NOT IN (" + placeholders + ")", selectionArgs);
        } else {
            builder.withSelection("status='trashed'", null);
        }
        operations.add(
                builder.build()
        );
    }

    /**
     * Reads download_mediaprovider_uri from the first matching row. It returns null when the query
     * gives no cursor, no row or a null value. The cursor is closed in finally, including on the
     * early returns.
     */
    private static Uri getMediaProviderUri(boolean fromSearch, String sourceId) {
        Uri mediaStoreUri = null;
        Cursor cursor = null;
        try {
            final String[] projection = {"download_mediaprovider_uri"};
            final ContentResolver resolver = PackageUtils.getContentResolver();
            final Uri uri = TracksTable.CONTENT_URI(fromSearch, sourceId);
            cursor = resolver.query(uri, projection, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) return null;
            final String uriString = cursor.getString(0);
            if (uriString == null) return null;
            mediaStoreUri = Uri.parse(uriString);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mediaStoreUri;
    }

    public static void setTransactionFinished(CloudFile file, int result, String message, BatchOperation operations) {
        setTransactionFinished(file.isFromSearch(), file.getSourceId(), file.getParentId(), result, message, operations);
    }

    public static void setTransactionFinished(boolean fromSearch, String sourceId, String parentId, int result, String message, BatchOperation operations) {
        final Uri uri = getUri(fromSearch, parentId, sourceId);
        // 0 means success; any other value is handed with the message to failTransaction.
        if (result == 0) {
            OperationsHelper.successTransaction(uri, operations);
        } else {
            OperationsHelper.failTransaction(uri, result, message, operations);
        }
    }

    /**
     * Returns the names of rows whose parent_id matches, upper-cased with the default locale, so
     * comparisons against this list need the same upper-casing. No cursor or no rows gives an
     * empty list.
     */
    public static List<String> listFileNames(String parentId) {
        final String[] projection = {"name"};
        final String selection = "parent_id=?";
        final String[] selectionArgs = {parentId};
        Cursor cursor = PackageUtils.getContentResolver().query(TracksTable.CONTENT_URI(false), projection, selection, selectionArgs, null);

        List<String> result = new LinkedList<>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow("name");
                do {
                    final String name = cursor.getString(index).toUpperCase();
                    result.add(name);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }


    /**
     * Writes only download_status, addressing the row through the file's search flag, parent and
     * source id.
     */
    public static void updateDownloadStatus(CloudFile file, int downloadStatus, boolean notNotify, BatchOperation operations) {
        final ContentValues values = new ContentValues(1);
        values.put("download_status", downloadStatus);

        operations.add(
                ContentProviderOperation.newUpdate(
                        OperationsHelper.buildUri(getUri(file.isFromSearch(), file.getParentId(), file.getSourceId()), notNotify)
                ).withValues(values).build()
        );
    }
}
