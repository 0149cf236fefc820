/*
 * Records a listening-history entry for a track once it has played for a while. create schedules a
 * background task after a delay. That task checks that the player still has the same source and
 * has reached at least 10 s; if it has not reached 10 s, the task reschedules itself with a copy
 * of the cursor. Otherwise it resolves the parent folder, classifies the play with getHistoryType,
 * builds the record with HistoryFactory and saves it. For search plays it then copies the track or
 * folder into "parent_history". The static currentCategory set by setCurrentCategory is stored by
 * saveLastCategory only when a record is built.
 */
package com.zalnelia.history;

import android.net.Uri;

import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudHistory;
import com.zalnelia.components.AudioPlayer;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.Utils;
import com.zalnelia.executor.Executor;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.platform.HistoryProcessor;
import com.zalnelia.provider.CloudUriMatcher;
import com.zalnelia.provider.tables.HistoryTable;
import com.zalnelia.syncadapter.SyncService;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;

import static com.zalnelia.provider.tables.HistoryTable.HistoryType.*;

public class HistoryController {

    private static final String TAG = "HistoryController";

    /**
     * In milliseconds, this is the wait before the first check and between rechecks, and also the
     * minimum played position that creates history.
     */
    private static final long LISTENING_HISTORY_DELAY = 10L * 1000L;

    /**
     * Written by setCurrentCategory and read on the background thread in saveLastCategory; a null
     * or empty value means nothing is stored.
     */
    private static String currentCategory;

    public static void create(final ContentsCursor cursor) {
        // Read before scheduling, so the delayed check compares against the track this cursor
        // pointed to when create was called.
        final String sourceId = cursor.getSourceId();
        Log.d(TAG, "Start create history");
        Executor.runInBackgroundAsync(() -> {
            try {
                // If the player has moved to another source, nothing is recorded and no retry is
                // scheduled; the finally block still closes the cursor.
                if (StringUtils.equals(sourceId, AudioPlayer.getInstance().getSourceId())) {
                    long position = AudioPlayer.getInstance().getCurrentPosition();
                    // The position is rounded to whole seconds, then turned back into
                    // milliseconds: 9499 ms gives 9.499, which rounds to 9 and becomes 9000 (below
                    // 10000, so retry); 9500 ms rounds to 10 and becomes 10000, which passes.
                    long listen = Math.round(position / 1000f) * 1000L; //Time comparison only in milliseconds
                    boolean historyNotCreated = (listen < LISTENING_HISTORY_DELAY);

                    if (historyNotCreated) { // if item is listened less than 10 sec.
                        // The retry gets a copy because the finally block closes this cursor when
                        // the current task ends; each retry waits another 10 s.
                        create(cursor.copyCursor());
                    } else {
                        CloudFolder parentFolder;
                        if (cursor.getParentFolder() != null) {
                            parentFolder = cursor.getParentFolder();
                        } else {
                            // The cursor had no folder attached, so it is looked up by parent id,
                            // with the cursor's search flag choosing where to look.
                            parentFolder = FolderProcessor.getCloudFolder(cursor.getParentId(), cursor.isFromSearch(), false);
                        }
                        HistoryTable.HistoryType type = getHistoryType(cursor, parentFolder);
                        CloudHistory history = HistoryFactory.create(cursor, type);

                        if (history != null) {
                            // The category page is stored only when a record was built, so a NONE
                            // type or missing data leaves it unchanged.
                            saveLastCategory();
                            //Run track updating action after saving. Need to refresh recently tracks block data for all lists.
                            HistoryProcessor.updateHistory(history.getSourceId(), history, Utils::checkRecentlyPlayed);
                            // Copying into "parent_history" happens after the history update,
                            // using the same type and folder that built the record.
                            handlingTracks(cursor, type, parentFolder);
                            Log.v(TAG, "History " + type.name() + " for " + cursor.getName() + " (" + cursor.getSourceId() + ")");
                        }
                    }
                }
            } finally {
                Log.d(TAG, "Finish created history");
                // Runs on every path, including exceptions, because the scheduled task owns the
                // cursor passed to create.
                cursor.close();
            }
        }, LISTENING_HISTORY_DELAY);
    }

