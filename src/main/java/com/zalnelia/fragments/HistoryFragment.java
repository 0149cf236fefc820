/*
 * Shows the listening history as a list loaded through a LoaderManager cursor loader, and lets the
 * user drill into one entry's folder without leaving the screen. The mPlaylist fields hold the
 * opened entry. changeCurrentPlaylistByCursor sets or clears them, and restartLoader then reloads
 * the list for that folder id, or the whole history when the id is empty. updateActionBar and
 * createMenuFromCursor bring the up icon, title and options menu in line with that state. Row taps
 * and row buttons reach an IItemsViewHolder, which moves the shared ContentsCursor to the row,
 * wraps it in a HistoryContentsCursor, and plays, previews, opens or drills in according to the
 * entry's history type.
 */
package com.zalnelia.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zalnelia.activities.IRootActivity;
import com.zalnelia.activities.PreviewableSplitActivity;
import com.zalnelia.adapters.ContentCursorLoader;
import com.zalnelia.adapters.ContentsAdapter;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.components.AudioPlayer;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.HistoryContentsCursor;
import com.zalnelia.executor.Executor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.logic.ContentsLogic;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.provider.tables.HistoryTable;
import com.zalnelia.provider.tables.PlayListsTable;
import com.zalnelia.provider.tables.TracksTable;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.items.IItemsPresenter;
import com.zalnelia.views.items.IMenuItem;
import com.zalnelia.views.items.ItemsView;
import com.zalnelia.views.items.list.ListItemMenuView;

/**
 * Acts as its own loader callbacks. restartLoader is first called at the end of onViewCreated,
 * after itemsView is assigned, so the loader callbacks use itemsView without a null check.
 */
