/*
 * Builds the content URIs, MIME type and selection string for playlist rows under the authority
 * URI inherited from BaseTable. It also defines the code that says whether playlist contents show
 * playlists, tracks or both. The constructor is private, so every member is used statically.
 * Folder URIs are plain paths under playlists, while the copy, move and sync-adapter variants
 * carry their extra data as query parameters.
 */
package com.zalnelia.provider.tables;

import android.net.Uri;
import android.provider.BaseColumns;

import com.zalnelia.provider.colums.CommonColumns;
import com.zalnelia.provider.colums.PlayListColumns;
import com.zalnelia.provider.colums.SyncColumns;
import com.zalnelia.provider.colums.TrackCommonColumns;
import com.zalnelia.utils.StringUtils;

public class PlayListsTable extends BaseTable
        implements BaseColumns, SyncColumns, CommonColumns, TrackCommonColumns, PlayListColumns {

    private static final String AUTHORITY_NAME = "playlist";

    private static final String AUTHORITIES_NAME = "playlists";

    public static final String TABLE_NAME = AUTHORITIES_NAME;

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.zalnelia.playlist";

    public static final String WHERE_SOURCE_ID = "source_id=?";

    /**
     * Index into the URI's path segments where the folder id sits; for a path of playlists/abc,
     * index 1 selects abc.
     */
    public static final int FOLDER_ID_PATH_POSITION = 1;

    private static final String PATH_FOLDER_ID = "/" + AUTHORITIES_NAME + "/";

    public static Uri CONTENT_URI() {
        return Uri.withAppendedPath(AUTHORITY_URI(), AUTHORITIES_NAME);
    }

    /**
     * appendEncodedPath adds folderId without percent-encoding, so a slash inside it yields extra
     * path segments; FOLDER_SUBFOLDER_URI below uses appendPath, which encodes the id as one
     * segment.
     */
    public static Uri CONTENT_URI(String folderId) {
        return CONTENT_URI().buildUpon().appendEncodedPath(folderId).build();
    }

    public static Uri FOLDER_SUBFOLDER_URI(String folderId, String subfolderId) {
        return CONTENT_URI().buildUpon().appendPath(folderId).appendPath("playlist").appendPath(subfolderId).build();
    }

    public static Uri FOLDER_SUBFOLDERS_URI(String folderId) {
        return FOLDER_SUBFOLDERS_URI(folderId, false);
    }

    /**
     * Uri.Builder keeps path and query apart, so appending the flag before the last path segment
     * still gives playlists/{folderId}/playlists?caller_is_syncadapter=false for the one-argument
     * overload.
     */
    public static Uri FOLDER_SUBFOLDERS_URI(String folderId, boolean isSyncAdapter) {
        return CONTENT_URI().buildUpon().appendPath(folderId)
                .appendQueryParameter("caller_is_syncadapter", isSyncAdapter ? "true" : "false")
                .appendPath(AUTHORITIES_NAME).build();
    }

    public static Uri COPY_URI(String toFolderId) {
        return CONTENT_URI().buildUpon().appendQueryParameter("copy_to", toFolderId).build();
    }

    public static Uri MOVE_URI(String toFolderId) {
        return CONTENT_URI().buildUpon().appendQueryParameter("move_to", toFolderId).build();
    }

    public static Uri CONTENT_ID_URI_BASE() {
        return CONTENT_ID_URI_BASE(PATH_FOLDER_ID);
    }

    /**
     * The flag is written as the literal text true or false in is_from_search.
     */
    public static Uri CONTENT_PLAYLISTS_TYPE_URI(boolean isSearchInProvider) {
        return Uri.withAppendedPath(AUTHORITY_URI(), "contents_playlists_type").buildUpon()
                .appendQueryParameter("is_from_search", String.valueOf(isSearchInProvider)).build();
    }

    public static Uri CONTENT_ALBUMS_TYPE_URI(boolean isSearchInProvider) {
        return Uri.withAppendedPath(AUTHORITY_URI(), "contents_albums_type").buildUpon()
                .appendQueryParameter("is_from_search", String.valueOf(isSearchInProvider)).build();
    }

    /**
     * Same base as the one-argument form plus {folderPlayListSourceId}/contents, e.g.
     * contents_playlists_type/42/contents?is_from_search=true.
     */
    public static Uri CONTENT_PLAYLISTS_TYPE_URI(String folderPlayListSourceId, boolean isSearchInProvider) {
        return Uri.withAppendedPath(AUTHORITY_URI(), "contents_playlists_type").buildUpon()
                .appendPath(folderPlayListSourceId).appendPath("contents")
                .appendQueryParameter("is_from_search", String.valueOf(isSearchInProvider)).build();
    }

    public static Uri CONTENT_ALBUMS_TYPE_URI(String folderPlayListSourceId, boolean isSearchInProvider) {
        return Uri.withAppendedPath(AUTHORITY_URI(), "contents_albums_type").buildUpon()
                .appendPath(folderPlayListSourceId).appendPath("contents")
                .appendQueryParameter("is_from_search", String.valueOf(isSearchInProvider)).build();
    }

    private PlayListsTable() {
    }

    public enum PlayListContentType {
        ALL,
        PLAY_LISTS_ONLY,
        TRACKS_ONLY;

        /**
         * Matches the ordinal written as decimal text, not the constant name: "2" gives
         * TRACKS_ONLY, while "TRACKS_ONLY", "7" or an empty value fall back to ALL.
         */
        public static PlayListContentType fromString(String value) {
            if (!StringUtils.isEmpty(value)) {
                for (PlayListContentType type : PlayListContentType.values()) {
                    if (String.valueOf(type.ordinal()).equals(value))
                        return type;
                }
            }
            return PlayListContentType.ALL;
        }

        /**
         * Returning the ordinal lets fromString read back what toString wrote, so reordering or
         * inserting constants changes the meaning of values already stored or sent.
         */
        public String toString() {
            return String.valueOf(ordinal());
        }
    }
}
