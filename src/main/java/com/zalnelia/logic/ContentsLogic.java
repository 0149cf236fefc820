/*
 * Turns menu, action-bar and activity-result events from the music screens into operations on
 * cloud files, playlists and library categories, and starts playback. The dispatch methods read
 * the selected row from a ContentsCursor, log an analytics event, and hand off to trash, copy or
 * move, add-to-playlist, rename, share, upload or play helpers, most of which push their database
 * and sync work onto Executor background tasks. Playback runs from playFolder through
 * playFolderInternal to one of two paths: playCategory and loadPlayListAndPlay for library URIs,
 * or playPlaylist for playlists, which syncs the folder and polls when nothing is cached yet.
 * Folder-picker results come back through dispatchOnActivityResult, and the favourite methods keep
 * the liked-tracks playlist in step with likes. init registers the player-state receiver, which is
 * how playback starts get recorded in history.
 */
package com.zalnelia.logic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.upload.UploadInfo;
import com.zalnelia.SelectedItems;
import com.zalnelia.activities.ArtistActivity;
import com.zalnelia.activities.IRootActivity;
import com.zalnelia.activities.SearchActivity;
import com.zalnelia.activities.SearchActivity_;
import com.zalnelia.activities.SearchMoreActivity_;
import com.zalnelia.app.SelectFolderActivity;
import com.zalnelia.bus.BottomPlayerFavEvent;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.bus.ItemsTrashedEvent;
import com.zalnelia.bus.events.ShareFolderReadyEvent;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.FileCache;
import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObject;
import com.zalnelia.components.AudioPlayer;
import com.zalnelia.components.IMediaPlayer;
import com.zalnelia.controllers.LibraryController;
import com.zalnelia.controllers.liked.LikeFileController;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.MediaPlayerService;
import com.zalnelia.core.MemoryCursor;
import com.zalnelia.core.Utils;
import com.zalnelia.dialogs.ConfirmationDialog;
import com.zalnelia.dialogs.ItemNameChangeDialog;
import com.zalnelia.dialogs.KeepLocalFileDialog;
import com.zalnelia.download.Helpers;
import com.zalnelia.executor.Executor;
import com.zalnelia.forshared.utils.FileInfoUtils;
import com.zalnelia.history.HistoryController;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.platform.BatchOperation;
import com.zalnelia.platform.FileOperations;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.platform.FolderOperations;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.platform.TrashProcessor;
import com.zalnelia.prefs.DialogsPrefs_;
import com.zalnelia.provider.CloudUriMatcher;
import com.zalnelia.provider.tables.ContentsTable;
import com.zalnelia.provider.tables.LibraryUtils;
import com.zalnelia.provider.tables.PlayListsTable;
import com.zalnelia.provider.tables.SearchTable;
import com.zalnelia.provider.tables.TracksTable;
import com.zalnelia.runnable.RunnableOnActivity;
import com.zalnelia.syncadapter.ZalneLiaCategorySearch;
import com.zalnelia.syncadapter.SyncOperations;
import com.zalnelia.syncadapter.SyncService;
import com.zalnelia.tips.TipsManager;
import com.zalnelia.upload.IUploadDialog;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.CheckConnectionUtils;
import com.zalnelia.utils.CommonUtils;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;
import com.zalnelia.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

/**
 * One app-wide instance, reached through getInstance. Besides constants, it holds only the dialog
 * preferences and the player-state receiver, so every method takes the activity, cursor or
 * selection it works on as arguments.
 */
public class ContentsLogic {

    private static final String TAG = "ContentsLogic";

    /**
     * Intent extra keys shared with the folder picker and the file selector. EXTRA_URI and
     * EXTRA_DIALOG_TYPE are written by openSelectFolderDialog and read back in
     * dispatchOnActivityResultCopyMove. EXTRA_FOLDER_ID and EXTRA_SOURCE_IDS are read from
     * REQUEST_CODE_SELECT_FILES results. Writer and reader must use the same strings.
     */
    public static final String EXTRA_URI = "uri";
    public static final String EXTRA_CATEGORY = "category";
    public static final String EXTRA_SOURCE_IDS = "source_id";
    public static final String EXTRA_FOLDER_ID = "folder_id";
    public static final String EXTRA_FOLDER_PATH = "folder_path";
    public static final String EXTRA_REQUEST_CODE = "request_code";
    public static final String EXTRA_DIALOG_TYPE = "dialog_type";

    /**
     * Only REQUEST_CODE_SELECT_FOLDER_COPY_MOVE and REQUEST_CODE_SELECT_FILES are matched in
     * dispatchOnActivityResult. That method reduces incoming codes with bits above the low 16 to
     * their low 16 bits, so these values must stay below 0x10000.
     */
    public static final int REQUEST_CODE_SELECT_DOWNLOAD_FOLDER = 100;
    public static final int REQUEST_CODE_SELECT_FOLDER = 101;
    public static final int REQUEST_CODE_SELECT_FOLDER_COPY_MOVE = 102;

    public static final int REQUEST_CODE_SELECT_FILES = 200;
    /**
     * Derived from REQUEST_CODE_SELECT_FILES, so its value is 201, and it moves whenever the base
     * code changes.
     */
    public static final int REQUEST_CODE_SELECT_FILES_FOR_AVATAR = REQUEST_CODE_SELECT_FILES + 1;

    public static final String RESULT_ACTION = "action";
    /**
     * Values of the picker's action result. dispatchOnActivityResultCopyMove compares the action
     * against RESULT_ACTION_JUST_ONCE and passes the outcome as the second argument of
     * Utils.setDownloadsDir.
     */
    public static final String RESULT_ACTION_ALWAYS = "action.always";
    public static final String RESULT_ACTION_JUST_ONCE = "action.just_once";
    public static final String RESULT_FOLDER_PATH = "result_folder_path";
    public static final String RESULT_ALLOW_SEARCH = "result_allow_search";

    /**
     * Synchronized, so concurrent first calls from different threads reach
     * ContentsLogic_.getInstance_ one at a time. It always passes the application context, never
     * an activity.
     */
    public static synchronized ContentsLogic getInstance() {
        return ContentsLogic_.getInstance_(PackageUtils.getAppContext());
    }

    /**
     * The remembered keep-or-delete answer. When isUseAlways is true and currentAction is not -1,
     * deleteUsersPlaylist and deleteItem skip KeepLocalFileDialog and trash the item at once.
     */
    DialogsPrefs_ dialogsPrefs;

    /**
     * Receives player state broadcasts and converts the int extra "state" (default -1) with
     * IMediaPlayer.State.valueOf before updatePlayingState sees it. It gets nothing until init
     * registers it.
     */
    private final MediaPlayerService.MediaPlayerReceiver mediaPlayerReceiver = new MediaPlayerService.MediaPlayerReceiver((context, intent) -> updatePlayingState(
            IMediaPlayer.State.valueOf(intent.getIntExtra("state", -1))));

    /**
     * Needs to run before playback starts, or STATE_STARTED broadcasts are missed and no history
     * entries are created.
     */
    void init() {
        this.mediaPlayerReceiver.register();
    }

    /**
     * Deletes a playlist from the user's playlists folder. The liked-tracks playlist is never
     * trashed here; it only gets the clear confirmation. Any other playlist becomes a one-entry
     * folder selection whose parent is the user playlists folder id.
     */
    public void deleteUsersPlaylist(final FragmentActivity activity, final String sourceId, final String path, final boolean hasLocalParent) {
        if (UserUtils.isLikedTracksPlaylist(sourceId)) {
            initRemoveFavouritePlaylist(activity);
        } else {
            GoogleAnalyticsUtils.getInstance().eventAction("Playlist", "Delete");

            final SelectedItems selectedItems = new SelectedItems();
            selectedItems.addSelection(UserUtils.getUserPlaylistsFolderId(), sourceId, false);

            // The keep-or-delete dialog appears only when the playlist has a local parent and no
            // answer is remembered. Example: isUseAlways true with currentAction 1 skips the
            // dialog, while isUseAlways true with currentAction -1 still shows it. The dialog
            // receives the selection and the local path, and this method returns without trashing.
            if (hasLocalParent && !(dialogsPrefs.isUseAlways().get() && dialogsPrefs.currentAction().get() != -1)) {
                KeepLocalFileDialog.showDialog(activity.getSupportFragmentManager(), KeepLocalFileDialog.TAG_KEEP_OR_DELETE_LOCAL_FILE,
                        PackageUtils.getString(R.string.dialog_keep_or_delete_title),
                        PackageUtils.getString(R.string.dialog_keep_or_delete_message),
                        PackageUtils.getString(R.string.dialog_button_keep),
                        PackageUtils.getString(R.string.dialog_button_remove),
                        PackageUtils.getString(R.string.dialog_keep_or_delete_checkbox),
                        false, selectedItems, new String[]{path});
                return;
            }

            // Reached with no local parent or with a remembered answer; trashing starts right away
            // in the background.
            trashSelectedItems(selectedItems);
        }
    }

