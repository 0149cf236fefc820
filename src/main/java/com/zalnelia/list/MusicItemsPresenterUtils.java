/*
 * Maps a contents cursor row to the presenter template that decides how it is drawn, and formats
 * count labels. getTemplate first tries the contents URI, where the matcher result picks among
 * global search, category search, history and library rules. If none of these returns, it checks
 * source-id kinds, and last it uses the row's file, local and owner flags. The count helpers build
 * labels from app string and plural resources.
 */
package com.zalnelia.list;

import android.content.res.Resources;
import android.net.Uri;

import com.zalnelia.R;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObject;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.HistoryContentsCursor;
import com.zalnelia.provider.CloudUriMatcher;
import com.zalnelia.syncadapter.ZalneLiaCategorySearch;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;
import com.zalnelia.views.items.IItemsPresenter;

public class MusicItemsPresenterUtils {

	public static IItemsPresenter.Template getTemplate(ContentsCursor cursor) {
		{ 
			// With no URI, the source-id checks below decide alone.
			Uri uri = cursor.getContentsUri();
			if (uri != null) {
				int match = CloudUriMatcher.getInstance().match(uri);
				switch (match) {
				case CloudUriMatcher.GLOBAL_SEARCH_CONTENTS: {
					// Only source ids recognised as local search artists, albums or playlists are
					// mapped here; any other id breaks out to the fallbacks.
					String contentsId = cursor.getSourceId();
					if (CloudFolder.isLocalSearchArtist(contentsId)) {
						return IItemsPresenter.Template.DEEZER_ARTIST;
					}
					if (CloudFolder.isLocalSearchAlbum(contentsId)) {
						return IItemsPresenter.Template.DEEZER_ALBUM;
					}
					if (CloudFolder.isLocalSearchPlaylist(contentsId)) {
						return IItemsPresenter.Template.DEEZER_PLAYLIST;
					}
				}
					break;
				case CloudUriMatcher.SEARCH_TRACKS_CATEGORY: {
					// The last path segment names the category; album tracks and playlist tracks
					// both draw as Deezer tracks.
					ZalneLiaCategorySearch categorySearch = ZalneLiaCategorySearch.fromStr(uri
							.getLastPathSegment());
					switch (categorySearch) {
					case DEEZER_ALBUM_TRACKS:
					case DEEZER_PLAYLIST_TRACKS:
						return IItemsPresenter.Template.DEEZER_TRACK;
					case DEEZER_PLAYLISTS:
						return IItemsPresenter.Template.DEEZER_PLAYLIST;
					case DEEZER_ARTISTS:
						return IItemsPresenter.Template.DEEZER_ARTIST;
					case DEEZER_ALBUMS:
					case DEEZER_ARTIST_ALBUMS:
						return IItemsPresenter.Template.DEEZER_ALBUM;
					default:
						break;
					}
				}
					break;
				case CloudUriMatcher.HISTORY_VIEW: {
					// The cursor is wrapped to read its history type, and types not listed fall
					// through to the fallbacks.
					HistoryContentsCursor historyCursor = new HistoryContentsCursor(cursor);
					switch (historyCursor.getHistoryType()) {
					case SEARCH_ARTIST:
						return IItemsPresenter.Template.DEEZER_ARTIST;
					case LIBRARY_ALBUM:
						return IItemsPresenter.Template.CATEGORY_ALBUMS;
					case LIBRARY_ARTIST:
						return IItemsPresenter.Template.CATEGORY_ARTISTS;
					case LIBRARY_DEVICE:
						return IItemsPresenter.Template.CATEGORY_MY_DEVICE;
					case TOP_HITS:
						return IItemsPresenter.Template.FEED_ENTRY;
					default:
						break;
					}
				}
					break;
				case CloudUriMatcher.LIBRARY: {
					String path = uri.getLastPathSegment();
					// A non-empty category_value parameter or a last segment of "tracks" marks a
					// search folder, which skips the path switch; for example, library/artists
					// maps to CATEGORY_ARTISTS, but library/artists?category_value=x falls back.
					boolean isSearchLibraryFolderUri = !StringUtils.isEmpty(uri.getQueryParameter("category_value")) || StringUtils.equals(path, "tracks");
					if (!isSearchLibraryFolderUri) {
						switch (path) {
						case "my_device":
							return IItemsPresenter.Template.CATEGORY_MY_DEVICE;
						case "artists":
							return IItemsPresenter.Template.CATEGORY_ARTISTS;
						case "albums":
							return IItemsPresenter.Template.CATEGORY_ALBUMS;
						default: {
						}
						} // switch
					}
				}
					break;
				default:
					// NOP
					break;
				}
			}
		}

		// Fallback order matters: a feed entry id wins over the Deezer artist, album and playlist
		// checks.
		String sourceId = cursor.getSourceId();

		if (CloudObject.isFeedEntrySourceId(sourceId)) {
			return IItemsPresenter.Template.FEED_ENTRY;
		}

		if (CloudObject.isDeezerArtistsSourceId(sourceId)) {
			return IItemsPresenter.Template.DEEZER_ARTIST;
		}

		if (CloudObject.isDeezerAlbumsSourceId(sourceId)) {
			return IItemsPresenter.Template.DEEZER_ALBUM;
		}

		if (CloudObject.isDeezerPlaylistsSourceId(sourceId)) {
			return IItemsPresenter.Template.DEEZER_PLAYLIST;
		}

		boolean file = cursor.isFile();
		boolean localFile = cursor.isLocalFile();
		String ownderId = cursor.getOwnerId();
		// For example, a remote file owned by the current user is TRACK and one owned by another
		// user is TRACK_IN_SEARCH; a remote folder owned by another user is PLAYLIST_IN_SEARCH,
		// which the grid presenter treats as a discovery category.
		if (file) {
			if (localFile) {
				return IItemsPresenter.Template.LOCAL_TRACK;
			} else {
				return StringUtils.equals(ownderId, UserUtils.getUserId()) ? IItemsPresenter.Template.TRACK
						: IItemsPresenter.Template.TRACK_IN_SEARCH;
			}
		} else {
			if (localFile) {
				return IItemsPresenter.Template.LOCAL_FOLDER;
			} else {
				return StringUtils.equals(ownderId, UserUtils.getUserId()) ? IItemsPresenter.Template.PLAYLIST
						: IItemsPresenter.Template.PLAYLIST_IN_SEARCH;
			}
		}
	}

