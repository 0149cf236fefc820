/*
 * Builds URIs for the history table and its history_view, and defines HistoryType, which is stored
 * as its ordinal in text form. HISTORY_URI forms address table rows by id or by source id plus
 * local path. HISTORY_CONTENT_URI forms address the view, and the parent-id form adds a mime
 * filter. HistoryType.toString and fromString round-trip through ordinal strings, so reordering or
 * inserting constants changes how stored values are read.
 */
package com.zalnelia.provider.tables;

import android.net.Uri;
import android.provider.BaseColumns;

import com.zalnelia.provider.colums.HistoryColumns;
import com.zalnelia.utils.StringUtils;

public class HistoryTable extends BaseTable implements BaseColumns, HistoryColumns {
	public static final String TABLE_NAME = "history";
	public static final String VIEW_NAME = "history_contents";
	public static final String VIEW_SOURCES_NAME = "history_playlists_sources";
	public static final String HISTORY_COUNT = "history_count";
	public static final String HISTORY_ALIAS_PARENT_ID = "parent_history";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.zalnelia.history";
	/**
	 * Segment indices: in history/<sourceId>/path/<localPath>, 1 is the source id and 3 is the
	 * local path. In history_view/recent/parent_id/<parentId>, 3 is the parent id.
	 */
	public static final int SOURCE_ID_PATH_HISTORY= 1;
	public static final int LOCAL_PATH_HISTORY= 3;
	public static final int PARENT_ID_PATH_HISTORY= 3;

	public static Uri HISTORY_URI() {
		return Uri.withAppendedPath(AUTHORITY_URI(), TABLE_NAME);
	}

	public static Uri HISTORY_URI(String id) {
		return HISTORY_URI().buildUpon().appendPath(id).build();
	}

	/**
	 * appendPath encodes the local path as a single segment, so slashes in it do not add segments
	 * and index 3 stays correct.
	 */
	public static Uri HISTORY_URI(String sourceId, String localPath) {
		return HISTORY_URI().buildUpon().appendPath(sourceId).appendPath("path").appendPath(localPath).build();
	}

	public static Uri HISTORY_CONTENT_URI() {
		return Uri.withAppendedPath(AUTHORITY_URI(), "history_view");
	}

	public static Uri HISTORY_CONTENT_URI(String id) {
		return HISTORY_CONTENT_URI().buildUpon().appendPath(id).build();
	}

	/**
	 * The mime parameter is always present and is "" when no mime type is given.
	 */
	public static Uri HISTORY_CONTENT_URI_PARENT_ID(String parentId, String mimeType) {
		return HISTORY_CONTENT_URI().buildUpon().appendPath("recent").appendPath("parent_id").appendPath(parentId)
				.appendQueryParameter(ContentsTable.FILES_MIME_TYPE_PARAMETER, StringUtils.isEmpty(mimeType) ? "" : mimeType).build();
	}

	public static enum HistoryType {
		NONE,
		SEARCH_TRACKS,
		DISCOVERY_TOP_PLAYLISTS,
		DISCOVERY_GENRES,
		DISCOVERY_MOODS,
		PLAYLIST,
		LIBRARY_DEVICE,
		LIBRARY_TRACKS,
		LIBRARY_ALBUM,
		LIBRARY_ARTIST,
		TOP_HITS,
		SEARCH_ARTISTS_ALBUM,
		SEARCH_ALBUM,
		SEARCH_ALBUM_TRACKS,
		SEARCH_PLAYLIST,
		SEARCH_PLAYLIST_TRACKS,
		TOP_ARTIST_ALBUM,
		TOP_ALBUM,
		ARTIST,
		SEARCH_ARTIST,
		DISCOVERY_TOP_RADIO;

		/**
		 * Uses the ordinal as text; for example, PLAYLIST gives "5".
		 */
		@Override
		public String toString() {
			return String.valueOf(this.ordinal());
		}

		/**
		 * Matches by ordinal text. An empty string, "abc" or an out-of-range number such as "99"
		 * gives NONE.
		 */
		public static HistoryType fromString(String str) {
			if (!StringUtils.isEmpty(str)) {
				for (HistoryType type : HistoryType.values()) {
					if (String.valueOf(type.ordinal()).equals(str)) {
						return type;
					}
				}
			}
			return NONE;
		}
	}
}
