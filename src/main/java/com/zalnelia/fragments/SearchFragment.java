/*
 * Shows search results for one category in an ItemsView, taking the query from a host activity
 * that implements ISearchContainer and loading rows through a LoaderManager from a content URI
 * keyed by the category. When the loaded cursor is empty or the list asks for more,
 * onNextDataRequested asks SyncService for the next page, starting at the current row count.
 * Drilling into artists, albums or playlists pushes a source id onto searchParentIds and rewrites
 * the category argument; back pops it, and performSearch then restarts the loader. The category
 * lives in the fragment arguments, so most methods need those arguments to be set.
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
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.lanvilor.sdk.apis.SearchRequestBuilder;
import com.zalnelia.activities.ArtistActivity;
import com.zalnelia.activities.GlobalSearchActivity;
import com.zalnelia.activities.IPreviewableActivity;
import com.zalnelia.activities.PreviewableSplitActivity;
import com.zalnelia.activities.SearchActivity;
import com.zalnelia.adapters.ContentCursorLoader;
import com.zalnelia.adapters.ContentsAdapter;
import com.zalnelia.client.CloudObject;
import com.zalnelia.core.ComplexContentsCursor;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.executor.Executor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.logic.ContentsLogic;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.provider.tables.SearchTable;
import com.zalnelia.syncadapter.ZalneLiaCategorySearch;
import com.zalnelia.syncadapter.SyncService;
import com.zalnelia.tips.TipsManager;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.CheckConnectionUtils;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.items.IItemsPresenter;
import com.zalnelia.views.items.ItemsView;
import com.zalnelia.views.items.list.ListItemMenuView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own loader callbacks, item-view holder, item-menu callback and data provider, so
 * ItemsView calls back here for taps, menus and paging.
 */
public class SearchFragment extends Fragment implements ISearchFragment, ItemsView.IItemsViewHolder, ListItemMenuView.IMenuCallback, LoaderManager.LoaderCallbacks<Cursor>, ItemsView.IDataProvider {
    private static final String TAG = "SearchFragment";

    /**
     * The category argument is rewritten at runtime by searchWithCategory, searchWithCategoryBack
     * and performSearch, so the arguments bundle holds live state, not only the creation-time
     * setup.
     */
    public static final String ARG_SEARCH_CATEGORY = "category";
    public static final String ARG_SEARCH_CATEGORY_EX = "category_ex";
    public static final String ARG_SEARCH_CATEGORY_EX_VALUE = "category_ex_value";
    public static final String ARG_SEARCH_PARENT_ID = "search_parent_id";
    public static final String ARG_SEARCH_HEADERS = "search_headers";
    public static final String ARG_SEARCH_PARENT_TITLE = "search_parent_title";

    /**
     * Of these keys, onCreateLoader reads back only the query and parents; the URI's category
     * comes from getContentsUri instead.
     */
    public static final String LOADER_ARG_QUERY = "query";
    public static final String LOADER_ARG_PARENTS = "parents";
    public static final String LOADER_ARG_COUNT = "count";
    public static final String LOADER_ARG_CATEGORY = "category";

    /**
     * Page size passed to the sync request only at the top level; once there are parent ids, -1 is
     * sent instead.
     */
    public static final int SEARCH_LIMIT = 20;

    protected RelativeLayout rootView;
    protected ItemsView itemsView;
    protected ISearchFragment.ISearchContainer searchContainer;
    protected String searchQuery;

    /**
     * Stack of drilled-into source ids, innermost last; it is replaced as a whole in
     * performSearch, and becomes null after backing out to the top level.
     */
    protected ArrayList<String> searchParentIds = new ArrayList<>();
    /**
     * Row count at which the last page was requested, or -1 when none was; a second request at the
     * same count is refused.
     */
    protected int lastLoadingOffset = -1;