    /**
     * Deletes one list row. A row with a local copy may first get the keep-or-delete dialog, under
     * the same remembered-answer rule as deleteUsersPlaylist.
     */
    private void deleteItem(final FragmentActivity activity, final ContentsCursor content) {
        final String parentId = content.getParentId();
        // A missing parent id gives FOLDER_TYPE_UNKNOWN. Items whose parent folder type is
        // FOLDER_TYPE_MY_DEVICE or FOLDER_TYPE_LOCAL_FOLDER are never deleted from here.
        final int parentFolderType = !StringUtils.isEmpty(parentId) ? CloudFolder.getFolderType(parentId) : CloudFolder.FOLDER_TYPE_UNKNOWN;
        if (parentFolderType == CloudFolder.FOLDER_TYPE_MY_DEVICE
                || parentFolderType == CloudFolder.FOLDER_TYPE_LOCAL_FOLDER) {
            return;
        }

        // Unlike deleteUsersPlaylist, the local path comes from the row itself, and the selection
        // comes from getSelectedItem, which keeps the row's own file flag.
        if (content.isExistOnLocal() && !(dialogsPrefs.isUseAlways().get() && dialogsPrefs.currentAction().get() != -1)) {
            KeepLocalFileDialog.showDialog(activity.getSupportFragmentManager(), KeepLocalFileDialog.TAG_KEEP_OR_DELETE_LOCAL_FILE,
                    PackageUtils.getString(R.string.dialog_keep_or_delete_title),
                    PackageUtils.getString(R.string.dialog_keep_or_delete_message),
                    PackageUtils.getString(R.string.dialog_button_keep),
                    PackageUtils.getString(R.string.dialog_button_remove),
                    PackageUtils.getString(R.string.dialog_keep_or_delete_checkbox),
                    false, getSelectedItem(content), new String[]{content.getLocalPath()});
            return;
        }

        trashSelectedItems(getSelectedItem(content));
    }

    /**
     * Returns at once while ContentWrapperLogic.deleteSelection runs on a background thread.
     * Callers get no result and must not expect the rows to be gone when this returns.
     */
    public void trashSelectedItems(final SelectedItems selectedItems) {
        Executor.runInBackground(() -> ContentWrapperLogic.deleteSelection(selectedItems));
    }

    /**
     * Builds a one-item selection for the current row. Rows shown under a library category URI are
     * always added as folders, even when the row is a file, so later steps treat them as whole
     * categories. Compare getSelectedItem, which uses the row's file flag as is.
     */
    private SelectedItems getSelectedItems(final ContentsCursor content) {
        final Uri parentUri = content.getContentsUri();
        final boolean isLibraryCategory = parentUri != null && LibraryUtils.isLibraryCategoryUri(parentUri);
        final boolean isFileItem = !isLibraryCategory && content.isFile();
        final SelectedItems selectedItems = new SelectedItems();
        selectedItems.addSelection(content.getParentId(), content.getSourceId(), isFileItem);
        return selectedItems;
    }