    /**
     * This method is used to add newly heard tracks to parent folder which named "parent_history"
     *
     * @param cursor cursor with data about track
     * @param type   type of history
     * @param folder getting a folder with which this track is currently associated
     */
    private static void handlingTracks(ContentsCursor cursor, HistoryTable.HistoryType type, CloudFolder folder) {
        switch (type) {
            case SEARCH_ARTISTS_ALBUM:
            case SEARCH_ALBUM:
            case SEARCH_PLAYLIST:
            case SEARCH_ALBUM_TRACKS:
            case SEARCH_PLAYLIST_TRACKS:
            case SEARCH_ARTIST:
                // The folder is null when neither the cursor nor the lookup found one; in that
                // case the folder-based search types copy nothing.
                if (folder != null) {
                    copyTracks(folder);
                }
                break;
            case SEARCH_TRACKS:
                copyTrack(cursor);
                break;
            default:
                break;
        }
    }

    /**
     * This method is used to add track to "parent_history" folder
     *
     * @param cursor cursor with data about track
     */
    private static void copyTrack(ContentsCursor cursor) {
        // An existing copy in "parent_history" is reused, so playing the same search track again
        // creates no duplicate.
        CloudFile cloudFile = FileProcessor.getCloudFile("parent_history", cursor.getSourceId());
        if (cloudFile == null) {
            cloudFile = FileProcessor.cloudFileFromCursor(cursor);
            // The new copy is re-parented under "parent_history" and keeps the cursor's page.
            cloudFile.setParentId("parent_history");
            cloudFile.setDownloadPage(cursor.getPage());
            FileProcessor.updateFile(cloudFile, cloudFile.isFromSearch(), true, false, false, false);
        }
    }

    /**
     * This method is used to add tracks to "parent_history" folder
     *
     * @param folder folder from cursor
     */
    private static void copyTracks(CloudFolder folder) {
        boolean isSearch = folder.isFromSearch();
        // Re-reads the stored folder to see whether it is already in history; if not, SyncService
        // is asked to copy the whole playlist there, otherwise the stored folder is updated.
        CloudFolder cloudFolder = FolderProcessor.getCloudFolder(folder.getSourceId(), isSearch, false);
        boolean folderCopied = cloudFolder != null && FolderProcessor.isInHistory(cloudFolder);
        if (!folderCopied) {
            SyncService.requestCopyPlaylist(folder.getSourceId(), "parent_history", true, isSearch, false);
        } else {
            FolderProcessor.updateFolder(cloudFolder, false, true, false);
        }
    }

