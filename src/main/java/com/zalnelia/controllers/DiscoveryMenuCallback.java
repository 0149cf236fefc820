/*
 * Sets up and handles the popup menu for discovery list items. The holder supplies the activity
 * and the contents cursor when a call is made. onCreateItemMenu inflates the menu, moves the
 * cursor to the row, and sets which items show based on whether the row is a feed entry, a file or
 * a folder, and on folder types. onItemMenuSelected moves the cursor to the row, sends an
 * analytics event through sendGA, and hands the click to ContentsLogic.
 */
package com.zalnelia.controllers;

import android.view.Menu;

import androidx.fragment.app.FragmentActivity;

import com.zalnelia.activities.ArtistActivity;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObject;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.logic.ContentsLogic;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.items.list.ListItemMenuView;

public class DiscoveryMenuCallback implements ListItemMenuView.IMenuCallback {

    /**
     * Either getter may return null; both menu methods then do nothing beyond their null checks.
     */
    public interface IDiscoveryMenuHolder {
        FragmentActivity getHolderActivity();

        ContentsCursor getHolderContentsCursor();
    }

    protected IDiscoveryMenuHolder mDiscoveryMenuHolder;

    public DiscoveryMenuCallback(IDiscoveryMenuHolder holder) {
        mDiscoveryMenuHolder = holder;
    }

    @Override
    public void onCreateItemMenu(int position, Menu menu) {
        // Without a holder no menu is inflated at all.
        if (mDiscoveryMenuHolder == null) {
            return;
        }
        final FragmentActivity activity = mDiscoveryMenuHolder.getHolderActivity();
        if (activity != null) {
            // The menu is inflated before the cursor check. If the row cannot be reached, every
            // item keeps its visibility from the menu resource.
            activity.getMenuInflater().inflate(R.menu.discovery_popup_menu, menu);
            ContentsCursor cursor = mDiscoveryMenuHolder.getHolderContentsCursor();
            if (cursor != null && cursor.moveToPosition(position)) {
                final String parentId = cursor.getParentId();
                final boolean isFile = cursor.isFile();
                // The parent type is looked up only when there is a parent id, and it is used only
                // for files.
                int parentFolderType = CloudFolder.FOLDER_TYPE_UNKNOWN;
                if (!StringUtils.isEmpty(parentId)) {
                    parentFolderType = CloudFolder.getFolderType(cursor.getParentId());
                }
                boolean hasAddToLibrary = false;
                if (CloudObject.isFeedEntrySourceId(cursor.getSourceId())) {
                    // For feed entries, only these three items are adjusted. Save to playlists,
                    // shuffle play and add to library keep their visibility from the resource.
                    ViewUtils.setMenuVisible(menu, R.id.menu_find_similar_tracks, true);
                    ViewUtils.setMenuVisible(menu, R.id.menu_add_to_playlist, isFile);
                    ViewUtils.setMenuVisible(menu, R.id.menu_share_link, false);
                } else {
                    boolean hasAddToPlaylist = false;
                    boolean hasPlaylistsImport = false;
                    boolean hasAlbumShuffle = false;
                    boolean hasPlaylistShuffle = false;
                    // For folders, their own type decides what is offered: FOLDER_TYPE_CLOUD_PLAYLIST,
                    // FOLDER_TYPE_DEEZER_PLAYLISTS and FOLDER_TYPE_DEEZER_RADIOS give import plus
                    // shuffle, and FOLDER_TYPE_DEEZER_ALBUMS gives add to playlist plus shuffle.
                    if (!isFile) {
                        int folderType = CloudFolder.getFolderType(cursor.getSourceId());
                        switch (folderType) {
                            case CloudFolder.FOLDER_TYPE_CLOUD_PLAYLIST:
                                hasPlaylistsImport = true;
                                hasPlaylistShuffle = true;
                                break;
                            case CloudFolder.FOLDER_TYPE_DEEZER_ALBUMS:
                                hasAddToPlaylist = true;
                                hasAlbumShuffle = true;
                                break;
                            case CloudFolder.FOLDER_TYPE_DEEZER_PLAYLISTS:
                            case CloudFolder.FOLDER_TYPE_DEEZER_RADIOS:
                                hasPlaylistsImport = true;
                                hasPlaylistShuffle = true;
                                break;
                            default:
                                // For folder types not listed above, the parent id decides. Inside
                                // a local search album the folder gets add to playlist and
                                // shuffle, and inside a local search playlist it gets shuffle
                                // only.
                                if (CloudFolder.isLocalSearchAlbum(cursor.getParentId())) {
                                    hasAddToPlaylist = true;
                                    hasAlbumShuffle = true;
                                } else if (CloudFolder.isLocalSearchPlaylist(cursor.getParentId())) {
                                    hasPlaylistShuffle = true;
                                }
                                break;
                        }
                    } else {
                        // For files, add to library is offered only when the parent folder's type
                        // is FOLDER_TYPE_CLOUD_PLAYLIST or FOLDER_TYPE_DEEZER_ALBUMS; with an empty
                        // parentId the type stays FOLDER_TYPE_UNKNOWN and nothing is added.
                        switch (parentFolderType) {
                            case CloudFolder.FOLDER_TYPE_CLOUD_PLAYLIST:
                            case CloudFolder.FOLDER_TYPE_DEEZER_ALBUMS:
                                hasAddToLibrary = true;
                                break;
                        }
                    }
                    // Find similar is offered for files only. Add to playlist is offered for
                    // files, and for folders that set hasAddToPlaylist.
                    ViewUtils.setMenuVisible(menu, R.id.menu_find_similar_tracks, isFile);
                    ViewUtils.setMenuVisible(menu, R.id.menu_add_to_playlist, isFile || hasAddToPlaylist);
                    ViewUtils.setMenuVisible(menu, R.id.menu_save_to_playlists, hasPlaylistsImport);
                    // Shuffle is hidden for files. A folder shows it only when at least one flag
                    // is set, so a CLOUD_PLAYLIST folder shows it and a folder of an unlisted type
                    // outside local search does not.
                    ViewUtils.setMenuVisible(menu, R.id.menu_shuffle_play,
                            isFile || (!hasPlaylistsImport && !hasAlbumShuffle && !hasPlaylistShuffle) ?
                                    false : true);
                    // Share is hidden on both non-feed paths as well.
                    ViewUtils.setMenuVisible(menu, R.id.menu_share_link, false);
                    ViewUtils.setMenuVisible(menu, R.id.menu_add_to_library, hasAddToLibrary);
                }
            }
        }
    }

