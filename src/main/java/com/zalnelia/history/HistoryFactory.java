/*
 * Builds the CloudHistory record for a play that HistoryController has already classified. It
 * stamps the current time and the type, then fills the source id and, depending on the type, a
 * local path, album name, artist name or parent id. It returns null when the data that type needs
 * is missing, and HistoryController then saves nothing.
 */
package com.zalnelia.history;

import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudHistory;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.provider.tables.HistoryTable;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;

class HistoryFactory {

    private static final String TAG = "HistoryFactory";

    public static CloudHistory create(ContentsCursor cursor, HistoryTable.HistoryType type) {
        CloudFolder parentFolder;

        // Repeats the caller's folder resolution, because only the cursor and the type are passed
        // in.
        if (cursor.getParentFolder() != null) {
            parentFolder = cursor.getParentFolder();
        } else {
            parentFolder = FolderProcessor.getCloudFolder(cursor.getParentId(), cursor.isFromSearch(), false);
        }

        CloudHistory history = new CloudHistory();
        history.setHistoryTime(System.currentTimeMillis());
        history.setHistoryType(type);
        switch (type) {
            // Logs the failed classification and returns null, so HistoryController.create skips
            // saving.
            case NONE:
                Log.e(TAG, "Invalid history type for " + cursor.getName() + " (" + cursor.getSourceId() + ")");
                return null;
            case LIBRARY_DEVICE:
                if (cursor.getContentsUri() == null) {
                    Log.e(TAG, "Empty URI for " + cursor.getName() + " (" + cursor.getSourceId() + ")");
                    return null;
                }
                // Device plays share the fixed "my_device" source id and are told apart by the
                // URI's category_value parameter; an empty or missing parameter rejects the
                // record.
                history.setSourceId("my_device");
                history.setLocalPath(cursor.getContentsUri().getQueryParameter("category_value"));

                if (StringUtils.isEmpty(history.getLocalPath())) {
                    Log.e(TAG, "Empty value in 'category_value' for " + cursor.getName() + " (" + cursor.getSourceId() + ")");
                    return null;
                }
                break;
            case LIBRARY_ALBUM:
                // Library albums and artists are keyed by a fixed source id plus the ID3 tag; a
                // missing tag means no record.
                if (StringUtils.isEmpty(cursor.getId3Album())) {
                    return null;
                }
                history.setSourceId("albums");
                history.setAlbumName(cursor.getId3Album());
                break;
            case LIBRARY_ARTIST:
                if (StringUtils.isEmpty(cursor.getId3Artist())) {
                    return null;
                }
                history.setSourceId("artists");
                history.setArtistName(cursor.getId3Artist());
                break;
            case LIBRARY_TRACKS:
            case SEARCH_TRACKS:
                history.setSourceId(cursor.getSourceId());
                // Search tracks point at "parent_history", matching where copyTrack in
                // HistoryController puts the track's copy.
                history.setParentId(cursor.isFromSearch() ? "parent_history" : cursor.getParentId());
                break;
            case TOP_HITS:
                // Top hits need no folder, so this is the only case that cannot fail for lack of a
                // parent folder.
                history.setSourceId("top_hits");
                break;

            /**
             * Case for deezer folders from search
             */
            case SEARCH_ARTISTS_ALBUM:
            case SEARCH_ALBUM:
            case SEARCH_PLAYLIST:
            case SEARCH_ALBUM_TRACKS:
            case SEARCH_PLAYLIST_TRACKS:
            case SEARCH_ARTIST:
            case DISCOVERY_TOP_RADIO:
                // Search folder types store the parent folder's name in the album-name field, even
                // for artists and playlists.
                if (parentFolder == null) {
                    return null;
                }
                history.setSourceId(parentFolder.getSourceId());
                history.setAlbumName(parentFolder.getName());
                break;

            /**
             * Case for top albums and artists
             */
            case TOP_ALBUM:
            case TOP_ARTIST_ALBUM:
            case ARTIST:
                if (parentFolder == null) {
                    return null;
                }
                history.setSourceId(parentFolder.getSourceId());
                history.setAlbumName(parentFolder.getName());
                break;
            // Other types, such as PLAYLIST and the discovery types other than top radio, store
            // the folder's parent id instead of its name.
            default:
                if (parentFolder == null) {
                    return null;
                }
                history.setSourceId(parentFolder.getSourceId());
                history.setParentId(parentFolder.getParentId());
                break;
        }
        return history;
    }

}
