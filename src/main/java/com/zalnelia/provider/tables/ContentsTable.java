/*
 * Builds the URIs and SQL fragments for the contents views. It holds view names, query-parameter
 * names, view-type codes for mixed lists, and sort orders. Each builder starts from
 * BaseTable.AUTHORITY_URI(), adds path segments, then adds query parameters only when the request
 * narrows the result. Search variants hand off to SearchTable. The selection constants and ORDER()
 * give SQL text to use with these views, and the path-position constants index into the segments
 * the builders produce.
 */
package com.zalnelia.provider.tables;

import android.net.Uri;
import android.provider.BaseColumns;

import com.zalnelia.provider.CloudContract;
import com.zalnelia.provider.CloudProvider;
import com.zalnelia.provider.colums.CommonColumns;
import com.zalnelia.provider.colums.ContentsColumns;
import com.zalnelia.provider.colums.ExifColumns;
import com.zalnelia.provider.colums.ID3Columns;
import com.zalnelia.provider.colums.PlayListColumns;
import com.zalnelia.provider.colums.SyncColumns;
import com.zalnelia.provider.colums.TrackCommonColumns;
import com.zalnelia.utils.StringUtils;

public class ContentsTable extends BaseTable implements BaseColumns, SyncColumns, CommonColumns,
		TrackCommonColumns, ContentsColumns, PlayListColumns, ID3Columns, ExifColumns {

	public static final String VIEW_NAME = "contents";
	public static final String FOLDERS_VIEW_NAME = VIEW_NAME + "_playlists";
	public static final String SUPPORTED_FILES_VIEW_NAME = "supported_tracks_count";
	public static final String SUPPORTED_FILES_COLUMN = "num_supported_tracks";
	public static final String FILES_VIEW_NAME = VIEW_NAME + "_tracks";
	public static final String PLAYLISTS_VIEW_NAME = FOLDERS_VIEW_NAME + "_type";
	public static final String GLOBAL_SEARCH_PLAYLISTS_CONTENTS = VIEW_NAME + "_global_search_playlists";
	public static final String GLOBAL_SEARCH_ALBUMS_CONTENTS = VIEW_NAME + "_global_search_albums";
	public static final String GLOBAL_SEARCH_ARTISTS_CONTENTS = VIEW_NAME + "_global_search_artists";
	public static final String ALBUMS_VIEW_NAME = VIEW_NAME + "_albums_type";

	/**
	 * Query-parameter names that the builders below add to URIs.
	 */
	public static final String FOLDERS_ONLY_PARAMETER = "playlists_only";
	public static final String NO_LOCALS_PARAMETER = "no_locals";
	public static final String FILES_MIME_TYPE_PARAMETER = "tracks_mime_type";
	public static final String MEDIA_STORE_FOR_AVATAR_PARAMETER = "media_store_for_avatar";

	public static final int PREF_SORT_ORDER_CONTENTS_DEFAULT = 0;
	public static final String PREF_SORT_ORDER_CONTENTS = "sort_order_contents";
	public static final int PREF_SORT_ORDER_SHARES_DEFAULT = 0;
	public static final String PREF_SORT_ORDER_SHARES = "sort_order_shares";

	/**
	 * Two content kinds: folder is 0, file is 1.
	 */
	public static final int TYPE_FOLDER = 0;
	public static final int TYPE_FILE = 1;

	public static final int SOURCE_ID_PATH_ARTIST = 1;

	public static final String ARTIST_CONTENTS = "artist_contents";
	public static final String SEARCH_ARTIST_CONTENTS = "search_artist_contents";
	public static final String MEDIA_STORE = "media_store";
	public static final String LOCAL_EXT_STORAGE = "ext_storage";
	public static final String LOCAL_PATH = "path";
	public static final String DEEP_LINK_CONTENT = "deep_link";

	public static final int ARTIST_CONTENTS_PREVIEW_LIMIT = 3;

	public static final String COMPLEX_CONTENTS_VIEW_TYPE_COLUMN = "view_type";
	/**
	 * Row type codes for mixed lists. Each section header ends in 01 and its footer in 02: tracks
	 * 1xx, albums 2xx, playlists 3xx, artists 4xx. The two search headers are 501 and 502.
	 */
	public static final int COMPLEX_CONTENT_VIEW_TYPE = 0;
	public static final int COMPLEX_CONTENT_HEADER_VIEW_TYPE = 1;
	public static final int COMPLEX_TRACKS_HEADER_VIEW_TYPE = 101;
	public static final int COMPLEX_TRACKS_FOOTER_VIEW_TYPE = 102;
	public static final int COMPLEX_PLAYLISTS_HEADER_VIEW_TYPE = 301;
	public static final int COMPLEX_PLAYLISTS_FOOTER_VIEW_TYPE = 302;
	public static final int COMPLEX_ALBUMS_HEADER_VIEW_TYPE = 201;
	public static final int COMPLEX_ALBUMS_FOOTER_VIEW_TYPE = 202;
	public static final int COMPLEX_ARTISTS_HEADER_VIEW_TYPE = 401;
	public static final int COMPLEX_ARTISTS_FOOTER_VIEW_TYPE = 402;
	public static final int COMPLEX_PADDING_VIEW_TYPE = 1001;
	public static final int COMPLEX_LOCAL_SEARCH_HEADER_VIEW_TYPE = 501;
	public static final int COMPLEX_CLOUD_SEARCH_HEADER_VIEW_TYPE = 502;
	public static final int COMPLEX_ADS_VIEW_TYPE = 2001;

	public static final String COMPLEX_CONTENTS_NUM_ALIAS = "num";

	/**
	 * Gives playlists/<parentId>/contents under the authority. Segment 1 is the parent id,
	 * matching CONTENTS_PARENT_FOLDER_PATH_POSITION.
	 */
	public static Uri CONTENT_URI(String parentId) {
		return Uri.withAppendedPath(AUTHORITY_URI(), "playlists").buildUpon()
				.appendPath(parentId).appendPath("contents").build();
	}

	/**
	 * When search is true, the search-table playlist-contents URI is returned instead.
	 */
	public static Uri CONTENT_URI(String parentId, boolean search) {
		return search ? SearchTable.CONTENT_SEARCH_PLAYLISTS_CONTENTS_URI(parentId) : CONTENT_URI(parentId);
	}

	/**
	 * When parameters are added, both are always sent: the type as its enum ordinal, and the mime
	 * type as "" if it is absent. For example, type ALL with "audio/mpeg" gives
	 * ...?playlists_only=<ordinal of ALL>&tracks_mime_type=audio/mpeg, while ALL with no mime type
	 * leaves the URI bare.
	 */
	private static Uri CONTENT_URI(String parentId, PlayListsTable.PlayListContentType type, String mimeType) {
		Uri uri = CONTENT_URI(parentId);
		if ((type != PlayListsTable.PlayListContentType.ALL) || (!StringUtils.isEmpty(mimeType))) {
			uri = uri.buildUpon()
					.appendQueryParameter(FOLDERS_ONLY_PARAMETER, String.valueOf(type.ordinal()))
					.appendQueryParameter(FILES_MIME_TYPE_PARAMETER, StringUtils.isEmpty(mimeType) ? "" : mimeType).build();
		}
		return uri;
	}

	/**
	 * Whenever parameters are added, all three are present. no_locals is sent as the text "true"
	 * or "false".
	 */
	public static Uri CONTENT_URI(String parentId, PlayListsTable.PlayListContentType type, String mimeType, boolean withoutLocals) {
		Uri uri = CONTENT_URI(parentId);
		// Same rule as the three-argument form, except that excluding locals also narrows the
		// query, so no_locals is sent for ALL with no mime type too.
		if ((type != PlayListsTable.PlayListContentType.ALL) || (!StringUtils.isEmpty(mimeType)) || withoutLocals) {
			uri = uri.buildUpon()
					.appendQueryParameter(FOLDERS_ONLY_PARAMETER, String.valueOf(type.ordinal()))
					.appendQueryParameter(NO_LOCALS_PARAMETER, String.valueOf(withoutLocals))
					.appendQueryParameter(FILES_MIME_TYPE_PARAMETER, StringUtils.isEmpty(mimeType) ? "" : mimeType).build();
		}
		return uri;
	}

	/**
	 * The search flag chooses SearchTable.CONTENT_SEARCH_URI; otherwise the three-argument builder
	 * is used.
	 */
	public static Uri CONTENT_URI(String parentId, boolean search, PlayListsTable.PlayListContentType type, String mimeType) {
		return search ? SearchTable.CONTENT_SEARCH_URI(parentId, type, mimeType) : CONTENT_URI(parentId, type, mimeType);
	}

	/**
	 * The path goes in as a query value rather than a path segment, so a file path with slashes
	 * stays one value. It is left off when StringUtils.isEmpty reports it empty.
	 */
	public static Uri LOCAL_CONTENT_URI(String path) {
		Uri uri = Uri.withAppendedPath(AUTHORITY_URI(), "local_playlists");
		if (!StringUtils.isEmpty(path)) {
			uri = uri.buildUpon().appendQueryParameter(LOCAL_PATH, path).build();
		}
		return uri;
	}

	/**
	 * Unlike CONTENT_URI, this forwards only PLAY_LISTS_ONLY, and other types add nothing. The
	 * mime type is added only when it is non-empty, with no "" placeholder.
	 */
	public static Uri LOCAL_CONTENT_URI(String path, PlayListsTable.PlayListContentType type, String mimeType) {
		Uri uri = LOCAL_CONTENT_URI(path);
		if (type == PlayListsTable.PlayListContentType.PLAY_LISTS_ONLY) {
			uri = uri.buildUpon()
					.appendQueryParameter(FOLDERS_ONLY_PARAMETER, String.valueOf(PlayListsTable.PlayListContentType.PLAY_LISTS_ONLY.ordinal()))
					.build();
		}
		if (!StringUtils.isEmpty(mimeType)) {
			uri = uri.buildUpon().appendQueryParameter(FILES_MIME_TYPE_PARAMETER, mimeType).build();
		}
		return uri;
	}

	/**
	 * Gives artist_contents/<artistId>/contents, or the search_artist_contents root when
	 * searching. The artist id is at segment 1, matching SOURCE_ID_PATH_ARTIST.
	 */
	public static Uri ARTIST_CONTENT_URI(String artistId, boolean search) {
		return Uri.withAppendedPath(AUTHORITY_URI(), search ? SEARCH_ARTIST_CONTENTS : ARTIST_CONTENTS).buildUpon()
				.appendPath(artistId).appendPath("contents").build();
	}

	public static Uri MEDIA_STORE_CONTENT_URI() {
		return Uri.withAppendedPath(AUTHORITY_URI(), MEDIA_STORE);
	}

	/**
	 * The avatar flag is added only when true. Otherwise the result equals
	 * MEDIA_STORE_CONTENT_URI().
	 */
	public static Uri MEDIA_STORE_CONTENT_URI(boolean forAvatar) {
		Uri uri = MEDIA_STORE_CONTENT_URI();
		if (forAvatar) {
			uri = uri.buildUpon()
					.appendQueryParameter(MEDIA_STORE_FOR_AVATAR_PARAMETER, "true").build();
		}
		return uri;
	}

	/**
	 * Gives deep_link/<pass>. The pass is at segment 1, matching DEEP_LINK_PASS_ID_POSITION.
	 */
	public static Uri DEEP_LINK_CONTENT_URI(String pass) {
		return Uri.withAppendedPath(AUTHORITY_URI(), DEEP_LINK_CONTENT).buildUpon()
				.appendPath(pass).build();
	}

	public static final int DEEP_LINK_PASS_ID_POSITION = 1;

	/**
	 * Indices into Uri.getPathSegments() for playlists/<parentId>/contents/<id>: 1 is the parent
	 * and 3 is the content id.
	 */
	public static final int CONTENTS_PARENT_FOLDER_PATH_POSITION = 1;
	public static final int CONTENTS_ID_PATH_POSITION = 3;

	/**
	 * Keeps rows whose status is 'normal' and whose state is none of deleting, posting, deleted or
	 * moving-to-trash. The state numbers are inlined from CloudContract when the class loads.
	 */
	public static final String SELECTION_STATE_NOT_DELETING_NOT_POSTING = "(status=" + CloudProvider.quoteSQLString("normal") +
			" AND state<>" + CloudContract.StateValues.STATE_DELETING.getValue() +
			" AND state<>" + CloudContract.StateValues.STATE_POSTING.getValue() +
			" AND state<>" + CloudContract.StateValues.STATE_DELETED.getValue() +
			" AND state<>" + CloudContract.StateValues.STATE_MOVING_TO_TRASH.getValue()  + ")";

	/**
	 * Same as above, but rows in the posting state are kept, so items still being posted stay
	 * visible.
	 */
	public static final String SELECTION_STATE_NOT_DELETING = "(status=" + CloudProvider.quoteSQLString("normal") +
			" AND state<>" + CloudContract.StateValues.STATE_DELETING.getValue() +
			" AND state<>" + CloudContract.StateValues.STATE_DELETED.getValue() +
			" AND state<>" + CloudContract.StateValues.STATE_MOVING_TO_TRASH.getValue() + ")";

	public static Uri TRASH_CONTENT_URI() {
		return Uri.withAppendedPath(AUTHORITY_URI(), "trash");
	}

	public static String SELECTION_BY_SOURCE_ID_AND_PARENT_ID() {
		return "source_id=? AND parent_id=?";
	}

	/**
	 * 0 sorts by name ascending, 1 by name descending, 2 by modified newest first, 3 by modified
	 * oldest first. Every order sorts by content_type first, so rows of one type stay together.
	 * For example, ORDER(2) gives "content_type,modified DESC". Values outside 0–3 throw
	 * IllegalArgumentException.
	 */
	public static String ORDER(int order) {
		if ((order < 0) || (order > 3)) {
			throw new IllegalArgumentException("Wrong sort order.");
		}

		if (order == 0) {
			return "content_type,name COLLATE UNICODE ASC";
		} else if (order == 1) {
			return "content_type,name COLLATE UNICODE DESC";
		} else if (order == 2) {
			return "content_type,modified DESC";
		} else if (order == 3) {
			return "content_type,modified ASC";
		} else {
			throw new IllegalArgumentException("Wrong sort order.");
		}
	}

	/**
	 * Sorts by discovery_position, with name breaking ties.
	 */
	public static final String DISCOVERY_ORDER_BY = "discovery_position, name COLLATE UNICODE ASC";

	/**
	 * Holds constants and static builders only, so it cannot be instantiated.
	 */
	private ContentsTable() {}
}
