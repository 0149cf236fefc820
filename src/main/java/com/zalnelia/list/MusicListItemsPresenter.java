/*
 * Builds a ListView of music rows and fills each row from the cursor's current position. An
 * adapter, set through setItemsAdapter, calls createItemView and bind for rows and the header
 * methods for group or search headers, while setCursor hands new data to that adapter. bind picks
 * a row template from the cursor and fills the row's text, thumbnail and play state by comparing
 * ids against the shared AudioPlayer instance. It then wires click, long-click, overflow and
 * play-button handlers that report to an OnItemInteractionListener held only through a weak
 * reference. A scroll listener shows footer progress at the list end unless a cursor swap is under
 * way, and onViewRecycled detaches most handlers that bind attached.
 */
package com.zalnelia.list;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zalnelia.R;
import com.zalnelia.app.SelectFolderActivity;
import com.zalnelia.app.SelectFromLibraryActivity;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.components.AudioPlayer;
import com.zalnelia.controllers.ItemInteractionController;
import com.zalnelia.core.ComplexContentsCursor;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.GroupedContentsCursor;
import com.zalnelia.core.HistoryContentsCursor;
import com.zalnelia.download.Helpers;
import com.zalnelia.executor.Executor;
import com.zalnelia.provider.CloudUriMatcher;
import com.zalnelia.provider.tables.HistoryTable;
import com.zalnelia.utils.ConvertUtils;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;
import com.zalnelia.views.GroupHeaderView;
import com.zalnelia.views.ListFooterView;
import com.zalnelia.views.items.IItemsAdapter;
import com.zalnelia.views.items.IItemsPresenter;
import com.zalnelia.views.items.list.ListItemMenuView;

import java.io.File;
import java.lang.ref.WeakReference;

public class MusicListItemsPresenter implements IItemsPresenter {
    /**
     * Inflated once in the constructor and returned by getItemsView; getContext and every list
     * method below go through it, so it also supplies the Context used for new rows and resource
     * lookups.
     */
    private final ListView listView;
    /**
     * Kept so setCursor and notifyDataSetChanged can forward to it; it stays null until
     * setItemsAdapter runs, and setCursor skips the call while it is null.
     */
    private IItemsAdapter itemsAdapter;

    public static MusicListItemsPresenter createInstance(Context context) {
        return new MusicListItemsPresenter(context);
    }

    /**
     * Weak so this presenter does not keep the listener alive; every use reads it again through
     * getItemInteractionListener, which yields null both when none was set and when the referent
     * has been collected.
     */
    private WeakReference<OnItemInteractionListener> onItemInteractionListener;

    public OnItemInteractionListener getItemInteractionListener() {
        return (onItemInteractionListener != null) ? onItemInteractionListener.get() : null;
    }

    /**
     * True only while setCursor is handing a cursor to the adapter; onScroll returns early in that
     * window so scroll callbacks caused by the data swap do not toggle the footer progress.
     */
    private boolean isCursorChanged;