    /**
     * The checks run in a fixed order and the first match wins: search URI matches, then a search
     * artist folder or any search cursor, then the library URI segment, then the parent's parent
     * type, and finally the parent's own type; NONE makes HistoryFactory reject the play.
     */
    private static HistoryTable.HistoryType getHistoryType(ContentsCursor cursor, CloudFolder parentFolder) {
        Uri uri = cursor.getContentsUri();
        String lastSegment;
        //Check if the track is from the search
        if (uri != null && parentFolder != null) {
            int match = CloudUriMatcher.getInstance().match(uri);
            lastSegment = uri.getLastPathSegment();
            switch (match) {
                //PLAY_LIST_ID falls through to the folder type checks of SEARCH_TRACKS_CATEGORY
                case CloudUriMatcher.PLAY_LIST_ID:
                    if (CloudFolder.isDeezerArtistsSourceId(parentFolder.getParentId())) {
                        return SEARCH_ARTISTS_ALBUM;
                    } else if (CloudFolder.isDeezerAlbumsSourceId(lastSegment)) {
                        return SEARCH_ALBUM;
                    } else if (CloudFolder.isDeezerPlaylistsSourceId(parentFolder.getSourceId())) {
                        return SEARCH_PLAYLIST;
                    }
                // When PLAY_LIST_ID falls through, its artists and playlists checks have already
                // failed, so only the albums-root check below can still return.
                case CloudUriMatcher.SEARCH_TRACKS_CATEGORY:
                    //Checking for the folder type from which the track was started
                    if (CloudFolder.isDeezerArtistsSourceId(parentFolder.getParentId())) {
                        return SEARCH_ALBUM_TRACKS;
                    } else if (CloudFolder.isDeezerAlbumsRoot(parentFolder.getParentId())) {
                        return SEARCH_ALBUM_TRACKS;
                    } else if (CloudFolder.isDeezerPlaylistsSourceId(parentFolder.getSourceId())) {
                        return SEARCH_PLAYLIST_TRACKS;
                    }
                    // A match that meets no folder rule drops to the general checks that follow.
                    break;
            }
        }

        // Only an artist folder that came from search; other search cursors fall to SEARCH_TRACKS,
        // so the library and folder checks below only see non-search cursors.
        if (parentFolder != null && parentFolder.isFromSearch() && CloudFolder.getFolderType(parentFolder.getSourceId()) == CloudFolder.FOLDER_TYPE_DEEZER_ARTISTS) {
            return SEARCH_ARTIST;
        } else if (cursor.isFromSearch()) {
            return SEARCH_TRACKS;
        }

        //Check if the track is from the library and get a track from the leaf
        if (uri != null && CloudUriMatcher.getInstance().match(uri) == CloudUriMatcher.LIBRARY) {
            lastSegment = uri.getLastPathSegment();
            // Segments not listed here fall through to the folder checks.
            switch (lastSegment) {
                case "my_device":
                    return HistoryTable.HistoryType.LIBRARY_DEVICE;
                case "albums":
                    return LIBRARY_ALBUM;
                case "tracks":
                    return LIBRARY_TRACKS;
                case "artists":
                    return LIBRARY_ARTIST;
            }
        }

        //Check folder type by parent id and source id for final tracks (not from search)
        if (parentFolder != null) {
            // The parent's parent is checked first, so a playlist under top playlists gives
            // DISCOVERY_TOP_PLAYLISTS even if its own type is a virtual playlist.
            int parentType = CloudFolder.getFolderType(parentFolder.getParentId());
            if (parentType == CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_PLAYLISTS) {
                return DISCOVERY_TOP_PLAYLISTS;
            } else if (parentType == CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_RADIO) {
                return DISCOVERY_TOP_RADIO;
            } else if (parentType == CloudFolder.FOLDER_TYPE_VIRTUAL_PLAYLIST) {
                return PLAYLIST;
            } else if (parentType == CloudFolder.FOLDER_TYPE_CLOUD_CATEGORY) {
                // For a cloud category, the grandparent's parent id picks genres or moods; any
                // other value, or a failed lookup, gives PLAYLIST.
                CloudFolder parent = FolderProcessor.getCloudFolder(parentFolder.getParentId(), false);
                if (parent != null) {
                    switch (parent.getParentId()) {
                        case "genres":
                            return DISCOVERY_GENRES;
                        case "moods":
                            return DISCOVERY_MOODS;
                    }
                }
                return PLAYLIST;
            }

            int type = CloudFolder.getFolderType(parentFolder.getSourceId());
            if (type == CloudFolder.FOLDER_TYPE_VIRTUAL_PLAYLIST) {
                return PLAYLIST;
            } else if (type == CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_HITS) {
                return TOP_HITS;
            } else if (type == CloudFolder.FOLDER_TYPE_DEEZER_ARTISTS) {
                return HistoryTable.HistoryType.ARTIST;
            } else {
                // Falls back to the grandparent folder: "top_artists" is matched against its
                // parent id, but "top_albums" against its own source id.
                CloudFolder folder = FolderProcessor.getCloudFolder(parentFolder.getParentId());
                if (folder != null) {
                    if ("top_artists".equals(folder.getParentId())) {
                        return TOP_ARTIST_ALBUM;
                    } else if ("top_albums".equals(folder.getSourceId())) {
                        return TOP_ALBUM;
                    }
                }
            }
        }

        // Reached when no rule matched or both the URI and the parent folder were null.
        return NONE;
    }

    public static void setCurrentCategory(String currentCategory) {
        HistoryController.currentCategory = currentCategory;
    }

    /**
     * Called from create after a record is built, so the stored discovery page follows the
     * category the play came from.
     */
    public static void saveLastCategory() {
        //save the last category page
        if (!StringUtils.isEmpty(currentCategory)) {
            Utils.setLastDiscoveryPage(currentCategory);
        }
    }
}
