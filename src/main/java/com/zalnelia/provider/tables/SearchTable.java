/*
 * Builds the provider URIs for searches, search categories, global search and playlist contents
 * found by search, and names the search tables and views. Categories are encoded either as a
 * numeric path id under search_category or, for the alike files, as a query parameter on the
 * search URI. Playlist content filters reuse PlayListContentType ordinals as query values.
 */
package com.zalnelia.provider.tables;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zalnelia.provider.colums.CommonColumns;
import com.zalnelia.provider.colums.ExifColumns;
import com.zalnelia.provider.colums.ID3Columns;
import com.zalnelia.provider.colums.SyncColumns;
import com.zalnelia.provider.colums.TrackColumns;
import com.zalnelia.provider.colums.TrackCommonColumns;
import com.zalnelia.utils.StringUtils;

public class SearchTable extends BaseTable
        implements BaseColumns, SyncColumns, CommonColumns, TrackCommonColumns, TrackColumns, ID3Columns, ExifColumns {

    /**
     * The aux1 prefix is a SQLite schema qualifier, so these names resolve in the database
     * attached under that name rather than the main one.
     */
    public static final String GLOBAL_SEARCH_PLAYLISTS_VIEW_NAME = "aux1.contents_global_search_playlists";
    public static final String GLOBAL_SEARCH_ALBUMS_VIEW_NAME = "aux1.contents_global_search_albums";
    public static final String GLOBAL_SEARCH_ARTISTS_VIEW_NAME = "aux1.contents_global_search_artists";

    public static final String SEARCH_TRACKS_TABLE_NAME = "aux1.search_tracks";
    public static final String SEARCH_TRACKS_VIEW_NAME = "aux1.contents_tracks";
    public static final String SEARCH_PLAYLIST_TABLE_NAME = "aux1.search_playlists";
    public static final String SEARCH_SUPPORTED_FILES_VIEW_NAME = "aux1.supported_tracks_count";

    /**
     * Category ids appended to search_category; for example, CONTENT_SEARCH_FAVORITES_URI gives
     * search_category/100.
     */
    public static final int CATEGORY_FAVORITES = 100;
    public static final int CATEGORY_FILES_ALIKE = 200;

    /**
     * Index of that id among the path segments of search_category/100.
     */
    public static final int SEARCH_CATEGORY_PATH_POSITION = 1;

    public static final int SEARCH_TYPE_CLOUD = 0;
    public static final int SEARCH_TYPE_LOCAL = 1;

    public static Uri CONTENT_SEARCH_URI() {
        return Uri.withAppendedPath(AUTHORITY_URI(), "search");
    }

    public static Uri CONTENT_SEARCH_PLAYLISTS_URI() {
        return Uri.withAppendedPath(AUTHORITY_URI(), "search_playlist");
    }

    public static Uri CONTENT_SEARCH_PLAYLISTS_URI(String sourceId) {
        return AUTHORITY_URI().buildUpon().appendPath("search_playlist").appendPath(sourceId).build();
    }

    public static Uri CONTENT_SEARCH_PLAYLISTS_CONTENTS_URI(String sourceId) {
        return AUTHORITY_URI().buildUpon().appendPath("search_playlist").appendPath(sourceId)
                .appendPath("contents").build();
    }

    public static Uri CONTENT_SEARCH_CATEGORY_URI() {
        return Uri.withAppendedPath(AUTHORITY_URI(), "search_category");
    }

    public static Uri CONTENT_GLOBAL_SEARCH_URI() {
        return Uri.withAppendedPath(AUTHORITY_URI(), "global_search");
    }

    public static final String KEY_QUERY = "query";

    public static Uri CONTENT_SEARCH_CATEGORY_URI(long category) {
        return ContentUris.withAppendedId(CONTENT_SEARCH_CATEGORY_URI(), category);
    }

    /**
     * Produces search_category/{category}/search_artist/{artistId}; appendPath percent-encodes
     * artistId, so it stays one segment.
     */
    public static Uri CONTENT_SEARCH_ALBUMS_OF_ARTIST_URI(long category, String artistId) {
        return ContentUris.appendId(CONTENT_SEARCH_CATEGORY_URI().buildUpon(), category)
                .appendPath("search_artist").appendPath(artistId).build();
    }

    public static Uri CONTENT_SEARCH_DZ_TRACKS_URI(long category, String parentSourceId) {
        return ContentUris.appendId(CONTENT_SEARCH_CATEGORY_URI().buildUpon(), category)
                .appendPath("search_parent").appendPath(parentSourceId).build();
    }

    public static Uri CONTENT_SEARCH_URI(String folderSourceId,
                                         PlayListsTable.PlayListContentType contentType, String trackMimeType) {
        Uri contentsUri = CONTENT_SEARCH_PLAYLISTS_CONTENTS_URI(folderSourceId);
        // Add filters to content Uri
        if ((contentType != PlayListsTable.PlayListContentType.ALL) || !StringUtils.isEmpty(trackMimeType)) {
            // Filters are added only when something narrows the result, and then both parameters
            // are written together: TRACKS_ONLY with no mime type gives
            // playlists_only=2&tracks_mime_type= with an empty value. contentType must not be
            // null, since ordinal() is called on it whenever it differs from ALL.
            contentsUri = contentsUri.buildUpon()
                    .appendQueryParameter("playlists_only",
                            String.valueOf(contentType.ordinal()))
                    .appendQueryParameter("tracks_mime_type",
                            StringUtils.isEmpty(trackMimeType) ? "" : trackMimeType).build();
        }
        return contentsUri;
    }

    public static Uri CONTENT_SEARCH_FAVORITES_URI() {
        return CONTENT_SEARCH_CATEGORY_URI(SearchTable.CATEGORY_FAVORITES);
    }

    /** The search rows of the alike category, as the provider reads a stored category. */
    public static Uri CONTENT_ALIKE_FILES_URI() {
        // Unlike CONTENT_SEARCH_CATEGORY_URI(long), the category travels as a query value under
        // the inherited parameter name, here the text 200, on the plain search path.
        return CONTENT_SEARCH_URI().buildUpon().appendQueryParameter(PROVIDER_PARAM_GLOBAL_FILES_CATEGORY,
                String.valueOf(SearchTable.CATEGORY_FILES_ALIKE)).build();
    }

    public static Uri CONTENT_SEARCH_URI(long searchId) {
        return ContentUris.withAppendedId(Uri.withAppendedPath(AUTHORITY_URI(), "search"), searchId);
    }

    /**
     * The query becomes one percent-encoded path segment, so text with spaces or slashes stays
     * intact; a long argument selects the numeric search-id overload instead.
     */
    public static Uri CONTENT_SEARCH_URI(String query) {
        return AUTHORITY_URI().buildUpon().appendPath("search").appendPath(query).build();
    }

    /**
     * The entity is written as its decimal text in global_category; for example, 3 becomes
     * global_category=3.
     */
    public static Uri CONTENT_SEARCH_URI(String query, int globalSearchEntity) {
        return AUTHORITY_URI().buildUpon().appendPath("search").appendPath(query)
                .appendQueryParameter("global_category", globalSearchEntity + "").build();
    }
}