public class HistoryFragment extends FragmentWithRateBar
        implements IContentFragment, LoaderManager.LoaderCallbacks<Cursor>  {
    protected ItemsView.IItemsViewHolder itemsViewHolder;
    protected ItemsView itemsView;
    /**
     * Bundle key for the folder id. restartLoader adds it only for a non-empty id, so
     * onCreateLoader reads null for the top-level history.
     */
    protected static final String LOADER_ARG_FOLDER_ID = "folder_id";
    protected LinearLayout rootView;
    /**
     * Captured in onCreateOptionsMenu. Until then it is null, and createMenuFromCursor and
     * updateOptionsMenu do nothing.
     */
    protected Menu mOptionMenu;
    /**
     * Search flag of the opened entry, passed to saveToUsersPlaylists. It is reset together with
     * the ids.
     */
    protected boolean mPlaylistFromSearch;

    /**
     * Source id of the entry currently drilled into. Null or empty means the top-level history is
     * shown. It chooses the loader URI, the back behaviour, the up icon and the action bar title.
     */
    protected String mPlaylistSourceId;
    protected String mPlaylistParentId;
    protected HistoryTable.HistoryType mPlaylistHistoryType = HistoryTable.HistoryType.NONE;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Delegates to itemsView without a null check, so it may only be called once onViewCreated has
     * assigned itemsView.
     */
    public ContentsCursor getContentsCursor() {
        return itemsView.getContentsCursor();
    }
    /**
     * Null while no cursor has been delivered to the view yet.
     */
    public Uri getContentsUri() {
        ContentsCursor contentsCursor = getContentsCursor();
        if (contentsCursor != null) {
            return contentsCursor.getContentsUri();
        }

        return null;
    }

    /**
     * Null before the view is created.
     */
    public String getSelectedSourceId() {
        if (itemsView != null) {
            return itemsView.getSelectedItemSourceId();
        }

        return null;
    }

    public void setSelectedSourceId(String sourceId) {
        if (itemsView != null) {
            itemsView.setSelectedItemSourceId(sourceId);
        }
    }

    /**
     * True only while drilled into an entry. updateActionBar uses this to choose the back arrow
     * over the menu icon.
     */
    public boolean allowToBack() {
        return !StringUtils.isEmpty(mPlaylistSourceId);
    }

    /**
     * When drilled in, this resets the options menu to the empty menu, clears the drill-in fields
     * and reloads. Clearing returns null, so restartLoader loads the full history URI. At top
     * level it returns false, which leaves back handling to the host.
     */
    public boolean onBackPressed() {
        if (StringUtils.isNotEmpty(mPlaylistSourceId)) {
            Executor.doIfExists(getActivity(), activity -> createMenuFromCursor(activity, mOptionMenu, null, true));
            restartLoader(changeCurrentPlaylistByCursor(null));

            return true;
        } else {
            return false;
        }
    }

    /**
     * The id comes from the URI hash, so each folder URI gets its own loader id and the top-level
     * history keeps one fixed id.
     */
    private int getLoaderId(String folderId) {
        return Math.abs(getLoaderUri(folderId).hashCode());
    }

    /**
     * A null or empty id gives the whole history. Otherwise it gives the history filtered by
     * parent id and by the app's mime types.
     */
    private Uri getLoaderUri(String folderId) {
        Uri uri;

        if (!StringUtils.isEmpty(folderId)) {
            uri = HistoryTable.HISTORY_CONTENT_URI_PARENT_ID(folderId, UserUtils.getAppMimeTypes());
        } else {
            uri = HistoryTable.HISTORY_CONTENT_URI();
        }

        return uri;
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // args is never null here because restartLoader always passes a Bundle. A missing key
        // yields null, which getLoaderUri treats as the top level.
        String folderId = args.getString(LOADER_ARG_FOLDER_ID);

        // Built on the application context, with no projection, selection, selection arguments or
        // sort order.
        return new ContentCursorLoader(
                PackageUtils.getAppContext(),
                getLoaderUri(folderId),
                null, null, null, null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results that arrive after the fragment is detached are dropped.
        if (getActivity() == null) {
            return;
        }

        if (data == null) {
            return;
        }

        ContentsCursor contentsCursor;

        // Wraps plain cursors so the items view always receives a ContentsCursor.
        if (! (data instanceof ContentsCursor)) {
            contentsCursor = new ContentsCursor(data);
        } else {
            contentsCursor = (ContentsCursor) data;
        }

        itemsView.setRefreshing(false);
        itemsView.setViewMode(ItemsView.ViewMode.LIST);
        itemsView.setCursor(contentsCursor);

        // The placeholder is shown only for empty results. restartLoader hides it before each
        // reload, so a non-empty result leaves it hidden.
        if (data.getCount() == 0) {
            showPlaceholder();
        }
    }

    private void showPlaceholder() {
        if (itemsView != null) {
            itemsView.setShowProgressOnEmptyData(false);
            itemsView.setPlaceHolder(R.drawable.placehldrs_library, R.string.placeholder_no_discovery, 0);
        }
    }

    /**
     * Progress-on-empty follows the user-visible hint. Passing zeros clears the placeholder image
     * and text.
     */
    private void hidePlaceholder() {
        if (itemsView != null) {
            itemsView.setShowProgressOnEmptyData(getUserVisibleHint());
            itemsView.setPlaceHolder(0, 0, 0);
        }
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // LoaderManager calls this when the old data is about to become unavailable, so the view
        // drops its reference to the cursor.
        itemsView.setCursor(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout root must be a LinearLayout because of the cast. onViewCreated looks the
        // items view up inside it.
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_history, container, false);
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Maps a history entry to the URI of the content to open and logs an analytics event labelled
     * with the kind of content. For example, an ARTIST entry yields the playlist URI of its source
     * id with the label "Artist", while TOP_HITS uses the parent id instead. Any other type falls
     * to default, which sets the label to null, so it returns a null URI and logs no event.
     */
    private Uri getTargetContentUri(HistoryContentsCursor cursor) {
        Uri uri = null;
        String selectedSourceId = cursor.getHistorySourceId();
        String label = "Track";

        switch (cursor.getHistoryType()) {
            case TOP_HITS:
                uri = PlayListsTable.CONTENT_URI(cursor.getHistoryParentId());
                label = "Playlist";
                break;
            case DISCOVERY_GENRES:
            case DISCOVERY_MOODS:
            case DISCOVERY_TOP_PLAYLISTS:
                uri = PlayListsTable.CONTENT_URI(selectedSourceId);
                label = "Playlist";
                break;
            case PLAYLIST:
                uri = PlayListsTable.CONTENT_URI(selectedSourceId);
                label = "Playlist";
                break;
            case ARTIST:
                uri = PlayListsTable.CONTENT_URI(selectedSourceId);
                label = "Artist";
                break;
            case DISCOVERY_TOP_RADIO:
                uri = PlayListsTable.CONTENT_URI(selectedSourceId);
                label = "Radio";
                break;
            // Both track cases keep the initial "Track" label.
            case SEARCH_TRACKS:
                uri = TracksTable.CONTENT_URI(true, selectedSourceId);
                break;
            case LIBRARY_TRACKS:
                uri = TracksTable.FOLDER_FILE_URI(cursor.getHistoryParentId(), selectedSourceId);
                break;
            case LIBRARY_DEVICE:
                uri = TracksTable.CONTENT_LIBRARY_URI("my_device", cursor.getHistoryLocalPath(), null);
                label = "Local folder";
                break;
            case LIBRARY_ALBUM:
                uri = TracksTable.CONTENT_LIBRARY_URI("albums", cursor.getHistoryAlbum(), null);
                label = "Album";
                break;
            case LIBRARY_ARTIST:
                uri = TracksTable.CONTENT_LIBRARY_URI("artists", cursor.getHistoryArtist(), null);
                label = "Artist";
                break;
            default:
                label = null;
                break;
        }

        // Logged on every call, so each caller that resolves a URI also records an event.
        if (! StringUtils.isEmpty(label)) {
            GoogleAnalyticsUtils.getInstance().eventAction("Recently played", label);
        }

        return uri;
    }

    /**
     * Runs onPrepareOptionsMenu directly on the stored menu. Before the menu exists it does
     * nothing.
     */
    protected void updateOptionsMenu() {
        if (mOptionMenu != null) {
            onPrepareOptionsMenu(mOptionMenu);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Kept so createMenuFromCursor can later rebuild this menu in place for the opened entry.
        mOptionMenu = menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While detached, the item is reported as not handled.
        if (getActivity() == null) {
            return false;
        }

        return onOptionsItemSelected(item.getItemId());
    }

    /**
     * Home forwards to the activity's back handling. Add-to-account saves the drilled-in entry
     * using its ids, its search flag and the top-level history URI. When the activity is gone, the
     * default false is returned.
     */
    private boolean onOptionsItemSelected(int itemId) {
        return Executor.getIfExists(getActivity(), activity -> {
            if (itemId == android.R.id.home) {
                activity.onBackPressed();
                return true;
            } else if (itemId == R.id.menu_add_to_account) {
                ContentsLogic.getInstance().saveToUsersPlaylists(activity,
                        mPlaylistSourceId,
                        mPlaylistParentId,
                        mPlaylistFromSearch,
                        getLoaderUri(null));
                return true;
            }

            return false;
        }, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Runs before itemsView is looked up; it only reads the drill-in state and the action bar.
        updateActionBar();

        // Get items view from xml
        itemsView = rootView.findViewById(R.id.items_view);

        // Row popup menus are built from the row's cursor position. Selection moves the cursor
        // to the position passed in before dispatching.
        itemsView.setMenuCallback(new ListItemMenuView.IMenuCallback() {
            @Override
            public void onCreateItemMenu(int position, Menu menu) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                ContentsCursor cursor = getContentsCursor();
                // The cursor is shared with the list, so moving it changes the row others read. A
                // menu is built only when the position exists.
                if (cursor != null && cursor.moveToPosition(position)) {
                    HistoryContentsCursor historyContentsCursor = new HistoryContentsCursor(cursor);
                    createMenuFromCursor(activity, menu, historyContentsCursor, true);
                }
            }

            @Override
            public boolean onItemMenuSelected(int position, int itemId) {
                if (getActivity() == null) {
                    return false;
                }

                ContentsCursor cursor = getContentsCursor();
                // Dispatches only when the move succeeds and the cursor reports a valid state.
                // Otherwise the selection is not handled.
                if (cursor != null && cursor.moveToPosition(position) && cursor.isValidCursorState()) {
                    return ContentsLogic.getInstance().dispatchOnMenuItemClick(getActivity(), itemId, position, cursor);
                }

                return false;
            }
        });

        // The holder handles row taps and row button clicks. The remaining hooks turn off multiple
        // selection, per-item progress and favourites.
        itemsViewHolder = new ItemsView.IItemsViewHolder() {
            @Override
            public void onItemSelected(View view, int position) {
                // Read from the tapped view on the calling thread. A view that is not an IMenuItem
                // counts as having no menu.
                boolean menuAvailable = Executor.getIfCast(view, IMenuItem.class, IMenuItem::hasItemMenu, false);

                // The cursor is moved inside the posted task, so the position is applied when the
                // task runs on the UI thread.
                Executor.runInUIThreadAsync(getActivity(), activity -> {
                    ContentsCursor cursor = itemsView.getContentsCursor();
                    if (cursor != null && cursor.moveToPosition(position)) {
                        HistoryContentsCursor historyContentsCursor = new HistoryContentsCursor(cursor);

                        if (historyContentsCursor.isValidHistoryCursor()) {
                            // cases are HistoryType ordinals
                            switch (historyContentsCursor.getHistoryType().ordinal()) {
                                // Ordinals 11 to 19 drill in. Each starts the folder playing only
                                // when the player is idle, rebuilds the options menu for the entry
                                // and reloads the list with the entry's source id.
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                    if (! AudioPlayer.getInstance().isPlaying()) {
                                        ContentsLogic.getInstance().playFolder(cursor, true);
                                    }

                                    createMenuFromCursor(activity, mOptionMenu, historyContentsCursor, menuAvailable);
                                    restartLoader(changeCurrentPlaylistByCursor(historyContentsCursor));

                                    break;
                                // Ordinal 20 always starts playback. It then returns to the
                                // top-level history, clearing the drill-in state and resetting the
                                // menu to empty.
                                case 20:
                                    GoogleAnalyticsUtils.getInstance().eventAction("Recently played", "Radio");

                                    ContentsLogic.getInstance().playFolder(cursor, true);

                                    createMenuFromCursor(activity, mOptionMenu, null, true);
                                    restartLoader(changeCurrentPlaylistByCursor(null));

                                    break;
                                // Ordinals 1 and 7 open a preview on a copy of the cursor. The
                                // copy keeps items that are not ContentsCursor and ContentsCursor
                                // items that are files. Because of the cast, the host must be a
                                // PreviewableSplitActivity.
                                case 1:
                                case 7:
                                    GoogleAnalyticsUtils.getInstance().eventAction("Recently played", "Track");
                                    ((PreviewableSplitActivity) getActivity()).openPreview(cursor.copyCursor(item -> ! (item instanceof ContentsCursor) || ((ContentsCursor) item).isFile()));

                                    break;
                                default:
                                    // Any other ordinal opens the target URI in the host, provided
                                    // it implements IRootActivity. A null URI does nothing.
                                    Uri contentUri = getTargetContentUri(historyContentsCursor);

                                    if (contentUri != null) {
                                        Executor.doIfCast(activity, IRootActivity.class, rootActivity -> rootActivity.openContentByUri(contentUri));
                                    }
                                    break;
                            }
                        } else if (cursor.isFile()) {
                            // Rows without valid history data are played as single tracks if they
                            // are files; other rows are ignored.
                            ContentsLogic.getInstance().playTrack(cursor);
                        }
                    }
                });
            }

            @Override
            public void onItemButtonClicked(View itemView, int position, boolean isFile, String sourceId, int buttonId) {
                boolean menuAvailable = Executor.getIfCast(itemView, IMenuItem.class, IMenuItem::hasItemMenu, false);

                Executor.runInUIThreadAsync(getActivity(), activity -> {
                    ContentsCursor cursor = getContentsCursor();
                    if (cursor != null && cursor.moveToPosition(position)) {
                        // The current row as its own cursor, which is what the play calls receive.
                        // A null record stops the handling.
                        ContentsCursor trackCursor = cursor.getCurrentRecord();

                        if (trackCursor != null) {
                            HistoryContentsCursor historyContentsCursor = new HistoryContentsCursor(cursor);

                            if (historyContentsCursor.isValidHistoryCursor()) {
                                switch (historyContentsCursor.getHistoryType()) {
                                    case TOP_ARTIST_ALBUM:
                                    case TOP_ALBUM:
                                    case SEARCH_PLAYLIST:
                                    case SEARCH_ARTIST:
                                    case SEARCH_ALBUM:
                                    case SEARCH_ARTISTS_ALBUM:
                                        // Play button: always starts playback. Thumbnail: starts it only
                                        // when idle, and also drills into the folder. Other values
                                        // are ignored.
                                        switch (buttonId) {
                                            case IItemsPresenter.BUTTON_PLAY_INDEX:
                                                ContentsLogic.getInstance().playFolder(trackCursor, true);

                                                break;
                                            case IItemsPresenter.BUTTON_THUMBNAIL_INDEX:
                                                if (! AudioPlayer.getInstance().isPlaying()) {
                                                    ContentsLogic.getInstance().playFolder(trackCursor, true);
                                                }

                                                createMenuFromCursor(activity, mOptionMenu, historyContentsCursor, menuAvailable);
                                                restartLoader(changeCurrentPlaylistByCursor(historyContentsCursor));

                                                break;
                                        }
                                        break;

                                    // Track rows inside searched albums and playlists ignore
                                    // button clicks.
                                    case SEARCH_ALBUM_TRACKS:
                                    case SEARCH_PLAYLIST_TRACKS:
                                        // do nothing
                                        break;

                                    default:
                                        // Points the record's notification URI at the target
                                        // content, which also logs an analytics event. The entry's
                                        // track flag then picks single-track or folder playback.
                                        trackCursor.setNotificationUri(getTargetContentUri(historyContentsCursor));

                                        if (historyContentsCursor.getHistoryIsTrack()) {
                                            ContentsLogic.getInstance().playTrack(trackCursor);
                                        } else {
                                            ContentsLogic.getInstance().playFolder(trackCursor, true);
                                        }

                                        break;
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public boolean allowMultipleSelection(String sourceId, boolean isFile) {
                return false;
            }

            @Override
            public void onItemHeaderSelected(String header) {

            }

            @Override
            public void onItemFooterSelected(int viewType) {

            }

            @Override
            public boolean showProgress(String sourceId, boolean isFile) {
                return false;
            }

            @Override
            public void onItemProgressCancelled(int position) {

            }

            @Override
            public long showContentLoading(String sourceId, boolean isFile) {
                return 0;
            }

            @Override
            public boolean showFavouritesButton(int position) {
                return false;
            }
        };

        itemsView.setItemsViewHolder(itemsViewHolder);
        // Caching progress is shown only while an item is loading.
        itemsView.setShowCachingProgress(IItemsPresenter.CachingProgress.IF_LOADING);

        // Set before the adapter is attached so an empty list shows the placeholder at once.
        // Progress-on-empty is switched to the visibility hint after the adapter is set.
        itemsView.setShowProgressOnEmptyData(false);
        itemsView.setPlaceHolder(R.drawable.placehldrs_library, R.string.placeholder_no_discovery, 0);

        itemsView.setUseSearchTable(false);

        itemsView.setDataProvider(() -> false);
        // Selected-row highlighting is enabled only when the activity is in split mode.
        itemsView.setHighlightSelectedItem(ViewUtils.splitModeEnabled(getActivity()));

        // Attach the adapter to the items view
        ContentsAdapter adapter = new ContentsAdapter(itemsView.getContext());
        itemsView.setItemsAdapter(adapter);
        itemsView.setShowProgressOnEmptyData(getUserVisibleHint());

        // Starts with the empty menu. If onCreateOptionsMenu has not run yet, mOptionMenu is null
        // and nothing happens.
        Executor.doIfExists(getActivity(), activity -> createMenuFromCursor(activity, mOptionMenu, null, true));

        // Uses the current drill-in id, so a view recreated on the same fragment instance reopens
        // the same folder.
        restartLoader(mPlaylistSourceId);
    }

    /**
     * Posted to the UI thread through the fragment. An empty id adds no key, which yields the
     * top-level URI. After the restart, the placeholder is hidden and the action bar refreshed to
     * match the new state.
     */
    protected void restartLoader(String folderId) {
        Executor.runInUIThread(this, fragment -> {
            Bundle loaderArgs = new Bundle();

            if (!StringUtils.isEmpty(folderId)) {
                loaderArgs.putString(LOADER_ARG_FOLDER_ID, folderId);
            }

            getLoaderManager().restartLoader(getLoaderId(folderId) , loaderArgs, this);

            hidePlaceholder();
            updateActionBar();
        });
    }

    /**
     * The up button is always shown; only its icon depends on allowToBack. The folder name is
     * looked up on a background thread and set as the title on the UI thread. The title falls back
     * to the listening history string when nothing is opened, the folder isn't found or its name
     * is empty.
     */
    private void updateActionBar() {
        ActionBar actionBar = Executor.getIfCast(
                getActivity(),
                AppCompatActivity.class,
                AppCompatActivity::getSupportActionBar,
                null);

        if (actionBar == null) {
            return;
        }

        actionBar.setDisplayHomeAsUpEnabled(true);

        if (allowToBack()) {
            actionBar.setHomeAsUpIndicator(R.drawable.back);
        } else {
            actionBar.setHomeAsUpIndicator(R.drawable.icon_menu);
        }

        Executor.runInBackgroundAsync(
                () -> {
                    String title = null;

                    if (StringUtils.isNotEmpty(mPlaylistSourceId)) {
                        CloudFolder cloudFolder = FolderProcessor.getCloudFolder(mPlaylistSourceId);

                        if (cloudFolder != null) {
                            title = cloudFolder.getName();
                        }
                    }

                    final String finalTitle = title;

                    Executor.runInUIThreadAsync(() -> {
                        // Skips the update if the fragment was removed while the lookup ran.
                        if (isAdded()) {
                            actionBar.setTitle(StringUtils.isEmpty(finalTitle)
                                    ?
                                    PackageUtils.getString(R.string.listening_history)
                                    :
                                    finalTitle);
                        }
                    });
                }
        );
    }

    /**
     * Copies the opened entry's source id, parent id, search flag and history type from its
     * contents row. A null cursor resets all four. It returns the new source id for restartLoader;
     * for example, null returns null, which reloads the top-level history.
     */
    protected String changeCurrentPlaylistByCursor(HistoryContentsCursor cursor) {
        if (cursor != null) {
            mPlaylistSourceId = cursor.getContentsCursor().getSourceId();
            mPlaylistParentId = cursor.getContentsCursor().getParentId();
            mPlaylistFromSearch = cursor.getContentsCursor().isFromSearch();
            mPlaylistHistoryType = cursor.getHistoryType();
        } else {
            mPlaylistSourceId = null;
            mPlaylistParentId = null;
            mPlaylistFromSearch = false;
            mPlaylistHistoryType = HistoryTable.HistoryType.NONE;
        }

        return mPlaylistSourceId;
    }
    /**
     * Rebuilds the options menu in place. With no menu available or no entry, it inflates the
     * empty menu. An invalid history row gets the file menu minus send for files, and stays
     * cleared otherwise. A valid row gets the file or folder menu by its track flag, then per-type
     * tweaks: library tracks hide add-to-library and share link, search tracks hide send, and
     * library device, album and artist retitle add-to-account as add-to-playlist.
     */
    protected void createMenuFromCursor(Activity activity,
                                        Menu menu,
                                        HistoryContentsCursor historyCursor,
                                        boolean menuAvailable) {
        if (menu == null) {
            return;
        }

        // Cleared first so repeated rebuilds don't stack items.
        menu.clear();

        if (! menuAvailable || historyCursor == null) {
            activity.getMenuInflater().inflate(R.menu.empty_menu, menu);
        } else {
            if (!historyCursor.isValidHistoryCursor()) {
                if (historyCursor.getContentsCursor().isFile()) {
                    activity.getMenuInflater().inflate(R.menu.history_file_popup_menu, menu);

                    ViewUtils.setMenuVisible(menu, R.id.menu_send_file, false);
                }

                return;
            }

            activity.getMenuInflater().inflate(historyCursor.getHistoryIsTrack()
                    ? R.menu.history_file_popup_menu
                    : R.menu.history_folder_popup_menu, menu);

            switch (historyCursor.getHistoryType()) {
                case LIBRARY_TRACKS:
                    ViewUtils.setMenuVisible(menu, R.id.menu_add_to_library, false);
                    ViewUtils.setMenuVisible(menu, R.id.menu_share_link, false);

                    break;

                case SEARCH_TRACKS:
                    ViewUtils.setMenuVisible(menu, R.id.menu_send_file, false);

                    break;

                case LIBRARY_DEVICE:
                    ViewUtils.setMenuTitle(menu, R.id.menu_add_to_account, R.string.add_to_playlist);

                    break;

                case LIBRARY_ALBUM:
                    ViewUtils.setMenuTitle(menu, R.id.menu_add_to_account, R.string.add_to_playlist);

                    break;

                case LIBRARY_ARTIST:
                    ViewUtils.setMenuTitle(menu, R.id.menu_add_to_account, R.string.add_to_playlist);

                    break;
            }
        }
    }

    @Override
    public boolean hasSearchButton() {
        return true;
    }
}