    @Override
    public boolean onItemMenuSelected(int position, int itemId) {
        if (mDiscoveryMenuHolder == null) {
            return false;
        }
        FragmentActivity activity = mDiscoveryMenuHolder.getHolderActivity();
        ContentsCursor cursor = mDiscoveryMenuHolder.getHolderContentsCursor();
        // moveToPosition must succeed first, so sendGA and the dispatch both read the selected
        // row. Analytics is sent before the action runs, and the result of ContentsLogic decides
        // whether the click counts as handled.
        if (activity != null && cursor != null && cursor.moveToPosition(position)) {
            sendGA(activity, cursor, itemId);
            return ContentsLogic.getInstance().dispatchOnMenuItemClick(activity, itemId, position, cursor);
        }
        return false;
    }

    /**
     * Only reached with a non-null activity and a cursor already on the selected row. Artist
     * screens log events with a category and action, while other screens log their class name with
     * "Discovery".
     */
    protected void sendGA(FragmentActivity activity, ContentsCursor cursor, int itemId) {
        if (activity instanceof ArtistActivity) {
            // File rows log nothing when they have no parent id.
            if (cursor.isFile()) {
                if (!StringUtils.isEmpty(cursor.getParentId())) {
                    final String parentId = cursor.getParentId();
                    // The category starts as "Artist" and changes only for three parent types. For
                    // example, a track under a DEEZER_ALBUMS parent logs "Album", and one under a
                    // DEEZER_RADIOS parent stays "Artist".
                    String category = "Artist";
                    final int folderType = CloudFolder.getFolderType(parentId);
                    switch (folderType) {
                        case CloudFolder.FOLDER_TYPE_CLOUD_PLAYLIST:
                            category = "Playlist";
                            break;
                        case CloudFolder.FOLDER_TYPE_DEEZER_ALBUMS:
                            category = "Album";
                            break;
                        case CloudFolder.FOLDER_TYPE_DEEZER_PLAYLISTS:
                            category = "Playlist";
                            break;
                    }
                    // Add to account is logged with the same label as add to playlist.
                    if (itemId == R.id.menu_add_to_playlist || itemId == R.id.menu_add_to_account) {
                        GoogleAnalyticsUtils.getInstance().eventAction(category, "Track - Add to playlist");
                    } else if (itemId == R.id.menu_add_to_library) {
                        GoogleAnalyticsUtils.getInstance().eventAction(category, "Track - Add to my library");
                    } else if (itemId == R.id.menu_share_link) {
                        GoogleAnalyticsUtils.getInstance().eventAction(category, "Track - Share");
                    } else if (itemId == R.id.menu_find_similar_tracks) {
                        GoogleAnalyticsUtils.getInstance().eventAction(category, "Track - Find similar tracks");
                    }
                }
            } else {
                if (itemId == R.id.menu_add_to_playlist) {
                    GoogleAnalyticsUtils.getInstance().eventAction("Artist", "Album - Add to playlist");
                } else if (itemId == R.id.menu_save_to_playlists) {
                    GoogleAnalyticsUtils.getInstance().eventAction("Artist", "Playlist - Save to my playlists");
                } else if (itemId == R.id.menu_shuffle_play) {
                    // For shuffle, the folder's own type picks the label. Types other than these
                    // three log nothing.
                    final int folderType = CloudFolder.getFolderType(cursor.getSourceId());
                    switch (folderType) {
                        case CloudFolder.FOLDER_TYPE_DEEZER_ALBUMS:
                            GoogleAnalyticsUtils.getInstance().eventAction("Artist", "Album - Shuffle play");
                            break;
                        case CloudFolder.FOLDER_TYPE_CLOUD_PLAYLIST:
                        case CloudFolder.FOLDER_TYPE_DEEZER_PLAYLISTS:
                            GoogleAnalyticsUtils.getInstance().eventAction("Artist", "Playlist - Shuffle play");
                            break;
                    }
                }
            }
        } else {
            // Outside artist screens, only add to account and share are logged.
            final String screen = activity.getClass().getName();
            if (itemId == R.id.menu_add_to_account) {
                GoogleAnalyticsUtils.getInstance().eventAction(screen, "Discovery", "Add to my account");
            } else if (itemId == R.id.menu_share_link) {
                GoogleAnalyticsUtils.getInstance().eventAction(screen, "Discovery", "Share");
            }
        }
    }

}