    /**
     * Handles a context-menu item for the row at position. Returns false when content is null, the
     * row can't be reached, or the item id is not listed, so the caller can fall back to its own
     * handling. menu_share returns whatever openShareFolder returns; every other listed id returns
     * true.
     */
    public boolean dispatchOnMenuItemClick(final FragmentActivity activity, final int itemId, final int position, final ContentsCursor content) {
        if (content == null) {
            return false;
        }

        // The cursor is moved to the row first because every branch reads that row through
        // content's getters.
        if (content.moveToPosition(position)) {
            // Delete cases are tried in this order: a library category stored on the cursor under
            // EXTRA_CATEGORY goes to insertToTrash; the liked-tracks playlist itself only gets the
            // clear confirmation; a file inside that playlist is unliked and removed; anything
            // else goes to deleteItem.
            if (itemId == R.id.menu_delete) {
                final LibraryController.LibraryCategory libraryCategory = (LibraryController.LibraryCategory) content.getAdditionalObj(EXTRA_CATEGORY);
                if (libraryCategory != null) {
                    // Returns straight away, so category entries never reach the playlist delete
                    // branches below.
                    insertToTrash(content, libraryCategory);
                    return true;
                }

                if (UserUtils.isLikedTracksPlaylist(content.getSourceId())) {
                    initRemoveFavouritePlaylist(activity);
                } else {
                    if (content.isFile() && UserUtils.isLikedTracksPlaylist(content.getParentId())) {
                        removeFileFromFavouritePlaylist(content.getSourceId());
                    } else {
                        GoogleAnalyticsUtils.getInstance().eventAction("Playlist", "Delete");

                        deleteItem(activity, content);
                    }
                }
            } else if (itemId == R.id.menu_add_to_account || itemId == R.id.menu_save_to_playlists) {
                initAddToPlayList(activity, content, false);
            } else if (itemId == R.id.menu_copy_move || itemId == R.id.menu_add_to_playlist) {
                initAddToPlayList(activity, content, true);
            } else if (itemId == R.id.menu_add_to_library) {
                addToLibrary(content.getContentsUri(), getSelectedItems(content), content.isFromSearch());
            } else if (itemId == R.id.menu_rename) {
                GoogleAnalyticsUtils.getInstance().eventAction("Playlist", "Rename");

                initRename(activity, content);
            } else if (itemId == R.id.menu_share_link) {
                if (!(activity instanceof ArtistActivity)) {
                    GoogleAnalyticsUtils.getInstance().eventAction("Playlist", "Share link");
                }
                shareFileLink(activity, content);
            } else if (itemId == R.id.menu_send_file) {
                GoogleAnalyticsUtils.getInstance().eventAction("Playlist", "Send file");

                sendFile(activity, content);
            } else if (itemId == R.id.menu_share) {
                TipsManager.getInstance().getEventsLogger().onShareFolderClicked();
                return openShareFolder(activity, content);
            } else if (itemId == R.id.menu_local_upload) {
                GoogleAnalyticsUtils.getInstance().eventAction("Playlist", "Upload");
                uploadLocalItems(content, getSelectedItems(content));
            } else if (itemId == R.id.menu_remove_from_device) {
                GoogleAnalyticsUtils.getInstance().eventAction("Playlist", "Remove from device");
            } else if (itemId == R.id.menu_shuffle_play) {
                playFolder(content, true);
            } else if (itemId == R.id.menu_play_track) {
                playTrack(content);
            } else if (itemId == R.id.menu_find_similar_tracks) {
                // Starts a similar-tracks search for the row, then also opens the row itself in
                // the player.
                if (!(activity instanceof ArtistActivity)) {
                    GoogleAnalyticsUtils.getInstance().eventAction("Top Hits", "Menu - Find similar tracks");
                }
                searchTopHitTrack(activity, content);

                playTrack(content);
            } else {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Moves a library category entry to the trash. The trash name depends on the category: the
     * path for MY_DEVICE, the source id for TRACKS, and the lower-cased ID3 album or artist for
     * ALBUMS and ARTISTS; other categories are ignored. The cursor is read inside the UI-thread
     * task, and the trash write then goes to the background.
     */
    private void insertToTrash(final ContentsCursor contents, final LibraryController.LibraryCategory category) {
        Executor.runInUIThreadAsync(() -> {
            final String name;
            final Uri selectionUri;
            final Uri trashUri;
            switch (category) {
                case MY_DEVICE:
                    name = contents.getPath();
                    selectionUri = null;
                    trashUri = null;
                    break;
                case TRACKS:
                    name = contents.getSourceId();
                    selectionUri = null;
                    trashUri = null;
                    break;
                case ALBUMS: {
                    final String album = contents.getId3Album();
                    if (!StringUtils.isEmpty(album)) {
                        name = album.toLowerCase();
                    } else {
                        name = null;
                    }

                    // Only album and artist entries get URIs. selectionUri picks the tracks to
                    // trash, and trashUri (built with a final true) travels in ItemsTrashedEvent.
                    // Example: album "Blue" gives the name "blue", while both URIs use "Blue" as
                    // given.
                    selectionUri = TracksTable.CONTENT_LIBRARY_URI(category.getCategoryName(), album, null);
                    trashUri = TracksTable.CONTENT_LIBRARY_URI(category.getCategoryName(), album, null, true);
                    break;
                }
                case ARTISTS: {
                    final String artist = contents.getId3Artist();
                    if (!StringUtils.isEmpty(artist)) {
                        name = artist.toLowerCase();
                    } else {
                        name = null;
                    }

                    selectionUri = TracksTable.CONTENT_LIBRARY_URI(category.getCategoryName(), artist, null);
                    trashUri = TracksTable.CONTENT_LIBRARY_URI(category.getCategoryName(), artist, null, true);
                    break;
                }
                default:
                    return;
            }

            // An empty album or artist leaves name null, and nothing is trashed. Once
            // TrashProcessor finishes, its callback posts the event back on the UI thread with the
            // same name, category and trashUri.
            if (!StringUtils.isEmpty(name)) {
                Executor.runInBackground(() -> TrashProcessor.insertToTrash(name, null, selectionUri,
                        () -> Executor.runInUIThreadAsync(
                                () -> BusProvider.getInstance().post(new ItemsTrashedEvent(name,
                                        category, trashUri)))));
            }
        });
    }

    /**
     * Builds a search query for the row and opens a similar-tracks search in the MUSIC category.
     * When offline it only shows a connection toast.
     */
    private void searchTopHitTrack(final FragmentActivity activity, final ContentsCursor content) {
        if (CheckConnectionUtils.isOnline()) {
            String searchQuery;
            if (content.isFile()) {
                // File rows use the query stored on their CloudFile.
                searchQuery = FileProcessor.cloudFileFromCursor(content).getQuery();
            } else {
                // Folder rows try, in order: the description; then "artist - title" from the ID3
                // tags; then the title alone; then the row name. "<unknown>" counts as missing.
                // Example: artist "Band" and title "Song" give "Band - Song"; artist "<unknown>"
                // gives "Song"; title "<unknown>" gives the row name.
                searchQuery = content.getDescription();
                if (StringUtils.isEmpty(searchQuery)) {
                    final String name = content.getId3Title();
                    if (!StringUtils.isEmpty(name) && !StringUtils.equals(name, "<unknown>")) {
                        // The artist has its bracketed text stripped by
                        // CommonUtils.removeAllInsideBrackets before the check. If nothing is
                        // left, the title is used alone.
                        final String artist = CommonUtils.removeAllInsideBrackets(content.getId3Artist());
                        if (!StringUtils.isEmpty(artist) && !StringUtils.equals(artist, "<unknown>")) {
                            searchQuery = artist + " - " + name;
                        } else {
                            searchQuery = name;
                        }
                    } else {
                        searchQuery = content.getName();
                    }
                }
            }

            openSimilarTracksSearch(activity, ZalneLiaCategorySearch.MUSIC, searchQuery);
        } else {
            ViewUtils.showToast(R.string.error_message_connection);
        }
    }

    /**
     * Opens a similar-tracks search. Inside SearchActivity the extras go into a bare Intent handed
     * to procNewSearch, so the same screen runs the new search instead of another screen being
     * started; elsewhere SearchActivity_ is started. The search box is shown only when the query
     * is empty.
     */
    public void openSimilarTracksSearch(final FragmentActivity activity,
                                        final ZalneLiaCategorySearch category,
                                        final String searchQuery) {
        final boolean notStartNewActivity = activity instanceof SearchActivity;

        final Intent intent = notStartNewActivity ? new Intent() : new Intent(activity, SearchActivity_.class);
        intent.putExtra(SearchActivity.EXTRA_SEARCH_CATEGORY, category)
                .putExtra(SearchActivity.EXTRA_SHOW_SEARCH_BOX, StringUtils.isEmpty(searchQuery))
                .putExtra(SearchActivity.EXTRA_SEARCH_QUERY, searchQuery)
                .putExtra(SearchActivity.EXTRA_SIMILAR_SEARCH, true);

        if (notStartNewActivity) {
            ((SearchActivity) activity).procNewSearch(intent);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Always starts SearchMoreActivity_ with global headers on. As in openSimilarTracksSearch, the
     * search box is shown only for an empty query.
     */
    public void openMoreSearchResults(final FragmentActivity activity,
                                      final ZalneLiaCategorySearch category,
                                      final String searchQuery) {
        final Intent intent = new Intent(activity, SearchMoreActivity_.class);
        intent.putExtra(SearchActivity.EXTRA_SEARCH_CATEGORY, category)
                .putExtra(SearchActivity.EXTRA_SHOW_SEARCH_BOX, StringUtils.isEmpty(searchQuery))
                .putExtra(SearchActivity.EXTRA_SEARCH_QUERY, searchQuery)
                .putExtra(SearchActivity.EXTRA_GLOBAL_HEADERS, true);
        activity.startActivity(intent);
    }

    /**
     * Resolves the content URI of one category entry under parentUri, then copies that entry's
     * items.
     */
    private void addCategoryToPlayList(final Uri parentUri, final String sourceId, final String folderId, final boolean usePlaylistName) {
        addCategoryToPlayList(LibraryUtils.getLibraryCategoryContentUri(parentUri, sourceId), folderId, usePlaylistName);
    }

    /**
     * A row whose category content URI resolves to null is skipped without any message.
     */
    private void addCategoryToPlayList(final ContentsCursor content, final String folderId, final boolean usePlaylistName) {
        final Uri contentUri = LibraryUtils.getLibraryCategoryContentUri(content);
        if (contentUri != null) {
            addCategoryToPlayList(contentUri, folderId, usePlaylistName);
        }
    }

    /**
     * Reads every row of the category content URI in the background and copies them as one
     * selection. The cursor is closed before the copy starts, and a null or empty result copies
     * nothing. With usePlaylistName the new playlist is named from the category value, cut down to
     * a file name by LocalFileUtils.extractFileName.
     */
    private void addCategoryToPlayList(final Uri contentUri, final String folderId, final boolean usePlaylistName) {
        Executor.runInBackground(() -> {
            final Cursor cursor = PackageUtils.getContentResolver().query(contentUri, null, null, null, null);
            if (cursor != null) {
                final SelectedItems selectedItems = new SelectedItems();
                try {
                    final ContentsCursor content = new ContentsCursor(cursor);
                    if (content.moveToFirst()) {
                        do {
                            selectedItems.addSelection(content.getParentId(), content.getSourceId(), content.isFile());
                        } while (content.moveToNext());
                    }
                } finally {
                    cursor.close();
                }

                if (selectedItems.size() > 0) {
                    String playlistName = null;
                    if (usePlaylistName) {
                        playlistName = LibraryUtils.getLibraryCategoryValue(contentUri);
                        if (!StringUtils.isEmpty(playlistName)) {
                            playlistName = LocalFileUtils.extractFileName(playlistName);
                        }
                    }

                    // fromSearch is always false here. addToPlayList schedules its own background
                    // task, so the copy runs one more hop later.
                    addToPlayList(contentUri, selectedItems, false, folderId, usePlaylistName, playlistName);
                }
            }
        });
    }

    /**
     * Plays a folder row with no start track.
     */
    public void playFolder(final ContentsCursor content, final boolean shuffle) {
        playFolderInternal(content, shuffle, null);
    }

    /**
     * With a search query, the first file in the folder that matches the query becomes the start
     * track: the folder is looked up in the background and its files are filtered with hasQuery.
     * When nothing matches, firstSourceId is null and playback starts as if no query was given. An
     * empty cursor or an empty query skips the lookup.
     */
    public void playFolder(final ContentsCursor content, final boolean shuffle, final String searchQuery) {
        if (content.getCount() > 0 && StringUtils.isNotEmpty(searchQuery)) {
            final String sourceId = content.getSourceId();
            final boolean fromSearch = content.isFromSearch();

            Executor.runInBackground(() -> Executor.doIfExists(FolderProcessor.getCloudFolder(sourceId, fromSearch, false), folder -> {
                final String firstSourceId = ArrayUtils.getFirstItem(
                        ArrayUtils.convert(ArrayUtils.filteredArray(FileProcessor.getCloudFilesByParentId(folder), item -> item.hasQuery(searchQuery)), CloudObject::getSourceId));
                // The cursor can be closed by its owner while the background lookup runs; if so,
                // nothing is played.
                if (!content.isClosed()) {
                    playFolderInternal(content, shuffle, firstSourceId);
                }
            }));
        } else {
            playFolderInternal(content, shuffle, null);
        }
    }

    /**
     * Loads a user playlist as a cursor in the background and always plays it shuffled, starting
     * at startTrackSourceId when one is set.
     */
    public void playUsersPlaylist(final String folderId, final String startTrackSourceId) {
        Executor.runInBackgroundAsync(() -> {
            final ContentsCursor content = FolderProcessor.getCloudFolderAsCursor(folderId, UserUtils.getUserPlaylistsFolderId(), false);
            if (content != null) {
                playFolderInternal(content, true, startTrackSourceId);
            }
        });
    }

    /**
     * Chooses how to play a folder row. Library category and category-content URIs go to
     * playCategory. Rows under the parent "top_hits" play that playlist rather than the row's own
     * id, always with free set to false. Otherwise only virtual or cloud playlists, and ids
     * accepted by isDeezerPlaylist or isLocalSearchSourceId, are played; any other folder does
     * nothing. An empty cursor returns at once.
     */
    private void playFolderInternal(final ContentsCursor content, final boolean shuffle, final String startTrackSourceId) {
        if (content.getCount() == 0) {
            return;
        }

        final Uri parentUri = content.getContentsUri();
        if (parentUri != null && (LibraryUtils.isLibraryCategoryUri(parentUri) || LibraryUtils.isLibraryCategoryContentUri(parentUri))) {
            playCategory(content, shuffle);
        } else {
            final String parentId = content.getParentId();
            if (!StringUtils.isEmpty(parentId) && StringUtils.equals(parentId, "top_hits")) {
                tryPlayPlayList("top_hits", false, shuffle, startTrackSourceId);
                return;
            }

            final String sourceId = content.getSourceId();
            final boolean fromSearch = content.isFromSearch();
            final int folderType = CloudFolder.getFolderType(sourceId);
            if (folderType == CloudFolder.FOLDER_TYPE_VIRTUAL_PLAYLIST || folderType == CloudFolder.FOLDER_TYPE_CLOUD_PLAYLIST) {
                tryPlayPlayList(sourceId, fromSearch, shuffle, startTrackSourceId);
            } else if (CloudObject.isDeezerPlaylist(sourceId) || CloudFolder.isLocalSearchSourceId(sourceId)) {
                tryPlayPlayList(sourceId, fromSearch, shuffle, startTrackSourceId);
            }
        }
    }

    /**
     * Opens the cursor at its current row without calling reset or setShuffleMode, unlike
     * openAudioPlayer.
     */
    public void playTrack(final ContentsCursor content) {
        AudioPlayer.getInstance().open(content);
    }

    /**
     * Resets the player and opens the cursor. Without shuffle, a cursor already on a valid row
     * starts there. With shuffle and more than one row, a random row is picked; otherwise playback
     * starts at the first row. Example: shuffle on a 1-row cursor moves to row 0, and no shuffle
     * on a cursor at position -1 also moves to row 0. Empty cursors are ignored.
     */
    public void playTracksReset(final ContentsCursor content, final boolean shuffle) {
        if (content.getCount() > 0) {
            AudioPlayer.getInstance().reset();
            AudioPlayer.getInstance().setShuffleMode(shuffle);

            if (!shuffle && content.isValidCursorState()) {
                // nothing
            } else if (shuffle && content.getCount() > 1) {
                content.moveToPosition(new Random().nextInt(content.getCount()));
            } else {
                content.moveToFirst();
            }
            AudioPlayer.getInstance().open(content);
        }
    }

    /**
     * Opens the cursor without resetting the player. If the player's playlist gives a position for
     * the current row's source id, the cursor moves to that index. Otherwise it picks a random row
     * when shuffling with 2 or more rows, or the first row when the cursor has no valid position.
     * curPosition falls back to -1 when getIfExists yields no playlist or the cursor is before its
     * first row.
     */
    public void playTracksNonStop(final ContentsCursor content, final boolean shuffle) {
        if (content.isClosed() || content.getCount() <= 0) {
            return;
        }

        final int curPosition = Executor.getIfExists(AudioPlayer.getInstance().getPlaylist(),
                playlist -> content.getPosition() > -1 ? playlist.findPosition(content.getSourceId()) : -1, -1);
        if (curPosition > -1) {
            content.moveToPosition(curPosition);
        } else if (shuffle && content.getCount() > 1) {
            content.moveToPosition(new Random().nextInt(content.getCount()));
        } else if (!content.isValidCursorState()) {
            content.moveToFirst();
        }

        AudioPlayer.getInstance().open(content);
    }

    /**
     * File rows play as single tracks and folder rows play shuffled; a cursor not on a valid row
     * is ignored.
     */
    public void play(final ContentsCursor content) {
        if (content.isValidCursorState()) {
            if (content.isFile()) {
                playTrack(content);
            } else {
                playFolder(content, true);
            }
        }
    }

    private void tryPlayPlayList(final String sourceId, final boolean free, final boolean shuffle) {
        internalTryPlayPlayList(sourceId, free, shuffle, null);
    }

    /**
     * Public entry point. The local lookup, and the sync-and-retry loop when it is needed, run on
     * a background thread.
     */
    public void tryPlayPlayList(final String sourceId, final boolean free, final boolean shuffle, final String startTrackSourceId) {
        internalTryPlayPlayList(sourceId, free, shuffle, startTrackSourceId);
    }

    /**
     * If the playlist can't be played from local data, playWhenPlaylistLoaded syncs it and
     * retries.
     */
    private void internalTryPlayPlayList(final String sourceId, final boolean free, final boolean shuffle, final String startTrackSourceId) {
        Executor.runInBackground(() -> {
            if (!playPlaylist(sourceId, free, shuffle, startTrackSourceId)) {
                playWhenPlaylistLoaded(sourceId, free, shuffle, startTrackSourceId);
            }
        });
    }

    /**
     * Plays a cursor that is already loaded, in the background. Unlike the source-id overloads
     * there is no sync fallback when it fails, and playPlaylist closes the cursor afterwards.
     */
    public void tryPlayPlayList(final ContentsCursor content, final boolean shuffle, final String startTrackSourceId) {
        Executor.runInBackground(() -> playPlaylist(content, shuffle, startTrackSourceId));
    }

    /**
     * Runs on a background thread. Requests a folder sync, then retries playPlaylist 10 times at
     * 500 ms intervals, about 5 seconds in all, and returns on the first success. If every try
     * fails it shows no_playlists; offline it shows no_connection instead. Any exception,
     * including an interrupted sleep, is only logged.
     */
    private void playWhenPlaylistLoaded(final String sourceId, final boolean free, final boolean shuffle, final String startTrackSourceId) {
        try {
            if (CheckConnectionUtils.isOnline()) {
                SyncService.syncFolderContents(sourceId, free, true, true);

                for (int index = 0; index < 10; index++) {
                    Thread.sleep(500);

                    if (playPlaylist(sourceId, free, shuffle, startTrackSourceId)) {
                        return;
                    }
                }

                ViewUtils.showToast(R.string.no_playlists);
            } else {
                ViewUtils.showToast(R.string.no_connection);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds a cursor of audio files for the playlist and plays it. "local_files" reads local
     * audio directly. Other ids are first mapped by getRealSourceIdForLocalSearch: a non-empty
     * result is looked up as a non-search folder, otherwise sourceId is looked up with the free
     * flag. The notification URI is the search playlists URI for free playlists and the playlist's
     * own URI otherwise. Returns false when no folder is found.
     */
    private boolean playPlaylist(final String sourceId, final boolean free, final boolean shuffle, final String startTrackSourceId) {
        final Uri uri = free ? SearchTable.CONTENT_SEARCH_PLAYLISTS_URI() : PlayListsTable.CONTENT_URI(sourceId);
        final ContentsCursor content;
        if ("local_files".equals(sourceId)) {
            content = FileProcessor.getFolderContent(sourceId, false, "audio/*");
        } else {
            final String realSourceId = LocalFileUtils.getRealSourceIdForLocalSearch(sourceId);
            final CloudFolder cloudFolder;
            if (StringUtils.isNotEmpty(realSourceId)) {
                cloudFolder = FolderProcessor.getCloudFolder(realSourceId, false, false);
            } else {
                cloudFolder = FolderProcessor.getCloudFolder(sourceId, free, false);
            }
            if (cloudFolder != null) {
                content = FileProcessor.getFolderContent(cloudFolder.getSourceId(), cloudFolder.isFromSearch(), "audio/*");
            } else {
                content = null;
            }
        }

        if (content != null) {
            content.setNotificationUri(uri);
            return playPlaylist(content, shuffle, startTrackSourceId);
        }

        return false;
    }

    /**
     * Positions the cursor and opens it in a reset player. Without a start track it goes to a
     * random row when shuffling, or to the first row otherwise; with a start track it must find
     * that source id. Returns false for an empty cursor or when positioning fails. The finally
     * block closes contents on every path, success included, so callers must not use the cursor
     * after this returns.
     */
    public boolean playPlaylist(final ContentsCursor contents, final boolean shuffle, final String startTrackSourceId) {
        try {
            if (contents.getCount() > 0) {
                if (StringUtils.isEmpty(startTrackSourceId)) {
                    if (shuffle) {
                        if (!contents.moveToRandomPosition()) {
                            return false;
                        }
                    } else {
                        if (!contents.moveToFirst()) {
                            return false;
                        }
                    }
                } else {
                    if (!contents.moveToSourceId(startTrackSourceId)) {
                        return false;
                    }
                }

                openAudioPlayer(contents, shuffle);

                return true;
            }
        } finally {
            contents.close();
        }

        return false;
    }

    /**
     * A category list URI needs the content URI of the selected row, while a category content URI
     * is already the list to play. Any other URI plays nothing.
     */
    private void playCategory(final ContentsCursor content, final boolean shuffle) {
        final Uri parentUri = content.getContentsUri();
        if (parentUri != null) {
            Uri contentUri = null;

            if (LibraryUtils.isLibraryCategoryUri(parentUri)) {
                contentUri = LibraryUtils.getLibraryCategoryContentUri(content);
            } else if (LibraryUtils.isLibraryCategoryContentUri(parentUri)) {
                contentUri = parentUri;
            }

            if (contentUri != null) {
                loadPlayListAndPlay(contentUri, shuffle);
            }
        }
    }

    /**
     * Queries the category items in the background and plays them from the first row, or from a
     * random row when shuffling. The notification URI is set on the raw cursor so it is notified
     * of changes to contentUri, and an empty result plays nothing. The raw cursor is closed in the
     * finally block after the player has been opened.
     */
    public void loadPlayListAndPlay(final Uri contentUri, final boolean shuffle) {
        Executor.runInBackground(() -> {
            final Cursor cursor = PackageUtils.getContentResolver().query(contentUri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        cursor.setNotificationUri(PackageUtils.getContentResolver(), contentUri);

                        final ContentsCursor content = new ContentsCursor(cursor);
                        if (shuffle) {
                            content.moveToRandomPosition();
                        }
                        openAudioPlayer(content, shuffle);
                    }
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Every playlist and category path ends here, so each one starts from a reset player with the
     * requested shuffle mode.
     */
    private void openAudioPlayer(final ContentsCursor contents, final boolean shuffle) {
        AudioPlayer.getInstance().reset();
        AudioPlayer.getInstance().setShuffleMode(shuffle);
        AudioPlayer.getInstance().open(contents);
    }

    /**
     * Only an IRootActivity can open the share-folder screen. For any other activity the click is
     * reported as not handled.
     */
    private boolean openShareFolder(final Activity activity, final ContentsCursor content) {
        if (activity instanceof IRootActivity) {
            ((IRootActivity) activity).openShareFolder(content.getSourceId(), content.getName());
            return true;
        }
        return false;
    }

    private void shareFileLink(final Activity activity, final ContentsCursor content) {
    }

    private void sendFile(final Activity activity, final ContentsCursor content) {
    }

    private void openForRingtone(final Activity activity, final ContentsCursor content) {
        final String title = content.getId3TitleIfExists();
        final String artist = content.getId3Artist();

        String ringtoneRequest = null;
        if (FileInfoUtils.isRingtoneShown()) {
            if (StringUtils.isEmpty(artist)) {
                ringtoneRequest = FileInfoUtils.prepareRingtoneRequest(title, null);
            } else {
                ringtoneRequest = FileInfoUtils.prepareRingtoneRequest(artist, content.getId3Title());
            }
        }

        if (!StringUtils.isEmpty(ringtoneRequest)) {
            final Intent it = new Intent(Intent.ACTION_VIEW);
            it.setData(Uri.parse(ringtoneRequest));
            try {
                activity.startActivity(it);
                GoogleAnalyticsUtils.getInstance().eventAction("Ringtones", "Search - Menu");
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * One-item selection that uses the row's own parent id and file flag.
     */
    private SelectedItems getSelectedItem(final ContentsCursor content) {
        final SelectedItems selectedItems = new SelectedItems();
        selectedItems.addSelection(content.getParentId(), content.getSourceId(), content.isFile());
        return selectedItems;
    }

    /**
     * Handles an options-menu item for the row that content is already on. getGAAction supplies
     * the analytics category. isFileItem is false for rows under a library category URI. Returns
     * false for unknown ids.
     */
    public boolean dispatchOnOptionsMenuClick(final FragmentActivity activity, final int itemId, final ContentsCursor content) {
        final boolean isFreePlaylist = content.isFromSearch();
        final String actionEvent = getGAAction(itemId, isFreePlaylist);

        final Uri parentUri = content.getContentsUri();
        final boolean isFileItem = !(parentUri != null && LibraryUtils.isLibraryCategoryUri(parentUri)) && content.isFile();

        if (itemId == R.id.menu_empty_trash) {
            // no action
        } else if (itemId == R.id.menu_share_link) {
            GoogleAnalyticsUtils.getInstance().eventAction(actionEvent, "Menu - Share");

            shareFileLink(activity, content);
        } else if (itemId == R.id.player_menu_share_link) {
            GoogleAnalyticsUtils.getInstance().eventAction(actionEvent, "Menu - Share");

            shareFileLink(activity, content);
        } else if (itemId == R.id.menu_send_file) {
            GoogleAnalyticsUtils.getInstance().eventAction(actionEvent, "Menu - Send file");

            sendFile(activity, content);
        } else if (itemId == R.id.menu_copy_move) {
            GoogleAnalyticsUtils.getInstance().eventAction(actionEvent, "Menu - Copy/move");

            // All four add and copy ids call initAddToPlayList the same way: file rows open the
            // folder picker, while folder and category rows are copied straight into the user
            // playlists folder. Only the analytics label differs.
            initAddToPlayList(activity, parentUri, getSelectedItem(content), isFreePlaylist, isFileItem, true);
        } else if (itemId == R.id.menu_add_to_account) {
            GoogleAnalyticsUtils.getInstance().eventAction(actionEvent, "Menu - Add to playlist");

            initAddToPlayList(activity, parentUri, getSelectedItem(content), isFreePlaylist, isFileItem, true);
        } else if (itemId == R.id.player_menu_add_to_playlist) {
            GoogleAnalyticsUtils.getInstance().eventAction(actionEvent, "Menu - Add to playlist");

            initAddToPlayList(activity, parentUri, getSelectedItem(content), isFreePlaylist, isFileItem, true);
        } else if (itemId == R.id.button_add_to_playlist) {
            GoogleAnalyticsUtils.getInstance().eventAction(actionEvent, "Add to playlist");

            initAddToPlayList(activity, parentUri, getSelectedItem(content), isFreePlaylist, isFileItem, true);
        } else if (itemId == R.id.menu_add_to_library) {
            addToLibrary(parentUri, getSelectedItem(content), content.isFromSearch());
        } else if (itemId == R.id.menu_rename) {
            GoogleAnalyticsUtils.getInstance().eventAction(actionEvent, "Menu - Rename");

            initRename(activity, content);
        } else if (itemId == R.id.menu_delete) {
            GoogleAnalyticsUtils.getInstance().eventAction(actionEvent, "Menu - Delete");

            // Deletion here goes through ContentWrapperLogic.deleteItem, not through this class's
            // deleteItem or the liked-playlist branches of dispatchOnMenuItemClick.
            ContentWrapperLogic.deleteItem(activity, content);
        } else if (itemId == R.id.menu_local_upload) {
            GoogleAnalyticsUtils.getInstance().eventAction("File Preview - Local", "Upload");

            uploadLocalItems(content, getSelectedItem(content));
        } else if (itemId == R.id.menu_remove_from_device) {
            GoogleAnalyticsUtils.getInstance().eventAction("File Preview - Local", "Remove from device");
        } else if (itemId == R.id.menu_find_similar_tracks) {
            GoogleAnalyticsUtils.getInstance().eventAction(actionEvent, "Menu - Find similar tracks");

            searchTopHitTrack(activity, content);

            playTrack(content);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Picks the analytics category for an options item. Examples: menu_delete on a search result
     * gives "File Preview - Search" and on a normal file "File Preview"; menu_add_to_account
     * always gives "File Preview - Search"; the player menu and button ids give "Player -
     * Extended".
     */
    private String getGAAction(final int itemId, final boolean fromSearch) {
        String actionEvent = "File Preview";
        if (itemId == R.id.menu_add_to_account) {
            actionEvent = "File Preview - Search";
        } else if (itemId == R.id.player_menu_share_link
                || itemId == R.id.player_menu_add_to_playlist
                || itemId == R.id.button_add_to_playlist) {
            actionEvent = "Player - Extended";
        } else if (itemId == R.id.menu_copy_move
                || itemId == R.id.menu_delete
                || itemId == R.id.menu_rename
                || itemId == R.id.menu_share_link
                || itemId == R.id.menu_download) {
            if (fromSearch) {
                actionEvent = "File Preview - Search";
            }
        }
        return actionEvent;
    }

    /**
     * Routes results from the folder picker and the file selector. Results other than RESULT_OK,
     * and any other request code, are ignored.
     */
    public void dispatchOnActivityResult(final int requestCode, final int resultCode,
                                         final Intent data, final ContentsCursor content) {
        int requestCodeInt = requestCode;
        // Codes with bits above the low 16 are cut down to their low 16 bits before matching.
        // Example: 0x10066 becomes 0x66, which is 102, REQUEST_CODE_SELECT_FOLDER_COPY_MOVE.
        if (requestCodeInt >> 16 != 0) {
            requestCodeInt &= 0xffff;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCodeInt) {
                case REQUEST_CODE_SELECT_FOLDER_COPY_MOVE:
                    dispatchOnActivityResultCopyMove(data);
                    break;
                case REQUEST_CODE_SELECT_FILES: {
                    // The selector returns the destination folder id and the chosen items. They
                    // are added as non-search items, relative to the current list's URI.
                    final String destFolderId = data.getStringExtra(EXTRA_FOLDER_ID);
                    final SelectedItems items = data.getParcelableExtra(EXTRA_SOURCE_IDS);
                    addToPlayList(content.getContentsUri(), items, false, destFolderId);
                    break;
                }
            }
        }
    }

    /**
     * Reads the picker result in the background. For a DOWNLOAD dialog, the chosen folder's local
     * path is first stored as the downloads directory. Any type other than NONE, including
     * ADD_TO_ACCOUNT from openSelectFolderDialog, then adds the items to the chosen folder. NONE
     * means a plain copy or move, and it is a move only when the action is
     * "select.folder.action.move".
     */
    private void dispatchOnActivityResultCopyMove(final Intent data) {
        Executor.runInBackground(() -> {
            final String action = data.getStringExtra("select.folder.action");
            final String folderId = data.getStringExtra("select.folder.folder_id");
            final Uri contentUri = data.getParcelableExtra(EXTRA_URI);
            final SelectedItems selectedItems = data.getParcelableExtra("selected_items");
            final boolean fromSearch = data.getBooleanExtra("from_search", false);

            // A missing dialog type counts as NONE.
            int type = data.getExtras()
                    .getInt(EXTRA_DIALOG_TYPE, SelectFolderActivity.SelectDialogType.NONE.toInt());

            final SelectFolderActivity.SelectDialogType dialogType = SelectFolderActivity.SelectDialogType.fromInt(type);
            if (dialogType == SelectFolderActivity.SelectDialogType.DOWNLOAD) {
                final CloudFolder folder = FolderProcessor.getCloudFolder(folderId, false);
                if (folder != null) {
                    Utils.setDownloadsDir(folder.getLocalPath(), RESULT_ACTION_JUST_ONCE.equals(action));
                }
            }

            if (dialogType != SelectFolderActivity.SelectDialogType.NONE) {
                addToPlayList(contentUri, selectedItems, fromSearch, folderId);
            } else {
                final boolean move = "select.folder.action.move".equals(action);
                if (selectedItems != null) {
                    copyMove(move, selectedItems, folderId);
                }
            }
        });
    }

    /**
     * Handles bulk action-mode items. The caller's selection is copied with copy() first, and
     * delete, upload and local upload work on that copy. Returns false for unknown ids.
     */
    public boolean dispatchOnActionMenuClick(final FragmentActivity activity, final int itemId, final SelectedItems selectedItems, final ContentsCursor content) {
        final SelectedItems copiedSelectedItems = selectedItems.copy();

        if (itemId == R.id.menu_delete) {
            GoogleAnalyticsUtils.getInstance().eventAction("Playlist", "Delete");

            trashSelectedItems(copiedSelectedItems);
        } else if (itemId == R.id.menu_copy_move) {
            GoogleAnalyticsUtils.getInstance().eventAction("Playlist", "Copy/Move");

            // Copy/move builds its selection from the cursor's current row, not from the
            // action-mode selection. It passes openDialog true, so the folder picker always opens.
            final Uri contentUri = content.getContentsUri();
            initAddToPlayList(activity, contentUri, getSelectedItem(content),
                    CloudUriMatcher.isFromSearch(contentUri), true, true);
        } else if (itemId == R.id.menu_share_link) {
            GoogleAnalyticsUtils.getInstance().eventAction("Playlist", "Share link");

            shareFileLink(activity, content);
        } else if (itemId == R.id.menu_upload) {
            // Upload targets the folder of an IUploadDialog activity. Without a folder id nothing
            // is added, and the activity is finished either way.
            String sourceId = null;
            if (activity instanceof IUploadDialog) {
                sourceId = ((IUploadDialog) activity).getCloudFolderId();
            }
            if (!StringUtils.isEmpty(sourceId)) {
                addToPlayList(content.getContentsUri(), copiedSelectedItems, false, sourceId);
            }
            activity.finish();
        } else if (itemId == R.id.menu_local_upload) {
            GoogleAnalyticsUtils.getInstance().eventAction("Playlist", "Upload");

            uploadLocalItems(content, copiedSelectedItems);
        } else if (itemId == R.id.menu_remove_from_device) {
            GoogleAnalyticsUtils.getInstance().eventAction("Playlist", "Remove from device");
        } else {
            return false;
        }

        return true;
    }

    /**
     * Takes an entry out of the trash by name and URI, on a background thread.
     */
    public void restoreItem(final String name, final Uri contentUri) {
        Executor.runInBackground(() -> TrashProcessor.removeFromTrash(name, contentUri, null));
    }

    /**
     * Deletes the library items linked to a trashed entry. TrashProcessor fills files with the
     * affected files; each one is then unliked, and a BottomPlayerFavEvent is posted with its
     * source id.
     */
    public void deleteLinkedLibraryItems(final String name, final Uri contentUri) {
        Executor.runInBackground(() -> {
            final ArrayList<CloudFile> files = new ArrayList<>();
            TrashProcessor.deleteLinkedLibraryItems(name, contentUri, files);
            ArrayUtils.forEach(files, item -> {
                LikeFileController.getInstance().unlike(item.getSourceId());
                BusProvider.getInstance().post(new BottomPlayerFavEvent(item.getSourceId()));
            });
        });
    }

    /**
     * Like deleteItems below, this hands off straight to SyncService and adds no threading of its
     * own.
     */
    public void restoreItems(final SelectedItems selectedItems) {
        SyncService.instantRestore(selectedItems);
    }

    public void deleteItems(final SelectedItems selectedItems) {
        SyncService.deleteItems(selectedItems);
    }

    private ContentsCursor createCursorFromFiles(final File[] items) {
        final ContentsCursor contents = ContentsCursor.createMutableContentsCursor(items.length);
        final MemoryCursor cursor = contents.openCursor();
        for (final File file : items) {
            ContentsCursor.addLocalFile(cursor, file);
        }
        return contents;
    }

    /**
     * Uploads into the playlist that holds the row's file, found with
     * Helpers.getParentIdByFileSourceId. If none is found, nothing happens.
     */
    private void uploadLocalItems(final ContentsCursor content, final SelectedItems selectedItems) {
        final String accountPlaylistId = Helpers.getParentIdByFileSourceId(content.getSourceId());
        if (!StringUtils.isEmpty(accountPlaylistId)) {
            addToPlayList(content.getContentsUri(), selectedItems, false, accountPlaylistId);
        }
    }

    /**
     * Copies or moves items into destFolderId in one batch: files through the tracks URI and
     * folders through the playlists URI. The upload sync is requested from the batch callback, so
     * it starts only after the batch has run.
     */
    private void copyMove(final boolean move, final SelectedItems selectedItems, final String destFolderId) {
        final Uri tracksUri = move ? TracksTable.MOVE_URI(destFolderId) : TracksTable.COPY_URI(destFolderId);
        final Uri playListsUri = move ? PlayListsTable.MOVE_URI(destFolderId) : PlayListsTable.COPY_URI(destFolderId);

        final BatchOperation batchOperation = new BatchOperation();
        copyMoveItems(tracksUri, selectedItems.getFileItems(), batchOperation);
        copyMoveItems(playListsUri, selectedItems.getFolderItems(), batchOperation);

        batchOperation.execute(set -> SyncService.requestUploadSync());
    }

    /**
     * Adds one update per item, matched on source id and parent id, with no values; the URI alone
     * decides between copy and move.
     */
    private void copyMoveItems(final Uri uri, final Collection<SelectedItems.ItemInfo> items, final BatchOperation batchOperation) {
        for (final SelectedItems.ItemInfo itemInfo : items) {
            batchOperation.addUpdate(uri, null,
                    ContentsTable.SELECTION_BY_SOURCE_ID_AND_PARENT_ID(),
                    new String[]{itemInfo.getSourceId(), itemInfo.getParentId()});
        }
    }

    /**
     * A library add is a plain copy into the folder id "search_saved", with no playlist naming.
     */
    private void addToLibrary(final Uri categoryUri, final SelectedItems selectedItems, final boolean fromSearch) {
        final String destFolderId = "search_saved";
        addToPlayList(categoryUri, selectedItems, fromSearch, destFolderId);
    }

    /**
     * The folder picker opens for file actions or file rows. Folder rows otherwise go straight
     * into the user playlists folder, named after their category.
     */
    private void initAddToPlayList(final Activity activity, final ContentsCursor content, final boolean isFileAction) {
        final Uri parentUri = content.getContentsUri();
        final boolean openDialog = isFileAction || content.isFile();

        initAddToPlayList(activity, parentUri, getSelectedItems(content),
                content.isFromSearch(), openDialog, true);
    }

    /**
     * Either opens the folder picker, whose result returns through dispatchOnActivityResult, or
     * copies directly into the user playlists folder with no explicit playlist name.
     */
    private void initAddToPlayList(final Activity activity, final Uri parentUri, final SelectedItems selectedItems, final boolean fromSearch,
                                   final boolean openDialog, final boolean useCategoryName) {
        if (openDialog) {
            openSelectFolderDialog(activity, parentUri, selectedItems, fromSearch);
        } else {
            final String destFolderId = UserUtils.getUserPlaylistsFolderId();
            final boolean usePlaylistName = useCategoryName;
            addToPlayList(parentUri, selectedItems, fromSearch, destFolderId, usePlaylistName, null);
        }
    }

    /**
     * Saves one folder into the user playlists folder with usePlaylistName set.
     */
    public void saveToUsersPlaylists(final Activity activity, final String sourceId, final String parentId, final boolean fromSearch, final Uri parentUri) {
        final SelectedItems items = new SelectedItems();
        items.addSelection(parentId, sourceId, false);
        addToPlayList(parentUri, items, fromSearch, UserUtils.getUserPlaylistsFolderId(), true, null);
    }

    /**
     * Runs on the UI thread through RunnableOnActivity, which supplies the activity that starts
     * the picker for a result. The picker gets the user playlists folder as destination and the
     * ADD_TO_ACCOUNT dialog type, so its result is sent to addToPlayList in
     * dispatchOnActivityResultCopyMove.
     */
    protected void openSelectFolderDialog(final Activity ctx, final Uri parentUri, final SelectedItems selectedItems, final boolean fromSearch) {
        Executor.runInUIThreadAsync(new RunnableOnActivity(ctx) {
            @Override
            public void run(Activity activity) {
                final Intent intent = new Intent(PackageUtils.getAppContext(), SelectFolderActivity.class);
                intent.putExtra(EXTRA_URI, parentUri);
                intent.putExtra("from_search", fromSearch);
                intent.putExtra("selected_items", selectedItems);
                intent.putExtra(EXTRA_FOLDER_ID, UserUtils.getUserPlaylistsFolderId());
                intent.putExtra(EXTRA_DIALOG_TYPE, SelectFolderActivity.SelectDialogType.ADD_TO_ACCOUNT.toInt());
                activity.startActivityForResult(intent, REQUEST_CODE_SELECT_FOLDER_COPY_MOVE);
            }
        });
    }

    /**
     * Plain add, with no playlist naming.
     */
    private void addToPlayList(final Uri contentUri, final SelectedItems selectedItems, final boolean fromSearch,
                               final String destFolderId) {
        addToPlayList(contentUri, selectedItems, fromSearch, destFolderId, false, null);
    }

    /**
     * Playlists are copied only for library categories, FOLDER_TYPE_VIRTUAL_PLAYLIST and
     * FOLDER_TYPE_CLOUD_PLAYLIST, and Deezer or local search ids; other folders are skipped. Files
     * from a library category are expanded into the category's items before the copy.
     */
    protected void addToPlayList(final Uri contentUri, final SelectedItems selectedItems, final boolean fromSearch,
                                 final String destFolderId, final boolean usePlaylistName, final String playlistName) {
        // Folder items under a library category each start another background query in
        // addCategoryToPlayList. Other folders are copied with one SyncService.requestCopyPlaylist
        // request each.
        Executor.runInBackground(() -> {
            final boolean isLibraryCategory = LibraryUtils.isLibraryCategoryUri(contentUri);

            final Collection<SelectedItems.ItemInfo> folderItems = selectedItems.getFolderItems();
            if (folderItems.size() > 0) {
                for (final SelectedItems.ItemInfo itemInfo : folderItems) {
                    if (isLibraryCategory) {
                        addCategoryToPlayList(contentUri, itemInfo.getSourceId(), destFolderId, usePlaylistName);
                    } else {
                        final int folderType = CloudFolder.getFolderType(itemInfo.getSourceId());
                        if (folderType == CloudFolder.FOLDER_TYPE_VIRTUAL_PLAYLIST
                                || folderType == CloudFolder.FOLDER_TYPE_CLOUD_PLAYLIST) {
                            SyncService.requestCopyPlaylist(itemInfo.getSourceId(), destFolderId, usePlaylistName);
                        } else if (CloudObject.isDeezerPlaylist(itemInfo.getSourceId())
                                || CloudFolder.isLocalSearchSourceId(itemInfo.getSourceId())) {
                            SyncService.requestCopyPlaylist(itemInfo.getSourceId(), destFolderId, usePlaylistName);
                        }
                    }
                }
            }

            // All file items, after library expansion, are gathered into one selection and sent as
            // a single requestCopyTracks call carrying playlistName.
            final Collection<SelectedItems.ItemInfo> fileItems = selectedItems.getFileItems();
            if (fileItems.size() > 0) {
                final SelectedItems items = new SelectedItems();
                for (SelectedItems.ItemInfo info : fileItems) {
                    if (isLibraryCategory) {
                        items.addSelection(LibraryUtils.getLibraryCategoryItems(contentUri, info.getSourceId()), true);
                    } else {
                        items.addSelection(info, true);
                    }
                }

                SyncService.requestCopyTracks(items, fromSearch, destFolderId, playlistName);
            }
        });
    }

    /**
     * Opens the rename dialog with the row's ids, name, file flag and search flag.
     */
    private void initRename(final Activity activity, final ContentsCursor content) {
        initRename(activity, content.getSourceId(), content.getParentId(), content.getName(), content.isFile(), content.isFromSearch());
    }

    private void initRename(final Activity activity, final String sourceId, final String parentId, final String name,
                            final boolean isFile, final boolean fromSearch) {
        ItemNameChangeDialog.newInstance(activity, PackageUtils.getString(R.string.dialog_new_playlist_title),
                name, isFile, fromSearch, parentId, sourceId);
    }

    /**
     * Renames a user playlist. Its parent is the user playlists folder, and it is passed as
     * neither a file nor a search result.
     */
    public void initRenameUsersPlaylist(final Activity activity, final String sourceId, final String name) {
        GoogleAnalyticsUtils.getInstance().eventAction("Playlist", "Rename");
        initRename(activity, sourceId, UserUtils.getUserPlaylistsFolderId(), name, false, false);
    }

    @Deprecated
    public void rename(Activity activity, String sourceId, boolean isFile, boolean fromSearch, String name, String newName) {
        ContentWrapperLogic.rename(activity, sourceId, isFile, fromSearch, name, newName);
    }

    /**
     * Shares a file link by posting ShareFolderReadyEvent. The local database is tried first; if
     * the file is not there it is fetched with SyncOperations.getFile. An SDK error is logged and
     * shown as a toast.
     */
    public void shareCloudFile(final String sourceId) {
        Executor.runInBackground(() -> {
            final CloudFile file = FileProcessor.getCloudFile(sourceId);
            if (file != null) {
                shareCloudFile(file.getSourceId(), file.getDownloadPage());
            } else {
                try {
                    final CloudFile newFile = SyncOperations.getFile(sourceId, true);
                    shareCloudFile(newFile.getSourceId(), newFile.getDownloadPage());
                } catch (ForsharedSdkException e) {
                    Log.e(TAG, e);
                    ViewUtils.showToast(e.getMessage());
                }
            }
        });
    }

    /**
     * Looks up the uploaded file by its local path. The share event is posted only when the source
     * files are kept, and lookup errors end in a toast.
     */
    public void updateLocalFileInfo(final String path, final UploadInfo uploadInfo, final boolean deleteSourceFiles) {
        Executor.runInBackground(() -> {
            try {
                final CloudFile createdFile = SyncOperations.getFile(path, true);
                if (!deleteSourceFiles) {
                    shareCloudFile(createdFile.getSourceId(), createdFile.getDownloadPage());
                }
            } catch (ForsharedSdkException e) {
                Log.e(TAG, e);
                ViewUtils.showToast(e.getMessage());
            }
        });
    }

    private void deleteLocalItemsByPath(final String[] deleteSourceFiles) {
        Executor.runInBackground(() -> {
            if (deleteSourceFiles != null) {
                for (final String path : deleteSourceFiles) {
                    if (!StringUtils.isEmpty(path)) {
                        Helpers.deleteLocalFile(path);
                    }
                }
            }
        });
    }

    /**
     * Listeners of ShareFolderReadyEvent receive the id and download page; nothing is returned to
     * the caller.
     */
    private void shareCloudFile(final String sourceId, final String downloadPage) {
        BusProvider.getInstance().post(new ShareFolderReadyEvent(sourceId, downloadPage));
    }

    private void shareLocalFile(final String path) {
        Executor.runInBackground(() -> {
            String shareFolderId = getLocalShareFolder(true);
            // wait until the share folder appears
            while (StringUtils.isEmpty(shareFolderId)) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // nothing
                }
                shareFolderId = getLocalShareFolder(false);
            }

            if (!StringUtils.isEmpty(shareFolderId)) {
                final File localFile = LocalFileUtils.getLocalFileBySourceId(path);
                if (localFile != null) {
                    final CloudFile newFile = FileProcessor.getCloudFileByName(shareFolderId, localFile.getName());
                    if (newFile != null) {
                        shareCloudFile(newFile.getSourceId(), newFile.getDownloadPage());
                    }
                }
            }
        });
    }

    private String getLocalShareFolder(final boolean create) {
        final String rootFolderId = UserUtils.getUserRootFolderId();
        if (!StringUtils.isEmpty(rootFolderId)) {
            final String shareFolderName = String.format("Shared from %s", Build.MODEL);
            final CloudFolder folder = FolderProcessor.getCloudFolderByName(rootFolderId, shareFolderName);
            if (folder != null) {
                return folder.getSourceId();
            } else if (create) {
                createFolder(rootFolderId, shareFolderName);
            }
        }
        return null;
    }

    private void createFolder(final String parentId, final String name) {
        final ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("parent_id", parentId);
        values.put("owner_id", UserUtils.getUserId());
        values.put("path", File.separator + name);
        values.put("synchronized", System.currentTimeMillis());

        final Uri uri = PlayListsTable.FOLDER_SUBFOLDERS_URI(parentId);
        final BatchOperation operation = new BatchOperation();
        operation.addInsert(uri, values, null, null);

        operation.execute(set -> SyncService.requestUploadSync());
    }

    private void createPlayingHistory(final ContentsCursor playingItem) {
        HistoryController.create(playingItem);
    }

    /**
     * Only STATE_STARTED is acted on: the current track is read from the player in the background
     * and, if there is one, added to history. Every other state is ignored.
     */
    private void updatePlayingState(final IMediaPlayer.State state) {
        switch (state) {
            case STATE_STARTED:
                Executor.runInBackgroundAsync(() -> {
                    final ContentsCursor playingItem = AudioPlayer.getInstance().getCurrentTrack();
                    if (playingItem != null) {
                        createPlayingHistory(playingItem);
                    }
                });
                break;
        }
    }

    /**
     * Likes or unlikes a track in the background. Liking a track already in the liked playlist
     * does nothing. Before inserting, the liked-tracks folder is created under the user playlists
     * folder if it is missing, or set back to "normal" if its status is "trashed". Unliking acts
     * only when the track is in the playlist. A null cursor or an empty source id does nothing.
     */
    public void setTrackFavourite(final ContentsCursor content, final boolean favourite) {
        Executor.runInBackground(() -> {
            if (content != null) {
                String sourceId = content.getSourceId();
                if (!StringUtils.isEmpty(sourceId)) {
                    if (favourite) {
                        if (FileProcessor.isTrackInFavouritePlaylist(sourceId)) {
                            return;
                        }
                        final CloudFolder likedTracksFolder = FolderProcessor.getCloudFolder(UserUtils.getLikedTracksFolderId());
                        if (likedTracksFolder == null) {
                            FolderOperations.newFolder(PackageUtils.getString(R.string.playlist_liked_tracks),
                                    UserUtils.getUserPlaylistsFolderId(), UserUtils.getLikedTracksFolderId());
                        } else if ("trashed".equals(likedTracksFolder.getStatus())) {
                            FolderOperations.updateFolderStatus(likedTracksFolder, "normal");
                        }

                        putFileInFavouritePlaylist(sourceId, content.isFromSearch());
                    } else if (FileProcessor.isTrackInFavouritePlaylist(sourceId)) {
                        removeFileFromFavouritePlaylist(sourceId);
                    }
                }
            }
        });
    }

    /**
     * Marks the track liked, then inserts its CloudFile under the liked-tracks folder with status
     * "normal". Search results first have their global request parameters reset. After the batch
     * runs, the folder's file and child counts are fixed and a BottomPlayerFavEvent is posted. If
     * no CloudFile is found, only the like itself is recorded.
     */
    private void putFileInFavouritePlaylist(final String sourceId, final boolean fromSearch) {
        LikeFileController.getInstance().like(sourceId);

        CloudFile file = FileProcessor.getCloudFile(sourceId, fromSearch);
        if (file != null) {
            if (fromSearch) {
                file.resetGlobalRequestParams();
            }

            final String favourite = UserUtils.getLikedTracksFolderId();

            file.setParentId(favourite);
            file.setStatus("normal");

            BatchOperation batchOperation = new BatchOperation();
            FileOperations.insertFile(file, true, batchOperation);
            batchOperation.execute(set -> {
                FolderOperations.fixNumFilesAndChildren(favourite, false);
                BusProvider.getInstance().post(new BottomPlayerFavEvent(sourceId));
            });

            LikeFileController.getInstance().showToastAndChange(sourceId);
        }
    }

    /**
     * Unlikes the track and deletes it from the liked-tracks folder in a batch. Afterwards the
     * counts are fixed, and the folder itself is deleted once it holds 0 files. Nothing is deleted
     * when the liked folder id is empty.
     */
    private void removeFileFromFavouritePlaylist(final String sourceId) {
        LikeFileController.getInstance().unlike(sourceId);

        final String parentId = UserUtils.getLikedTracksFolderId();
        if (!StringUtils.isEmpty(parentId)) {
            final BatchOperation batchOperation = new BatchOperation();
            FileOperations.deleteFileFromBase(parentId, sourceId, true, batchOperation);
            batchOperation.execute(set -> {
                FolderOperations.fixNumFilesAndChildren(parentId, false);

                final CloudFolder likedTracks = FolderProcessor.getCloudFolder(UserUtils.getLikedTracksFolderId());
                if (likedTracks != null && likedTracks.getNumFiles() == 0) {
                    FolderProcessor.deleteFolder(likedTracks);
                }
                BusProvider.getInstance().post(new BottomPlayerFavEvent(sourceId));
            });
        }
    }

    /**
     * Removes every item in the liked-tracks folder in one background batch, and callback receives
     * the batch result. The LIKED cache is cleared after execute is called.
     */
    public void removeFavouritePlaylist(final BatchOperation.OnResultCallback callback) {
        Executor.runInBackground(() -> {
            BatchOperation batchOperation = new BatchOperation();
            final String sourceId = UserUtils.getLikedTracksFolderId();
            FolderOperations.deleteFolderContentsFromBaseBySourceId(sourceId, batchOperation);

            batchOperation.execute(callback);

            FileCache.getInstance().clearCache(CacheType.LIKED);
        });
    }

    /**
     * Only shows the clear-liked-tracks confirmation, with request id 6; nothing is removed here.
     */
    private void initRemoveFavouritePlaylist(final FragmentActivity activity) {
        ConfirmationDialog.showDialog(activity.getSupportFragmentManager(), 6,
                PackageUtils.getString(R.string.clear_liked_tracks),
                PackageUtils.getString(R.string.dialog_confirm_clear_liked_tracks), null, null, null);
    }
}