    /**
     * Parent id of the first row in the current cursor; it keys savedPositionsIds.
     */
    protected String currentFolderId;
    /**
     * Maps a folder id to the first visible list position saved when leaving that folder; created
     * lazily by getSavedPositionsIds.
     */
    protected HashMap<String, Integer> savedPositionsIds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a RelativeLayout, or this cast throws.
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_search, container, false);
        // Needed so onOptionsItemSelected receives the home button.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        itemsView = rootView.findViewById(R.id.items_view);
        itemsView.setViewMode(getCurrentViewMode());
        itemsView.setMenuCallback(this);
        itemsView.setItemsViewHolder(this);
        // The view is told to read rows from the search table and to show no progress on empty
        // data, so an empty list shows a placeholder instead of a spinner.
        itemsView.setShowCachingProgress(IItemsPresenter.CachingProgress.IF_LOADING);
        itemsView.setShowProgressOnEmptyData(false);
        itemsView.setUseSearchTable(true);
        itemsView.setDataProvider(this);
        // Selected-item highlighting is only turned on in split mode, where the preview sits
        // beside the list.
        itemsView.setHighlightSelectedItem(ViewUtils.splitModeEnabled(getActivity()));
        itemsView.setItemsAdapter(new ContentsAdapter(itemsView.getContext()));
        // Three starts: with a parent id argument the playlist contents load and the title is set;
        // with no query the default placeholder shows and nothing loads; otherwise the query
        // loads.
        if (!StringUtils.isEmpty(getParentSourceId())) {
            restartLoader();
            if (!StringUtils.isEmpty(getParentTitle())) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getParentTitle());
            }
        } else if (StringUtils.isEmpty(searchQuery)) {
            showDefaultPlaceholder();
        } else {
            restartLoader();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Re-applies the container's mode, because restoring view state can leave the view in an
        // older mode.
        itemsView.setViewMode(getCurrentViewMode());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // onAttach runs before onViewCreated, so the container is set by the time
            // getCurrentViewMode reads it there.
            searchContainer = (ISearchFragment.ISearchContainer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ISearchContainer");
        }
        // A page made after its screen handed out the query (a pager makes its pages at its first
        // layout) starts with the screen's query.
        searchQuery = searchContainer.getQuery();
    }

    @Override
    public void onDetach() {
        // Listeners are unbound while rootView is still referenced; after detach the retry
        // listener is null, so placeholders set later get no retry action.
        ViewUtils.unBindListeners(rootView);
        super.onDetach();
        searchContainer = null;
        mRetryClickListener = null;
    }

    private Uri getLoaderUri(String query, ArrayList<String> parents) {
        // Builds the category URI plus query parameters; an empty query falls back to searchQuery,
        // and parents are sent joined only when present, e.g. query "rock" with parents [a, b]
        // adds both global_files_query and global_files_parents.
        Uri.Builder builder = getContentsUri().buildUpon();
        builder.appendQueryParameter("global_files_query", (StringUtils.isEmpty(query) ? searchQuery : query));
        if (!ArrayUtils.isEmpty(parents)) {
            builder.appendQueryParameter("global_files_parents", ArrayUtils.join(parents));
        }
        builder.appendQueryParameter("global_files_request_uuid", "");
        // The headers flag is appended only when enabled; otherwise the parameter is absent.
        if (isHeadersEnabled()) {
            builder.appendQueryParameter("global_search_headers", String.valueOf(true));
        }
        return builder.build();
    }

    /**
     * Returns null when the fragment has no activity; otherwise a parent id argument takes
     * priority over the query and parents passed in args.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        String parentId = getParentSourceId();
        Uri uri;
        if (StringUtils.isEmpty(parentId)) {
            uri = getLoaderUri(args.getString(LOADER_ARG_QUERY), args.getStringArrayList(LOADER_ARG_PARENTS));
        } else {
            uri = SearchTable.CONTENT_SEARCH_PLAYLISTS_CONTENTS_URI(parentId);
        }
        // The placeholder is hidden as soon as a load starts, so a stale "not found" does not stay
        // over incoming rows.
        itemsView.hidePlaceholder();
        return new ContentCursorLoader(activity, uri, null, null, null, null);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The loader id comes from the category URI, so a result from a loader of a category that
        // is no longer current is dropped here.
        if (loader.getId() != getLoaderId()) {
            return;
        }

        if (cursor != null) {
            // Every non-null cursor is wrapped before the view gets it, so getContentsCursor and
            // getParentId work on the wrapper.
            ComplexContentsCursor complexCursor = new ComplexContentsCursor(cursor);
            itemsView.setCursor(complexCursor);
            // Order matters for an empty result: offline beats every other case, then a missing
            // query, and "no results" shows only when no further page could be requested.
            if (cursor.getCount() == 0) {
                if (!CheckConnectionUtils.isOnline()) {
                    showNoConnectionPlaceholder();
                } else if (StringUtils.isEmpty(searchQuery)) {
                    showDefaultPlaceholder();
                } else if (!onNextDataRequested()) {
                    showNoResultsPlaceholder();
                }
            } else {
                // Restores the scroll position saved for this folder when its rows come back, as
                // saved by onItemSelected.
                if (complexCursor.moveToFirst()) {
                    currentFolderId = complexCursor.getParentId();
                    if (!StringUtils.isEmpty(currentFolderId) && getSavedPositionsIds().containsKey(currentFolderId)) {
                        itemsView.navigateToPosition(getSavedPositionsIds().get(currentFolderId));
                    }
                } else {
                    currentFolderId = null;
                }
                TipsManager.getInstance().getEventsLogger().onLogUpdatePosting(activity, itemsView);
            }
        } else {
            // A null cursor clears the list and placeholder; with the visible hint set,
            // hidePlaceholder turns on progress for empty data.
            itemsView.setCursor(null);
            hidePlaceholder();
        }
        Log.i(TAG, "onLoadFinished, cursor=" + cursor + ", this=" + this.toString());
        ((IPreviewableActivity) activity).notifyDataCursorChanged();
    }

    private void showDefaultPlaceholder() {
        if (itemsView != null) {
            itemsView.setShowProgressOnEmptyData(false);
            itemsView.setPlaceHolder(R.drawable.placehldrs_search_noresults, R.string.placeholder_search, R.string.placeholder_enter_query_to_search);
        }
    }

    private void showNoResultsPlaceholder() {
        if (itemsView != null) {
            itemsView.setShowProgressOnEmptyData(false);
            itemsView.setPlaceHolder(R.drawable.placehldrs_search_notfound, R.string.placeholder_search_not_found, R.string.placeholder_search_not_found_additional, R.string.button_retry, mRetryClickListener);
        }
    }

    private void showNoConnectionPlaceholder() {
        if (itemsView != null) {
            itemsView.setShowProgressOnEmptyData(false);
            // Passing 0 as the subtitle resource leaves the no-connection placeholder with no
            // second line.
            itemsView.setPlaceHolder(R.drawable.placehldrs_nointernet, R.string.placeholder_no_connection, 0, R.string.button_retry, mRetryClickListener);
        }
    }

    /**
     * Resetting the offset lets the reload request page 0 again, which the equal-offset guard
     * would otherwise refuse.
     */
    private View.OnClickListener mRetryClickListener = view -> {
        lastLoadingOffset = -1;
        restartLoader();
    };

    private void hidePlaceholder() {
        if (itemsView != null) {
            // Progress on empty data is only shown while the fragment is marked visible to the
            // user.
            itemsView.setShowProgressOnEmptyData(getUserVisibleHint());
            // Zero resources clear the placeholder.
            itemsView.setPlaceHolder(0, 0, 0);
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getActivity() == null) {
            return false;
        }
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * UNDEFINED and LIST both map to a list; any other container mode maps to a grid.
     */
    private ItemsView.ViewMode getCurrentViewMode() {
        return (searchContainer.getCurrentViewMode() == ViewMode.UNDEFINED) ?
                ItemsView.ViewMode.LIST :
                (searchContainer.getCurrentViewMode() == ViewMode.LIST ? ItemsView.ViewMode.LIST : ItemsView.ViewMode.GRID);
    }

    @Override
    public void onCreateItemMenu(int position, Menu menu) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            MenuInflater menuInflater = activity.getMenuInflater();
            // Starts from the plain search menu; folder categories switch to the folder menu, or
            // to the album menu when the category is also an album one.
            int menuId = R.menu.search_popup_menu;
            if (getSearchCategory().isFolderCategory()) {
                if (getSearchCategory().isAlbumCategory()) {
                    menuId = R.menu.search_album_popup_menu;
                } else {
                    menuId = R.menu.search_folder_popup_menu;
                }
            }
            menuInflater.inflate(menuId, menu);
        }

    }

    @Override
    public boolean onItemMenuSelected(int position, int resourceId) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        ContentsCursor cursor = getContentsCursor();
        // The cursor must still reach the tapped position; if not, the click is reported as
        // unhandled.
        if (cursor != null && cursor.moveToPosition(position)) {
            SearchActivity.saveSearchParams(searchQuery, getParentIds());
            // These two flags only pick the analytics label; ContentsLogic performs the action and
            // its result is returned.
            boolean isAlbum = CloudObject.isDeezerAlbumsSourceId(cursor.getSourceId());
            boolean isTrack = CloudObject.isDeezerTrackSourceId(cursor.getSourceId());
            if (R.id.menu_add_to_account == resourceId) {
                TipsManager.getInstance().getEventsLogger().onUserAddedToAccount();
                GoogleAnalyticsUtils.getInstance().eventAction(getActivity().getClass().getName(), "Search", isTrack ? "Track - Add to playlist" : "Add to my account");
            } else if (R.id.menu_share_link == resourceId) {
                GoogleAnalyticsUtils.getInstance().eventAction(getActivity().getClass().getName(), "Search", isTrack ? "Track - Share" : "Share");
            } else if (R.id.menu_download == resourceId) {
                GoogleAnalyticsUtils.getInstance().eventAction(getActivity().getClass().getName(), "Search", "Download");
            } else if (R.id.menu_add_to_library == resourceId) {
                GoogleAnalyticsUtils.getInstance().eventAction(getActivity().getClass().getName(), "Search", isTrack ? "Track - Add to my library" : "Save to library");
            } else if (R.id.menu_shuffle_play == resourceId) {
                GoogleAnalyticsUtils.getInstance().eventAction(getActivity().getClass().getName(), "Search", isAlbum ? "Album - Shuffle play" : "Playlist - Shuffle play");
            } else if (R.id.menu_save_to_playlists == resourceId) {
                GoogleAnalyticsUtils.getInstance().eventAction(getActivity().getClass().getName(), "Search", isAlbum ? "Album - Save to my playlists" : "Playlist - Save to my playlists");
            }
            return ContentsLogic.getInstance().dispatchOnMenuItemClick(activity, resourceId, position, cursor);
        }
        return false;
    }

    @Override
    public void onItemSelected(View view, int position) {
        // The cursor is fetched inside the posted task, so it reads whatever cursor the view holds
        // when the task runs.
        Executor.runInUIThreadAsync(getActivity(), (activity) -> {
            ContentsCursor cursor = getContentsCursor();
            if (cursor != null && cursor.moveToPosition(position)) {
                // Saves where the list was in this folder, so onLoadFinished can scroll back when
                // the same folder reloads.
                if (!StringUtils.isEmpty(currentFolderId)) {
                    getSavedPositionsIds().put(currentFolderId, itemsView.getFirstVisiblePosition());
                }

                ZalneLiaCategorySearch category = getSearchCategory();
                // Artist, album and playlist categories first try a local search folder and
                // otherwise open ArtistActivity; track, music and user rows open a preview; artist
                // albums always open ArtistActivity; any other category throws.
                switch (category) {
                    case DEEZER_ARTISTS:
                        GoogleAnalyticsUtils.getInstance().eventAction(getActivity().getClass().getName(), "Search", "Artist");
                        if (!GlobalSearchActivity.tryToOpenLocalSearchFolder(getActivity(), cursor, null)) {
                            ArtistActivity.open(getActivity(), cursor.getSourceId(), cursor.isFromSearch());
                        }
                        break;
                    case DEEZER_ALBUMS:
                        GoogleAnalyticsUtils.getInstance().eventAction(getActivity().getClass().getName(), "Search", "Album");
                        if (!GlobalSearchActivity.tryToOpenLocalSearchFolder(getActivity(), cursor, null)) {
                            ArtistActivity.open(getActivity(), cursor.getSourceId(), cursor.isFromSearch());
                        }
                        break;
                    case DEEZER_ALBUM_TRACKS:
                    case DEEZER_PLAYLIST_TRACKS:
                    case MUSIC:
                    case USER:
                        ((PreviewableSplitActivity) getActivity()).openPreview(cursor);
                        break;
                    case DEEZER_ARTIST_ALBUMS:
                        GoogleAnalyticsUtils.getInstance().eventAction(getActivity().getClass().getName(), "Search", "Album");
                        ArtistActivity.open(getActivity(), cursor.getSourceId(), cursor.isFromSearch());
                        break;
                    case DEEZER_PLAYLISTS:
                        GoogleAnalyticsUtils.getInstance().eventAction(getActivity().getClass().getName(), "Search", "Playlist");
                        if (!GlobalSearchActivity.tryToOpenLocalSearchFolder(getActivity(), cursor, null)) {
                            ArtistActivity.open(getActivity(), cursor.getSourceId(), cursor.isFromSearch());
                        }
                        break;
                    default:
                        throw new IllegalStateException("Fix open search category: " + category.name());
                }
            }
        });
    }

    @Override
    public void onItemHeaderSelected(String header) {
    }

    @Override
    public void onItemFooterSelected(int viewType) {
    }

    @Override
    public void onItemButtonClicked(View view, int position, boolean isFile, String sourceId, int buttonId) {
        Executor.runInUIThreadAsync(getActivity(), activity -> {
            ContentsCursor cursor = getContentsCursor();
            if (cursor != null && cursor.moveToPosition(position)) {
                // The item button plays folder-like rows directly; for other categories it acts
                // like a tap on the row.
                switch (getSearchCategory()) {
                    case DEEZER_ARTIST_ALBUMS:
                    case DEEZER_ALBUMS:
                    case DEEZER_PLAYLISTS:
                        ContentsLogic.getInstance().playFolder(cursor, true);
                        break;
                    default:
                        onItemSelected(view, position);
                }
            }
        });
    }

    /**
     * None of the per-item extras are used here: no content loading, no progress, no favourites
     * button, and cancel does nothing.
     */
    @Override
    public long showContentLoading(String sourceId, boolean isFile) {
        return 0;
    }

    @Override
    public boolean showProgress(String sourceId, boolean isFile) {
        return false;
    }

    @Override
    public boolean showFavouritesButton(int position) {
        return false;
    }

    @Override
    public void onItemProgressCancelled(int position) {
    }

    /**
     * Throws IllegalArgumentException when the category argument is absent or of another type;
     * every caller, toString included, depends on it being set.
     */
    protected ZalneLiaCategorySearch getSearchCategory() {
        Serializable category = getArguments().getSerializable(ARG_SEARCH_CATEGORY);
        if (!(category instanceof ZalneLiaCategorySearch)) {
            throw new IllegalArgumentException("ARG_SEARCH_CATEGORY is empty");
        }
        return (ZalneLiaCategorySearch) category;
    }

    protected String getCategoryEx() {
        return getArguments().getString(ARG_SEARCH_CATEGORY_EX);
    }

    protected String getCategoryExValue() {
        return getArguments().getString(ARG_SEARCH_CATEGORY_EX_VALUE);
    }

    /**
     * When this argument is set, the fragment lists that playlist's contents instead of searching,
     * and onBackPressed leaves back handling to the host.
     */
    protected String getParentSourceId() {
        return getArguments().getString(ARG_SEARCH_PARENT_ID);
    }

    protected String getParentTitle() {
        return getArguments().getString(ARG_SEARCH_PARENT_TITLE);
    }

    protected boolean isHeadersEnabled() {
        // Headers are off unless the argument is explicitly true.
        return getArguments().getBoolean(ARG_SEARCH_HEADERS, false);
    }

    private Bundle getLoaderArgs() {
        // Built fresh on every restart, so the loader sees the query and parents as they are when
        // the restart runs, not when it was scheduled.
        Bundle args = new Bundle();
        args.putSerializable(LOADER_ARG_CATEGORY, getSearchCategory());
        args.putString(LOADER_ARG_QUERY, searchQuery);
        args.putStringArrayList(LOADER_ARG_PARENTS, getParentIds());
        return args;
    }

    private int getLoaderId() {
        // Each category maps to its own loader id, so changing category starts a separate loader
        // rather than reusing the old one.
        return Math.abs(getContentsUri().hashCode());
    }

    protected void restartLoader() {
        if (getActivity() != null) {
            // Posted to the UI thread with no delay when visible and 500 ms otherwise; activity
            // and detached state are checked again because the fragment may detach during the
            // delay.
            Executor.runInUIThreadAsync(() -> {
                if (getActivity() != null && !isDetached()) {
                    getLoaderManager().restartLoader(getLoaderId(), getLoaderArgs(), this);
                    hidePlaceholder();
                }
            }, getUserVisibleHint() ? 0 : 500);
        }
    }

    protected void searchWithCategory(final ZalneLiaCategorySearch category, String sourceId) {
        // Sets the category first; performSearch may then replace it with the category derived
        // from the new parent stack.
        getArguments().putSerializable(ARG_SEARCH_CATEGORY, category);
        performSearch(searchQuery, putToSearchParentIds(sourceId));
    }

    protected void searchWithCategoryBack(final ZalneLiaCategorySearch category) {
        getArguments().putSerializable(ARG_SEARCH_CATEGORY, category);
        // removeLastSearchParentId may return null, in which case performSearch clears the parent
        // stack.
        performSearch(searchQuery, removeLastSearchParentId());
    }

    protected ArrayList<String> putToSearchParentIds(String sourceId) {
        // Copies the current stack and appends the id unless it is already on top, e.g. [a] with b
        // gives [a, b], and [a, b] with b stays [a, b].
        ArrayList<String> result = new ArrayList<>();
        if (!ArrayUtils.isEmpty(getParentIds())) {
            result.addAll(getParentIds());
        }
        if (ArrayUtils.isEmpty(result) || !StringUtils.equals(result.get(result.size() - 1), sourceId)) {
            result.add(sourceId);
        }
        return result;
    }

    protected ArrayList<String> removeLastSearchParentId() {
        ArrayList<String> result = getParentIds();
        // Stacks of zero or one entry return null; [a, b] returns a new list [a], leaving the
        // current stack untouched.
        if (ArrayUtils.isEmpty(result) || result.size() <= 1) {
            return null;
        }
        ArrayList<String> copy = new ArrayList<>(result);
        if (!ArrayUtils.isEmpty(copy)) {
            copy.remove(copy.size() - 1);
        }
        return copy;
    }

    @Override
    public void performSearch(String query, ArrayList<String> parentIds) {
        // Same query and same parents make this a no-op, so repeated calls do not restart the
        // loader.
        if (StringUtils.equals(searchQuery, query) && ArrayUtils.equals(getParentIds(), parentIds)) {
            return;
        }
        searchQuery = query;
        // A new query or stack restarts paging from the first page.
        lastLoadingOffset = -1;

        ZalneLiaCategorySearch category = getSearchCategory();
        // Must run before searchParentIds is replaced, because getParentIds still returns the old
        // stack that the derivation compares with the new one.
        ZalneLiaCategorySearch fixed = ZalneLiaCategorySearch.getCategoryFromParentStack(category, getParentIds(), parentIds);
        if (category != fixed) {
            getArguments().putSerializable(ARG_SEARCH_CATEGORY, fixed);
        }
        searchParentIds = parentIds;
        if (itemsView != null) {
            hidePlaceholder();
        }
        restartLoader();
    }

    protected void favoritesSearch(String query, int offset, int limit) {
        Executor.runInBackgroundAsync(() -> FileProcessor.favouriteSearch(query, offset, limit));
    }

    @Override
    public boolean onNextDataRequested() {
        ContentsCursor cursor = getContentsCursor();
        // Returns true only when a page request was made; a null cursor, or a row count equal to
        // the last requested offset, makes it return false.
        if (cursor != null && lastLoadingOffset != cursor.getCount()) {
            ArrayList<String> parentIds = getParentIds();
            SearchActivity.saveSearchParams(searchQuery, parentIds);

            ZalneLiaCategorySearch category = getSearchCategory();

            String categoryEx = getCategoryEx();
            String categoryExValue = getCategoryExValue();
            // The extra-parameter path sends its request without checking the connection; only the
            // plain path checks it first.
            if (!StringUtils.isEmpty(categoryEx) && !StringUtils.isEmpty(categoryExValue)) {
                lastLoadingOffset = cursor.getCount();
                // Example: a cursor of 20 rows with no parents requests offset 20 with limit 20;
                // with parents the limit is -1.
                SyncService.requestGlobalSearchSync(category, new SearchRequestBuilder.CategorySearchExParam[]{new SearchRequestBuilder.CategorySearchExParam(categoryEx, categoryExValue)}, searchQuery, parentIds, lastLoadingOffset, (ArrayUtils.isEmpty(parentIds) ? SEARCH_LIMIT : -1));
            } else {
                if (!CheckConnectionUtils.isOnline()) {
                    // The toast shows at most once per five seconds, and the timestamp is static,
                    // so the limit is shared by every instance.
                    if (System.currentTimeMillis() - lastNoConnectionMessageTime > TIME_BETWEEN_NO_CONNECTION_MESSAGES) {
                        lastNoConnectionMessageTime = System.currentTimeMillis();
                        ViewUtils.showToast(R.string.error_message_connection);
                    }
                    return false;
                } else {
                    lastLoadingOffset = cursor.getCount();
                    SyncService.requestGlobalSearchSync(category, null, searchQuery, parentIds, lastLoadingOffset, (ArrayUtils.isEmpty(parentIds) ? SEARCH_LIMIT : -1));
                }
            }
            // Requesting more drops this folder's saved position, so a later load does not scroll
            // back to it.
            if (!StringUtils.isEmpty(currentFolderId)) {
                getSavedPositionsIds().remove(currentFolderId);
            }
            return true;
        }
        return false;
    }

    public static final long TIME_BETWEEN_NO_CONNECTION_MESSAGES = 5 * 1000L;
    /**
     * Static, shared by every SearchFragment in the process.
     */
    private static long lastNoConnectionMessageTime;

    @Override
    public void setViewMode(ViewMode mode) {
        if (itemsView != null) {
            // GRID maps to a grid; any other mode maps to a list.
            itemsView.setViewMode((mode == ViewMode.GRID ? ItemsView.ViewMode.GRID : ItemsView.ViewMode.LIST));
        }
    }

    @Override
    public boolean hasSearchButton() {
        return false;
    }

    @Override
    public ContentsCursor getContentsCursor() {
        return itemsView != null ? itemsView.getContentsCursor() : null;
    }

    @Override
    public Uri getContentsUri() {
        // The URI depends on the category's ordinal, so reordering the enum changes both URIs and
        // loader ids.
        return SearchTable.CONTENT_SEARCH_CATEGORY_URI(getSearchCategory().ordinal());
    }

    @Override
    public String getSelectedSourceId() {
        if (itemsView != null) {
            return itemsView.getSelectedItemSourceId();
        }
        return null;
    }

    @Override
    public void setSelectedSourceId(String id) {
        if (itemsView != null) {
            itemsView.setSelectedItemSourceId(id);
        }
    }

    @Override
    public boolean allowToBack() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when it handled back by moving up one level; in parent-id mode it never
        // handles back.
        if (!StringUtils.isEmpty(getParentSourceId())) {
            return false;
        }
        ZalneLiaCategorySearch category = getSearchCategory();
        switch (category) {
            case DEEZER_ALBUM_TRACKS:
                // One parent: album opened from album search; two parents: album opened from an artist
                ArrayList<String> parentIds = getParentIds();
                // Parent stacks that are null, empty or longer than two fall through and return
                // false.
                if (!ArrayUtils.isEmpty(parentIds)) {
                    int size = parentIds.size();
                    if (size == 1) {
                        searchWithCategoryBack(ZalneLiaCategorySearch.DEEZER_ALBUMS);
                        return true;
                    } else if (size == 2) {
                        searchWithCategoryBack(ZalneLiaCategorySearch.DEEZER_ARTIST_ALBUMS);
                        return true;
                    }
                }
                return false;
            // Playlist tracks step back to the playlist results, and artist albums step back to
            // the artist results.
            case DEEZER_PLAYLIST_TRACKS:
                searchWithCategoryBack(ZalneLiaCategorySearch.DEEZER_PLAYLISTS);
                return true;
            case DEEZER_ARTIST_ALBUMS:
                searchWithCategoryBack(ZalneLiaCategorySearch.DEEZER_ARTISTS);
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Calls getSearchCategory, so it throws when the category argument is missing, including
        // when it is logged.
        return "SearchFragment" +
                "{category=" + getSearchCategory() +
                " hash=" + hashCode() + '}';
    }

    @Override
    public ArrayList<String> getParentIds() {
        // May be null after backing out to the top level; callers use ArrayUtils null-tolerant
        // checks.
        return searchParentIds;
    }

    @Override
    public boolean allowMultipleSelection(String sourceId, boolean isFile) {
        return true;
    }

    public HashMap<String, Integer> getSavedPositionsIds() {
        // Created on first use, so callers always get a map.
        if (savedPositionsIds == null) {
            savedPositionsIds = new HashMap<>();
        }
        return savedPositionsIds;
    }
}