    public MusicListItemsPresenter(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listView = (ListView) inflater.inflate(R.layout.view_items_list, null);
        // With tablet-mode resources a transparent, non-selectable header of the items margin
        // height is inserted as top spacing; as a real list header it is counted in ListView
        // positions such as getFirstVisiblePosition and setSelection.
        boolean isTablet = context.getResources().getBoolean(R.bool.items_view_tablet_mode);
        if (isTablet) {
            View headerView = new View(context);
            headerView.setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.items_view_margin));
            headerView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            listView.addHeaderView(headerView, null, false);
            listView.setHeaderDividersEnabled(false);
        }

        // The footer stays attached at all times; only its progress indicator is switched, from
        // onScroll.
        final ListFooterView footerView = new ListFooterView(context);
        listView.addFooterView(footerView);
        listView.setFooterDividersEnabled(false);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (isCursorChanged) {
                    return;
                }

                // Reached when the last visible item is the last adapter item, e.g. first 10 plus
                // visible 5 equals total 15. total > 1 rules out a list holding only the footer,
                // and the listener's showLoadNextData decides the rest; if the field is null the
                // footer is left untouched, but if only the referent is gone progress is hidden.
                if (first + visible == total && onItemInteractionListener != null) {
                    boolean show = total > 1
                            && getItemInteractionListener() != null
                            && getItemInteractionListener().showLoadNextData();
                    footerView.setProgressVisible(show);
                }
            }
        });
    }

    @Override
    public View getItemsView() {
        return listView;
    }

    /**
     * Returns the Context the list view was inflated with, which is the one given to the
     * constructor.
     */
    private Context getContext() {
        return getItemsView().getContext();
    }

    @Override
    public View createItemView() {
        return new MusicListItemView(getContext());
    }

    @Override
    public View createHeaderView() {
        return new GroupHeaderView(getContext());
    }

    @Override
    public View createHeaderView(ViewGroup parent, ComplexContentsCursor cursor) {
        // Every complex header gets the fixed item header height and 0 regardless of the cursor;
        // its title is filled in later by bindHeader.
        return new ComplexHeaderView(parent.getContext(), ComplexHeaderView.itemHeaderFixedHeight, 0);
    }

    /**
     * True only when a playing source id exists and the player's parent source id equals the
     * folder id, either directly or after mapping the folder through
     * getRealSourceIdForLocalSearch. playingSourceId is tested only for emptiness; the match
     * itself is made on the parent source.
     */
    protected boolean isFolderPlaying(AudioPlayer player, String folder, String playingSourceId) {
        if (StringUtils.isEmpty(playingSourceId)) {
            return false;
        }

        String parentSourceId = player.getParentSourceId();
        if (StringUtils.isEmpty(parentSourceId)) {
            return false;
        }

        return StringUtils.equals(parentSourceId, folder)
                || StringUtils.equals(parentSourceId, LocalFileUtils.getRealSourceIdForLocalSearch(folder));
    }

    /**
     * Fills one recycled row for the cursor's current position. Since views are reused, each path
     * must set or reset every piece of state it touches, or the previous row's play state,
     * listeners or selection would still show. Values captured in final locals are bind-time
     * snapshots used later by the click lambdas.
     */
    @Override
    public void bind(View view, final ContentsCursor cursor) {
        final MusicListItemView itemView = (MusicListItemView) view;
        final Uri contentsUri = cursor.getContentsUri();

        // History rows wrap the same cursor in HistoryContentsCursor to read history columns;
        // historyCursor stays null otherwise, so every later use of it sits behind fromHistory.
        final boolean fromHistory = contentsUri != null && CloudUriMatcher.isFromHistory(contentsUri);

        HistoryContentsCursor historyCursor = fromHistory ? new HistoryContentsCursor(cursor) : null;
        HistoryTable.HistoryType historyType = fromHistory ? historyCursor.getHistoryType() : HistoryTable.HistoryType.NONE;

        final int position = cursor.getPosition();
        final String currentSourceId = cursor.getSourceId();
        final String parentId = cursor.getParentId();
        final boolean isFile = cursor.isFile();

        boolean selected = getItemInteractionListener() != null && getItemInteractionListener().isSelected(parentId, currentSourceId, isFile);

        // A non-file counts as a folder for showPlayButtonOnly when it comes from history or its
        // parent is the user playlists folder.
        boolean isFolder = !isFile && (fromHistory || UserUtils.isFolderForUserPlaylists(parentId));

        String name = cursor.getName();

        String trackTitle = null;
        // artist & title (id3 tags)
        if (isFile) {
            trackTitle = cursor.getId3TitleIfExists();
        }

        AudioPlayer player = AudioPlayer.getInstance();

        String sourceId = player.getSourceId();

        boolean isPlaying = player.isPlaying();
        boolean isPaused = player.isPaused();
        // The row is current when the player is playing or paused and its source id equals this
        // row's; several folder templates below recompute or ignore this value.
        boolean playingCurrent = (isPlaying || isPaused) && StringUtils.equals(sourceId, currentSourceId);

        itemView.setSourceId(currentSourceId);
        final Template itemTemplate = MusicItemsPresenterUtils.getTemplate(cursor);
        itemView.setItemTemplate(itemTemplate);
        itemView.setOverflowButtonVisible(getItemInteractionListener() != null && getItemInteractionListener().menuVisible());

        // The tap key combines template and source id and is looked up in the shared
        // ItemInteractionController, so the tapped mark is read back from there rather than from
        // the view, which may be a recycled one.
        final String keyForTap = ItemInteractionController.getInstance().getTapKey(itemTemplate, currentSourceId);
        final boolean isTapped = isItemTapped(keyForTap);

        switch (itemTemplate) {
            // Track templates show title, artist and a formatted duration; of these only TRACK
            // also passes a 1-based number, e.g. cursor position 4 shows 5.
            case DEEZER_TRACK:
                itemView.setTemplateTrackPlaylist(
                        trackTitle,
                        cursor.getId3Artist(),
                        ConvertUtils.secondsToTime(cursor.getId3Duration()));
                itemView.setPlaying(playingCurrent, isTapped, isPlaying);
                itemView.setFavourite(false, false);
                itemView.initThumbnailImageView(cursor, R.drawable.icon_list_thumbnail_track);
                break;

            // The count adds sub-folders and files, e.g. 2 and 10 give 12, and the second line
            // shows only when that sum is positive; the overflow bar is hidden for the two
            // discovery top history types.
            case PLAYLIST_IN_SEARCH:
                boolean playingPlaylist = isFolderPlaying(player, currentSourceId, sourceId);
                itemView.setTemplatePlaylist(
                        name,
                        cursor.getFolderChildrenCount() + cursor.getNumFiles(),
                        false,
                        playingPlaylist, isPlaying);
                itemView.initThumbnailImageView(
                        cursor,
                        R.drawable.icon_navmenu_playlists,
                        PackageUtils.getAppProperties().searchPlaylistsCoversEnabled().get());
                itemView.showSecondLine(cursor.getFolderChildrenCount() + cursor.getNumFiles() > 0);
                itemView.showOverflowBar(historyType != HistoryTable.HistoryType.DISCOVERY_TOP_PLAYLISTS && historyType != HistoryTable.HistoryType.DISCOVERY_TOP_RADIO);
                break;

            case TRACK:
                itemView.setTemplateTrackPlaylist(
                        trackTitle,
                        cursor.getId3Artist(),
                        cursor.getPosition() + 1,
                        ConvertUtils.secondsToTime(cursor.getId3Duration()));
                itemView.setPlaying(playingCurrent, isTapped, isPlaying);
                itemView.setFavourite(false, false);
                itemView.initThumbnailImageView(cursor, R.drawable.icon_list_thumbnail_track);
                break;

            case TRACK_IN_SEARCH:
                itemView.setTemplateTrackPlaylist(
                        trackTitle,
                        cursor.getId3Artist(),
                        ConvertUtils.secondsToTime(cursor.getId3Duration()));
                itemView.setPlaying(playingCurrent, isTapped, isPlaying);
                itemView.setFavourite(false, false);
                itemView.initThumbnailImageView(cursor, R.drawable.icon_list_thumbnail_track);
                break;

            case LOCAL_TRACK:
                String localArtist = cursor.getId3Artist();
                int localDuration = cursor.getId3Duration();
                // A local track whose file is missing gets the not-found template and a forced
                // idle play state, so it does not show as playing even if its id matches the
                // player.
                if (!Helpers.fileExists(cursor.getLocalPath())) {
                    itemView.setTemplateLocalTrackNotFound(
                            trackTitle,
                            localArtist);
                    itemView.setPlaying(false, false, false);
                    itemView.initThumbnailImageView(R.drawable.icon_list_track_not_found);
                } else {
                    itemView.setTemplateLocalTrack(
                            trackTitle,
                            localArtist,
                            ConvertUtils.secondsToTime(localDuration));
                    itemView.setPlaying(playingCurrent, isTapped, isPlaying);
                    itemView.initThumbnailImageView(cursor, R.drawable.icon_list_thumbnail_track);
                }
                break;

            case LOCAL_FOLDER:
                itemView.setTemplateFolders(name, MusicItemsPresenterUtils.getChildCountStr(cursor.getNumSupportFiles()));
                // A local folder is marked playing when the player's local file path starts with
                // this folder's path as returned by includeTrailPathSeparator; with no local file
                // playing the row is set idle.
                if ((isPlaying || isPaused) && LocalFileUtils.isLocalFileId(sourceId)) {
                    File currentFile = LocalFileUtils.getLocalFileBySourceId(sourceId);
                    playingCurrent = currentFile != null && currentFile.getPath().startsWith(Helpers.includeTrailPathSeparator(cursor.getPath()));
                    itemView.setPlaying(playingCurrent, isTapped, isPlaying);
                } else {
                    itemView.setPlaying(false, false, false);
                }

                itemView.initThumbnailImageView(R.drawable.icon_list_thumbnail_folder);
                break;

            case DEEZER_ARTIST:
                int childCount;
                boolean playingArtist = false;
                // From history the count comes from the history record and play state is checked;
                // otherwise the folder child count is used and play state is always false.
                // childCount also decides whether the play button is usable.
                if (fromHistory) {
                    childCount = historyCursor.getHistoryCount();
                    playingArtist = isFolderPlaying(player, currentSourceId, sourceId);
                    itemView.setTemplatePlaylist(
                            name,
                            childCount,
                            false,
                            playingArtist, isPlaying);

                } else {
                    childCount = cursor.getFolderChildrenCount();
                    itemView.setTemplateDeezerPlaylistWithAlbums(
                            name,
                            childCount,
                            false,
                            false, isPlaying);
                }

                itemView.initThumbnailImageView(
                        cursor,
                        R.drawable.icon_list_thumbnail_artist,
                        PackageUtils.getAppProperties().searchArtistsCoversEnabled().get());
                itemView.showSecondLine((fromHistory && historyCursor.getHistoryCount() > 0) || cursor.getFolderChildrenCount() > 0);

                // This template disables the row menu, unlike the other cases, which leave the
                // menu setting as the view already had it.
                itemView.setMenuEnabled(false);
                itemView.showPlayButtonOnly(isFolder, childCount > 0);
                break;

            case DEEZER_PLAYLIST:
                int iconId = R.drawable.icon_list_thumbnail_playlist;
                String playlistName = name;
                // The local-search favourites folder uses the fave icon and the localized
                // liked-tracks name in place of its cursor name.
                if (UserUtils.isLocalSearchFavouritesFolder(currentSourceId)) {
                    iconId = R.drawable.icon_list_thumbnail_fave;
                    playlistName = PackageUtils.getString(R.string.playlist_liked_tracks);
                }

                boolean playingHubPlaylist = isFolderPlaying(player, currentSourceId, sourceId);
                itemView.setTemplatePlaylist(
                        playlistName,
                        cursor.getNumFiles(),
                        false,
                        playingHubPlaylist, isPlaying);
                itemView.initThumbnailImageView(
                        cursor,
                        iconId,
                        PackageUtils.getAppProperties().searchPlaylistsCoversEnabled().get());
                itemView.showSecondLine(cursor.getNumFiles() > 0);
                itemView.showPlayButtonOnly(isFolder, cursor.getNumFiles() > 0);
                break;

            case PLAYLIST:
                boolean playingMyPlaylist = isFolderPlaying(player, currentSourceId, sourceId);
                // The two-argument getChildCountStr, whose second count is zero here, is used only
                // inside SelectFolderActivity with the DOWNLOAD dialog type; every other context
                // uses the one-argument form.
                boolean hidePlus = getContext() instanceof SelectFolderActivity && ((SelectFolderActivity) getContext()).getSelectDialogType() == SelectFolderActivity.SelectDialogType.DOWNLOAD;
                boolean hideCount = getContext() instanceof SelectFolderActivity;
                int numFiles = cursor.getNumFiles();
                int iconIdMyPlaylist = R.drawable.icon_navmenu_playlists;
                if (UserUtils.isLikedTracksPlaylist(currentSourceId)) {
                    iconIdMyPlaylist = R.drawable.icon_list_thumbnail_fave;
                    name = PackageUtils.getString(R.string.playlist_liked_tracks);
                }
                itemView.setTemplatePlaylist(
                        name,
                        (hideCount && hidePlus) ? MusicItemsPresenterUtils.getChildCountStr(numFiles, numFiles - numFiles) : MusicItemsPresenterUtils.getChildCountStr(numFiles),
                        false,
                        playingMyPlaylist, isPlaying);
                itemView.initThumbnailImageView(
                        cursor,
                        iconIdMyPlaylist,
                        true);
                // historyType is NONE for rows not from history, so the overflow bar hides only
                // for history rows of PLAYLIST type.
                itemView.showOverflowBar(historyType != HistoryTable.HistoryType.PLAYLIST);
                itemView.showPlayButtonOnly(isFolder, numFiles > 0);
                break;

            case DEEZER_ALBUM:
                boolean isPlayingAlbum = isFolderPlaying(player, currentSourceId, sourceId);
                // Text is packed so a lone value lands on the first line: with 3 folder children
                // and 12 tracks, first is "3" and second the plural text for 12; with only tracks,
                // that plural text moves to the first line; with neither, first becomes an empty
                // string and the second line is hidden.
                int childrenCount = fromHistory ? historyCursor.getHistoryCount() : cursor.getNumFiles();
                int folderChildrenCount = cursor.getFolderChildrenCount();
                String firstLine = folderChildrenCount > 0 ? String.valueOf(folderChildrenCount) : null;
                String secondLine = childrenCount > 0 ? getContext().getResources().getQuantityString(R.plurals.playlist_num_children, childrenCount, childrenCount) : null;
                if (StringUtils.isEmpty(secondLine) || StringUtils.isEmpty(firstLine)) {
                    if (!StringUtils.isEmpty(secondLine)) {
                        firstLine = secondLine;
                        secondLine = null;
                    } else {
                        firstLine = StringUtils.isEmpty(firstLine) ? "" : firstLine;
                        secondLine = null;
                    }
                }

                itemView.setTemplateAlbum(
                        name,
                        firstLine,
                        secondLine,
                        false,
                        isPlayingAlbum, isPlaying);
                itemView.initThumbnailImageView(
                        cursor,
                        R.drawable.icon_list_thumbnail_albumn,
                        PackageUtils.getAppProperties().searchAlbumsCoversEnabled().get());
                itemView.showSecondLine(!StringUtils.isEmpty(firstLine) || !StringUtils.isEmpty(secondLine));
                itemView.showPlayButtonOnly(isFolder, childrenCount > 0);
                break;

            case CATEGORY_ALBUMS:
                String album = cursor.getId3Album();
                // From history, play state compares the player's current track album with this
                // row's album instead of source ids; otherwise the source-id result stands. The
                // count comes from the history record or the tracks_cnt column, defaulting to 0.
                if (fromHistory) {
                    ContentsCursor currentTrack = player.getCurrentTrack();
                    playingCurrent = currentTrack != null && StringUtils.equals(currentTrack.getId3Album(), album);
                }
                itemView.setTemplateLibraryCategory(
                        album,
                        MusicItemsPresenterUtils.getChildCountStr(fromHistory ? historyCursor.getHistoryCount() : cursor.getInt("tracks_cnt", 0)));
                itemView.setPlaying(playingCurrent, isTapped, isPlaying);
                itemView.initThumbnailImageView(
                        cursor,
                        R.drawable.icon_list_thumbnail_albumn,
                        PackageUtils.getAppProperties().discoveryAlbumsCoversEnabled().get());
                break;

            case CATEGORY_ARTISTS:
                String artist = cursor.getId3Artist();
                // Same rule as albums, matched on the current track's artist; the thumbnail here
                // is always the static artist icon.
                if (fromHistory) {
                    ContentsCursor currentTrack = player.getCurrentTrack();
                    playingCurrent = currentTrack != null && StringUtils.equals(currentTrack.getId3Artist(), artist);
                }
                itemView.setTemplateLibraryCategory(
                        artist,
                        MusicItemsPresenterUtils.getChildCountStr(fromHistory ? historyCursor.getHistoryCount() : cursor.getInt("tracks_cnt", 0)));
                itemView.setPlaying(playingCurrent, isTapped, isPlaying);
                itemView.initThumbnailImageView(R.drawable.icon_list_thumbnail_artist);
                break;

            case CATEGORY_MY_DEVICE:
                String historyPath = fromHistory ? historyCursor.getHistoryLocalPath() : null;
                itemView.setTemplateFolders(
                        fromHistory ? LocalFileUtils.getName(historyPath) : name,
                        fromHistory ? historyPath : cursor.getPath());
                itemView.showOverflowBar(true);
                itemView.initThumbnailImageView(R.drawable.icon_list_thumbnail_folder);
                // A device folder is marked playing when the current track's contents uri carries
                // a category_value query parameter equal to this folder's path, both passed
                // through includeTrailPathSeparator; a missing track or uri leaves it false.
                if ((isPlaying || isPaused) && LocalFileUtils.isLocalFileId(sourceId)) {
                    playingCurrent = false;
                    if (player.getCurrentTrack() != null) {
                        Uri currentUri = player.getCurrentTrack().getContentsUri();
                        if (currentUri != null) {
                            String currentPath = currentUri.getQueryParameter("category_value");
                            boolean result = StringUtils.equals(Helpers.includeTrailPathSeparator(currentPath), Helpers.includeTrailPathSeparator(fromHistory ? historyPath : cursor.getPath()));
                            playingCurrent = result;
                        }
                    }
                    itemView.setPlaying(playingCurrent, isTapped, isPlaying);
                } else {
                    itemView.setPlaying(false, false, false);
                }
                break;

            case FEED_ENTRY:
                // History feed entries stand for the top hits list: playing means the current
                // track's parent id is top_hits, and the play button is enabled only for a
                // positive history count. Otherwise the entry is a single item whose title falls
                // back to trackTitle when the cursor has no id3 title.
                if (fromHistory) {

                    String categoryTitle = PackageUtils.getString(R.string.discovery_top_hits_title);
                    {
                        ContentsCursor nowPlaying = player.getCurrentTrack();
                        playingCurrent = nowPlaying != null && StringUtils.equals(nowPlaying.getParentId(), "top_hits");
                    }
                    int childrenCount2 = historyCursor.getHistoryCount();
                    itemView.setTemplateFolders(
                            categoryTitle,
                            MusicItemsPresenterUtils.getChildCountStr(childrenCount2));
                    itemView.initThumbnailImageView(
                            R.drawable.icon_navmenu_playlists);
                    itemView.setPlaying(playingCurrent, isTapped, isPlaying);
                    itemView.showPlayButtonOnly(true, childrenCount2 > 0);
                } else {
                    String feedArtist = cursor.getId3Artist();
                    String feedTitle = cursor.getId3TitleIfExists();
                    itemView.setTemplateFeedEntry(StringUtils.isEmpty(feedTitle) ? trackTitle : feedTitle, feedArtist);
                    boolean isElementPlaying = (isPlaying || isPaused) && StringUtils.equals(sourceId, currentSourceId);
                    itemView.setPlaying(isElementPlaying, isTapped, isPlaying);
                    itemView.initThumbnailImageView(
                            cursor,
                            R.drawable.icon_navmenu_playlists,
                            true);
                }
                break;

            default:
                break;

        }

        final int currentPosition = position;
        int uriMatcher = CloudUriMatcher.getInstance().match(contentsUri);
        // The my-library label is shown only for the two uri matches SEARCH_TRACKS_CATEGORY and
        // GLOBAL_SEARCH_CONTENTS whose parent is a local-search source.
        boolean showMyLib = ((uriMatcher == CloudUriMatcher.SEARCH_TRACKS_CATEGORY && CloudFolder.isLocalSearchSourceId(parentId)) || (uriMatcher == CloudUriMatcher.GLOBAL_SEARCH_CONTENTS && CloudFolder.isLocalSearchSourceId(parentId)));
        itemView.showMyLibLabel(showMyLib);

        // The anchor tag tells the menu whether the row is a folder or a file; for history rows
        // the history record's track flag decides rather than isFile.
        boolean isFolderItem = fromHistory ? !historyCursor.getHistoryIsTrack() : !isFile;
        itemView.getMenuAnchor().setTag(isFolderItem ? TAG_FOLDER : TAG_FILE);

        // The overflow click is posted to the UI thread and reads the listener again when it runs,
        // since the weak reference may clear in between; it reports the position captured at bind
        // time.
        if (getItemInteractionListener() != null && getItemInteractionListener().menuVisible()) {
            itemView.setOnOverflowButtonClick(v -> Executor.runInUIThreadAsync(() -> {
                if (getItemInteractionListener() != null)
                    getItemInteractionListener().onMenuClicked(
                            currentPosition, itemView.getMenuAnchor());
            }));
        } else {
            itemView.setOnOverflowButtonClick(null);
        }

        // Row clicks are attached only while the view reports ready; otherwise an earlier listener
        // is removed so a recycled row cannot act on stale captured ids. A click marks tappable
        // templates at once, then, posted later, either toggles selection in multi-select mode or
        // for a selectable item, flipping the view only if the listener accepts, or opens the
        // item.
        if (itemView.isReady()) {
            itemView.setOnClickListener(v -> {
                if (canBeTapped(itemTemplate)) {
                    itemView.setItemTapped(keyForTap);
                }
                Executor.runInUIThreadAsync(() -> {
                    OnItemInteractionListener listener = getItemInteractionListener();
                    if (listener != null) {
                        if (listener.multiSelectModeOn() || listener.isItemSelectable(currentSourceId, isFile)) {
                            if (listener.toggleSelection(parentId, currentSourceId, isFile)) {
                                itemView.toggleSelection();
                            }
                        } else {
                            listener.onItemSelected(itemView, currentPosition, currentSourceId);
                        }
                    }
                });
            });
        } else if (itemView.hasOnClickListeners()) {
            itemView.setOnClickListener(null);
        }

        // Unselected rows also reset the highlight and the checked state, which a recycled
        // selected view would otherwise keep.
        itemView.setSelected(selected);
        if (!selected) {
            itemView.setHighlighted(getItemInteractionListener() != null && getItemInteractionListener().isHighlighted(currentSourceId, isFile));
            itemView.setCheckedImmediate(false);
        }

        // The listener is read once into a local to decide the wiring, while each callback reads
        // the weak reference again when it fires. With no listener, play, thumbnail and long-click
        // handlers are neither attached nor cleared here.
        final OnItemInteractionListener onItemInteractionListener = getItemInteractionListener();
        if (onItemInteractionListener != null) {
            View.OnClickListener playButtonListener = v -> {
                itemView.setItemTapped(keyForTap);
                OnItemInteractionListener lis = getItemInteractionListener();
                if (lis != null) {
                    // The button id is read from the clicked view's tag_button_id tag through
                    // Executor.getIfExists, with -1 given as the fallback value.
                    lis.onItemButtonClicked(itemView, currentPosition, isFile, currentSourceId, Executor.getIfExists((Integer) v.getTag(R.id.tag_button_id), id -> id, -1));
                }
            };
            itemView.setOnPlayImageViewClick(playButtonListener);

            // With multi-select enabled and a ready view, thumbnail tap and long press both toggle
            // selection, and long press returns true to consume the event. Without multi-select
            // the thumbnail acts as the play button and selection handlers are removed.
            if (onItemInteractionListener.multiSelectEnabled()) {

                if (itemView.isReady()) {
                    // add long tap only if select mode is turned on

                    if (onItemInteractionListener.multiSelectEnabled()) {
                        itemView.setThumbnailClickListener(v -> {
                            if (getItemInteractionListener() != null) {
                                boolean multiselected = getItemInteractionListener().toggleSelection(parentId, currentSourceId, isFile);
                                if (multiselected) {
                                    itemView.toggleSelection();
                                }
                            }
                        });
                        itemView.setOnLongClickListener(v -> {
                            if (getItemInteractionListener() != null) {
                                boolean multiselected = getItemInteractionListener().toggleSelection(parentId, currentSourceId, isFile);
                                if (multiselected) {
                                    itemView.toggleSelection();
                                }
                            }
                            return true;
                        });
                    }
                } else {
                    itemView.setThumbnailClickListener(null);
                    itemView.setOnLongClickListener(null);
                }
            } else {
                itemView.setOnThumbnailImageViewClick(playButtonListener);
                itemView.setThumbnailClickListener(null);
                itemView.setOnLongClickListener(null);
            }
        }
    }

    /**
     * Group headers show only the cursor's name.
     */
    @Override
    public void bindHeader(View view, GroupedContentsCursor cursor) {
        ((GroupHeaderView) view).setTitle(cursor.getName());
    }

    @Override
    public void bindHeader(View view, ComplexContentsCursor cursor) {
        ComplexHeaderView complexHeaderView = (ComplexHeaderView) view;
        // Only the local and cloud search header types get a title; other types keep whatever text
        // the view had, while header progress is hidden for every type.
        switch (cursor.getViewType()) {
            case LOCAL_SEARCH_HEADER:
                complexHeaderView.updateHidden(PackageUtils.getString(R.string.search_results_local_header), false);
                break;
            case CLOUD_SEARCH_HEADER:
                complexHeaderView.updateHidden(PackageUtils.getString(R.string.search_results_cloud_header), false);
                break;
            default:
                break;
        }

        complexHeaderView.setHeaderProgressVisible(false);
    }

    /**
     * Detaches callbacks that bind or the view may hold so a recycled row keeps no lambdas
     * capturing old ids or the listener; row click and long-click listeners are not cleared here
     * and are left to bind.
     */
    @Override
    public void onViewRecycled(View view) {
        if (view instanceof MusicListItemView) {
            MusicListItemView itemView = (MusicListItemView) view;
            itemView.setOnOverflowButtonClick(null);
            itemView.setFavouriteButtonCallback(null);
            itemView.setOnThumbnailImageViewClick(null);
            itemView.setOnPlayImageViewClick(null);
            itemView.setThumbnailClickListener(null);
            itemView.setProgressUpdateCallback(null);
        }
    }

    /**
     * The callback is ignored; this presenter opens row menus through the listener's onMenuClicked
     * instead.
     */
    @Override
    public void setMenuCallback(ListItemMenuView.IMenuCallback menuCallback) {
    }

    /**
     * The same adapter is set on the ListView, so it serves both as the list's data source and as
     * the target of setCursor and notifyDataSetChanged.
     */
    @Override
    public void setItemsAdapter(IItemsAdapter adapter) {
        itemsAdapter = adapter;
        ((android.widget.ListView) getItemsView()).setAdapter(itemsAdapter);
    }

    @Override
    public void setOnItemInteractionListener(OnItemInteractionListener listener) {
        // A null listener drops the reference entirely, which also stops onScroll from touching
        // the footer.
        if (listener != null) {
            this.onItemInteractionListener = new WeakReference<>(listener);
        } else {
            this.onItemInteractionListener = null;
        }
    }

    @Override
    public void setCursor(Cursor cursor) {
        // The flag is reset in finally so an exception from the adapter cannot leave onScroll
        // suppressed; with no adapter yet the cursor is not passed anywhere.
        this.isCursorChanged = true;
        try {
            if (itemsAdapter != null) {
                itemsAdapter.setCursor(cursor);
            }
        } finally {
            this.isCursorChanged = false;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        itemsAdapter.notifyDataSetChanged();
    }

    /**
     * setSelection takes list positions, which include the tablet spacer header when one was
     * added.
     */
    @Override
    public void navigateToPosition(int position) {
        ((ListView) getItemsView()).setSelection(position);
    }

    @Override
    public void setPlaceHolder(View view) {
        ((ListView) getItemsView()).setEmptyView(view);
    }

    @Override
    public int getFirstVisiblePosition() {
        return ((ListView) getItemsView()).getFirstVisiblePosition();
    }

    /**
     * Only the five track-like templates can get the tapped mark, and none can while the context
     * is SelectFromLibraryActivity.
     */
    private boolean canBeTapped(Template template) {
        if (getContext() instanceof SelectFromLibraryActivity) {
            return false;
        }

        switch (template) {
            case DEEZER_TRACK:
            case TRACK:
            case TRACK_IN_SEARCH:
            case FEED_ENTRY:
            case LOCAL_TRACK:
                return true;
        }
        return false;
    }

    /**
     * Reads tapped state from the shared controller using the key built by getTapKey in bind.
     */
    private boolean isItemTapped(String key) {
        return ItemInteractionController.getInstance().isItemTapped(key);
    }
}
