/*
 * Builds the track URIs, MIME types and SQL selections for the tracks table, and routes content
 * queries either to the plain tracks path or to the search paths in SearchTable depending on a
 * search flag. Library URIs built here are the ones LibraryUtils parses back: the category is the
 * last path segment, and the category value and query ride as query parameters. It also holds a
 * set of download-column reset values and the mapping between stored provider numbers and
 * TrackProviderType.
 */
package com.zalnelia.provider.tables;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zalnelia.provider.colums.CommonColumns;
import com.zalnelia.provider.colums.ExifColumns;
import com.zalnelia.provider.colums.ID3Columns;
import com.zalnelia.provider.colums.SyncColumns;
import com.zalnelia.provider.colums.TrackColumns;
import com.zalnelia.provider.colums.TrackCommonColumns;
import com.zalnelia.utils.StringUtils;

public class TracksTable extends BaseTable implements BaseColumns, SyncColumns, CommonColumns, TrackCommonColumns,
        TrackColumns, ID3Columns, ExifColumns {

    private static final String AUTHORITY_NAME = "track";

    private static final String AUTHORITIES_NAME = "tracks";

    public static final String TABLE_NAME = AUTHORITIES_NAME;

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.zalnelia.track";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.zalnelia.track";

    public static final String WHERE_SOURCE_ID = "source_id=?";

    /**
     * Selects rows whose download_status lies from 200 through 299; 300 and above and anything
     * below 200 are excluded.
     */
    public static final String WHERE_DOWNLOAD_STATUS_SUCCESS = "(download_status>=200 AND download_status<300)";

    public static final int FILE_ID_PATH_POSITION = 1;

    private static final String PATH_FILE_ID = "/" + AUTHORITIES_NAME + "/";

    /**
     * Used as the last path segment of library URIs; LibraryUtils accepts only my_device, albums
     * and artists as categories that take a category value, so tracks is never treated as one.
     */
    public static final String LIBRARY_CATEGORY_MY_DEVICE = "my_device";
    public static final String LIBRARY_CATEGORY_TRACKS = "tracks";
    public static final String LIBRARY_CATEGORY_ALBUMS = "albums";
    public static final String LIBRARY_CATEGORY_ARTISTS = "artists";

    public static final String LOCAL_FOLDERS_VIEW = "local_folders_view";

    public static final String ALBUMS_VIEW = "albums_view";
    public static final String ARTISTS_VIEW = "artists_view";

    public static Uri CONTENT_URI(boolean isSearchInProvider) {
        return isSearchInProvider ? SearchTable.CONTENT_SEARCH_URI() : CONTENT_FILES_URI();
    }

    public static Uri CONTENT_URI(boolean isSearchInProvider, String query) {
        return isSearchInProvider ? SearchTable.CONTENT_SEARCH_URI(query) : CONTENT_FILES_URI(query);
    }

    /**
     * The global search entity only reaches the search branch; with isSearchInProvider false it is
     * dropped and the result equals CONTENT_FILES_URI(query).
     */
    public static Uri CONTENT_URI(boolean isSearchInProvider, String query, int globalSearchEntity) {
        return isSearchInProvider ? SearchTable.CONTENT_SEARCH_URI(query, globalSearchEntity)
                : CONTENT_FILES_URI(query);
    }

    public static Uri CONTENT_FILES_URI() {
        return Uri.withAppendedPath(AUTHORITY_URI(), AUTHORITIES_NAME);
    }

    /**
     * Yields tracks/{fileId}/contents, with fileId percent-encoded as one segment.
     */
    public static Uri CONTENT_FILES_URI(String fileId) {
        Uri folderUri = CONTENT_FILES_URI();
        return folderUri.buildUpon().appendPath(fileId).appendPath("contents").build();
    }

    /**
     * Built on the non-search tracks URI, e.g. tracks?copy_to={toFolderId}.
     */
    public static Uri COPY_URI(String toFolderId) {
        return TracksTable.CONTENT_URI(false).buildUpon()
                .appendQueryParameter("copy_to", toFolderId).build();
    }

    public static Uri MOVE_URI(String toFolderId) {
        return TracksTable.CONTENT_URI(false).buildUpon()
                .appendQueryParameter("move_to", toFolderId).build();
    }

    /**
     * Targets search/{accountId} instead of tracks, with the destination folder in copy_to.
     */
    public static Uri COPY_TO_ACCOUNT_URI(String accountId, String toFolderId) {
        return Uri.withAppendedPath(AUTHORITY_URI(), "search").buildUpon()
                .appendPath(accountId).appendQueryParameter("copy_to", toFolderId).build();
    }

    /**
     * The literal playlists matches the path PlayListsTable builds its URIs under; the result is
     * playlists/{folderId}/track/{fileId}.
     */
    public static Uri FOLDER_FILE_URI(String folderId, String fileId) {
        return Uri.withAppendedPath(AUTHORITY_URI(), "playlists").buildUpon()
                .appendPath(folderId).appendPath("track").appendPath(fileId).build();
    }

    public static Uri FOLDER_FILES_URI(String fileId) {
        return Uri.withAppendedPath(AUTHORITY_URI(), "playlists").buildUpon()
                .appendPath(fileId).appendPath("tracks").build();
    }

    public static Uri CONTENT_ID_URI_BASE() {
        return CONTENT_ID_URI_BASE(PATH_FILE_ID);
    }

    public static Uri CONTENT_LIBRARY_URI() {
        return Uri.withAppendedPath(AUTHORITY_URI(), "library");
    }

    public static Uri CONTENT_LIBRARY_URI(String category, String Id3CategoryValue, String Id3CategoryQuery) {
        return CONTENT_LIBRARY_URI(category, Id3CategoryValue, Id3CategoryQuery, false);
    }

    public static Uri CONTENT_LIBRARY_URI(String category, String Id3CategoryValue, String Id3CategoryQuery, boolean isTrash) {
        // Both parameters are always written, as empty strings when absent, so getQueryParameter
        // on the result returns "" rather than null and LibraryUtils treats an empty value as a
        // category list; for example, ("albums", null, null) gives
        // library/albums?category_value=&query=.
        Uri.Builder uriBuilder = Uri.withAppendedPath(AUTHORITY_URI(), "library")
                .buildUpon().appendPath(category)
                .appendQueryParameter("category_value",
                        StringUtils.isEmpty(Id3CategoryValue) ? "" : Id3CategoryValue)
                .appendQueryParameter("query",
                        StringUtils.isEmpty(Id3CategoryQuery) ? "" : Id3CategoryQuery);

        // The trash flag is added only when requested, as trash=true, the same key that TrashTable
        // names PROVIDER_PARAM_TRASH_ONLY.
        if (isTrash) {
            uriBuilder.appendQueryParameter("trash", String.valueOf(true));
        }
        return uriBuilder.build();
    }

    @Deprecated
    public static ContentValues resetDownloadValues() {
        ContentValues values = new ContentValues();
        values.put("download_status", 0);
        values.put("download_lastmod", 0);
        // The (String) cast picks one ContentValues.put overload; a bare null would be ambiguous
        // between the overloads and fail to compile.
        values.put("download_destination", (String) null);
        values.put("download_manager_id", -1);
        values.put("download_retry_after_x_redirect_count", 0);
        values.put("download_visibility", 1);
        values.put("download_numfailed", (String) null);
        values.put("download_referer", (String) null);
        values.put("download_total_bytes", (String) null);
        values.put("download_current_bytes", (String) null);
        values.put("download_etag", (String) null);
        values.put("download_scanned", 0);
        values.put("download_mediaprovider_uri", (String) null);
        values.put("download_allowed_network_types", -1);
        values.put("download_allow_roaming", (String) null);
        values.put("download_bypass_recommended_size_limit", (String) null);
        return values;
    }

    private TracksTable() {
    }

    public enum TrackProviderType {
        DEFAULT(0),
        SOUND_CLOUD(1);

        private int value;

        TrackProviderType(int trackTypeValue) {
            this.value = trackTypeValue;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search by stored number rather than ordinal; 1 gives SOUND_CLOUD, and any unknown
         * number, such as 7, falls back to DEFAULT.
         */
        public static TrackProviderType getTrackProviderType(int value) {
            for (int i = 0; i < TrackProviderType.values().length; i++) {
                if (TrackProviderType.values()[i].value == value) {
                    return TrackProviderType.values()[i];
                }
            }
            return DEFAULT;
        }
    }
}