	@Deprecated
	public static String getChildCountStr(int numChildren, int numFiles) {
		Resources res = PackageUtils.getAppContext().getResources();
		String folders = PackageUtils.getAppContext().getResources()
				.getQuantityString(R.plurals.playlist_num_children, numChildren, numChildren);
		String files = numFiles <= 0 ? PackageUtils.getAppContext().getString(
				R.string.playlist_0_files) : res.getQuantityString(R.plurals.playlist_num_files,
				numFiles, numFiles);
		String sep = " / ";
		return new StringBuilder().append(folders).append(sep).append(files).toString();
	}

	@Deprecated
	public static String getChildCountStr(int numChildren) {
		return PackageUtils.getAppContext().getResources()
				.getQuantityString(R.plurals.playlist_num_children, numChildren, numChildren);
	}

	/**
	 * The count is filled into the format pattern from the tracks string resource.
	 */
	public static String getTracksCountStr(int numFiles) {
		String pattern = PackageUtils.getString(R.string.tracks);
		return String.format(pattern, numFiles);
	}

	/**
	 * Not plural-aware: the number, a space and the same playlists word, so 1 gives "1 " followed
	 * by that word.
	 */
	public static String getPlaylistsCountStr(int numFolders) {
		String spacer = " ";
		String patternSuffix = PackageUtils.getString(R.string.playlists);
		return new StringBuilder().append(numFolders).append(spacer).append(patternSuffix)
				.toString();
	}

}
