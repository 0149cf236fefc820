/*
 * Shows one category of the local music library (device folders, albums, artists or tracks) as a
 * list, and lets the user drill from a folder, album or artist into its tracks. The category comes
 * from the fragment arguments. The drill-down value lives in LibraryController's page info for
 * that category. Both values, plus the search query from the host, make up the content URI that a
 * loader queries. Each change to them goes through restartLoader, and onLoadFinished puts the
 * resulting cursor into the ItemsView or shows a placeholder. Item taps, row menus and
 * multi-select action mode all act on that cursor at the clicked position, and pass the real work
 * to ContentsLogic.
 */
package com.zalnelia.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.quinny898.library.persistentsearch.SearchBox;
import com.zalnelia.activities.GlobalSearchActivity;
import com.zalnelia.activities.IPreviewableActivity;
import com.zalnelia.activities.LibraryActivityFragment;
import com.zalnelia.activities.PreviewableSplitActivity;
import com.zalnelia.adapters.ContentCursorLoader;
import com.zalnelia.adapters.ContentsAdapter;
import com.zalnelia.bus.ActionModeStateChangedEvent;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.controllers.LibraryController;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.executor.Executor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.logic.ContentsLogic;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.platform.PositionsProcessor;
import com.zalnelia.provider.tables.TracksTable;
import com.zalnelia.tips.TipsManager;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.SoftKeyboard;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.KeyboardRelativeLayout;
import com.zalnelia.views.items.IItemsPresenter;
import com.zalnelia.views.items.ItemsView;
import com.zalnelia.views.items.list.ListItemMenuView;

import java.io.File;
import java.util.ArrayList;

import static com.zalnelia.controllers.LibraryController.LibraryCategory.MY_DEVICE;
import static com.zalnelia.controllers.LibraryController.LibraryCategory.TRACKS;

public class LibraryFragment extends Fragment implements ILibraryFragment, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Argument key under which the caller must store a LibraryController.LibraryCategory before
     * the fragment is used; getLibraryCategory casts that value without checking it.
     */
    public static final String ARG_CATEGORY = "category";

    private static final String LOADER_ARG_QUERY = "query";
    private static final String LOADER_ARG_CATEGORY = "category";
    private static final String TAG = "LibraryFragment";

    protected KeyboardRelativeLayout rootView;
    protected ItemsView itemsView;
    protected ActionMode mSupportActionMode;
    /**
     * Built when the fragment is constructed, before any view exists; its methods read itemsView
     * only when the action mode calls back, by which time onViewCreated has set it.
     */
    protected ActionMode.Callback mSupportActionModeCallback = getActionMode();
    protected SoftKeyboard.SoftKeyboardHidingListener keyboardListener = new SoftKeyboard.SoftKeyboardHidingListener() {
        @Override
        public void onHide() {
        }
    };

    /**
     * Handed to the search placeholder in showPlaceholder, so that an empty search result offers
     * to repeat the current query as a global search, if the fragment is still attached to an
     * activity.
     */
    private final View.OnClickListener globalSearchClickListener = view ->
            Executor.doIfExists(getActivity(), activity -> GlobalSearchActivity.start(activity, getSearchQuery()));

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = (KeyboardRelativeLayout) inflater.inflate(R.layout.fragment_library, container, false);
        // Keeps the fragment taking part in the host's options menu, which updateActionBar later
        // invalidates.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        itemsView = (ItemsView) rootView.findViewById(R.id.items_view);
        // The host activity must implement IPreviewableActivity. In dialog mode the row menus are
        // hidden and multi-select is wired up further down.
        final boolean dialog = ((IPreviewableActivity) getActivity()).isDialog();
        itemsView.setMenuVisible(!dialog);
        itemsView.setViewMode(getCurrentViewMode());

        itemsView.setMenuCallback(new ListItemMenuView.IMenuCallback() {

            @Override
            public void onCreateItemMenu(int position, Menu menu) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.getMenuInflater().inflate(R.menu.library_popup_menu, menu);
                    // The ItemsView owns the cursor; it is moved to the tapped row before any
                    // column is read.
                    ContentsCursor contentsCursor = getContentsCursor();
                    if (contentsCursor != null && contentsCursor.moveToPosition(position)) {
                        // A row counts as a file only if it is a file and we are inside a
                        // drill-down or on the tracks page. Those rows get "find similar" instead
                        // of "shuffle play". Folders, albums and artists at the top level get
                        // shuffle play.
                        boolean isFile = ((StringUtils.isNotEmpty(getCategoryValue()) || getLibraryCategory() == TRACKS) && contentsCursor.isFile());
                        contentsCursor.isLocalFile();
                        boolean isMyDevice = getLibraryCategory() == MY_DEVICE;
                        ViewUtils.setMenuVisible(menu, R.id.menu_add_to_playlist, true);
                        ViewUtils.setMenuVisible(menu, R.id.menu_shuffle_play, !isFile);
                        // Sharing a link and sending a file are always hidden here, and delete is
                        // hidden only on the device folders page.
                        ViewUtils.setMenuVisible(menu, R.id.menu_share_link, false);
                        ViewUtils.setMenuVisible(menu, R.id.menu_send_file, false);
                        ViewUtils.setMenuVisible(menu, R.id.menu_find_similar_tracks, isFile);
                        ViewUtils.setMenuVisible(menu, R.id.menu_delete, !isMyDevice);
                    }
                }
            }

            @Override
            public boolean onItemMenuSelected(int position, int itemId) {
                FragmentActivity activity = getActivity();
                ContentsCursor contentsCursor = getContentsCursor();
                // Returns false, and so leaves the menu item unhandled, when the activity is gone
                // or the position no longer exists in the cursor.
                if (activity != null && contentsCursor != null && contentsCursor.moveToPosition(position)) {

                    if (itemId == R.id.menu_send_file) {
                        GoogleAnalyticsUtils.getInstance().eventAction("My library", "Track - Send");
                    } else if (itemId == R.id.menu_share_link) {
                        GoogleAnalyticsUtils.getInstance().eventAction("My library", "Track - Share");
                    } else if (itemId == R.id.menu_shuffle_play && StringUtils.isEmpty(getCategoryValue())) {
                        switch (getLibraryCategory()) {
                            case MY_DEVICE:
                                GoogleAnalyticsUtils.getInstance().eventAction("My library", "Folder - Shuffle play");
                                break;
                            case ALBUMS:
                                GoogleAnalyticsUtils.getInstance().eventAction("My library", "Album - Shuffle play");
                                break;
                            case ARTISTS:
                                GoogleAnalyticsUtils.getInstance().eventAction("My library", "Artist - Shuffle play");
                                break;
                            case TRACKS:
                                break;
                        }
                    } else if (itemId == R.id.menu_add_to_playlist && StringUtils.isEmpty(getCategoryValue())) {
                        switch (getLibraryCategory()) {
                            case MY_DEVICE:
                                GoogleAnalyticsUtils.getInstance().eventAction("My library", "Folder - Add to playlist");
                                break;
                            case ALBUMS:
                                GoogleAnalyticsUtils.getInstance().eventAction("My library", "Album - Add to playlist");
                                break;
                            case ARTISTS:
                                GoogleAnalyticsUtils.getInstance().eventAction("My library", "Artist - Add to playlist");
                                break;
                            case TRACKS:
                                GoogleAnalyticsUtils.getInstance().eventAction("My library", "Track - Add to playlist");
                                break;
                        }
                    }

                    // Tells ContentsLogic what kind of row this is. Inside an album or artist
                    // drill-down the rows are tracks, so ALBUMS with value "X" gives TRACKS. On
                    // MY_DEVICE the page category stays, even inside a folder path, since folder
                    // contents can hold subfolders.
                    contentsCursor.setAdditionalObj(ARG_CATEGORY, (getLibraryCategory() != MY_DEVICE) && StringUtils.isNotEmpty(getCategoryValue()) ? TRACKS : getLibraryCategory());
                    return ContentsLogic.getInstance().dispatchOnMenuItemClick(activity, itemId, position, contentsCursor);
                }
                return false;
            }
        });
        itemsView.setItemsViewHolder(new ItemsView.IItemsViewHolder() {
            @Override
            public void onItemSelected(View view, int index) {
                // Runs later on the UI thread, so the cursor is fetched and repositioned inside
                // the task, not when the tap happens.
                Executor.runInUIThreadAsync(getActivity(), activity -> {
                    ContentsCursor contentsCursor = getContentsCursor();
                    if (contentsCursor != null && contentsCursor.moveToPosition(index)) {
                        LibraryController.LibraryCategory libraryCategory = getLibraryCategory();
                        // Inside a drill-down, or on the tracks page, a tap opens the track
                        // preview in the split activity. Otherwise it drills down.
                        if (StringUtils.isNotEmpty(getCategoryValue())) {
                            ((PreviewableSplitActivity) getActivity()).openPreview(contentsCursor);
                        } else if (libraryCategory == TRACKS) {
                            GoogleAnalyticsUtils.getInstance().eventAction("My library", "Track");
                            ((PreviewableSplitActivity) getActivity()).openPreview(contentsCursor);
                        } else {
                            switch (libraryCategory) {
                                case MY_DEVICE:
                                    GoogleAnalyticsUtils.getInstance().eventAction("My library", "Folder");
                                    // Drilling down stores the row's path, album or artist as the
                                    // category value. setCategoryValue saves the scroll position
                                    // and reloads with the new URI.
                                    setCategoryValue(contentsCursor.getPath());
                                    break;
                                case ALBUMS:
                                    GoogleAnalyticsUtils.getInstance().eventAction("My library", "Album");
                                    setCategoryValue(contentsCursor.getId3Album());
                                    break;
                                case ARTISTS:
                                    GoogleAnalyticsUtils.getInstance().eventAction("My library", "Artist");
                                    setCategoryValue(contentsCursor.getId3Artist());
                                    break;
                            }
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
            public boolean allowMultipleSelection(String sourceId, boolean isFile) {
                return true;
            }

            @Override
            public void onItemButtonClicked(View view, int position, boolean isFile, String sourceId, int buttonId) {

                Executor.runInUIThreadAsync(getActivity(), activity -> {
                    ContentsCursor contentsCursor = getContentsCursor();
                    if (contentsCursor != null && contentsCursor.moveToPosition(position)) {
                        LibraryController.LibraryCategory libraryCategory = getLibraryCategory();
                        // Same branching as a row tap. For a track the button opens the preview;
                        // for a folder, album or artist it starts shuffle play instead of drilling
                        // down.
                        if (StringUtils.isNotEmpty(getCategoryValue())) {
                            ((PreviewableSplitActivity) activity).openPreview(contentsCursor);
                        } else if (libraryCategory == TRACKS) {
                            GoogleAnalyticsUtils.getInstance().eventAction("My library", "Track");
                            ((PreviewableSplitActivity) activity).openPreview(contentsCursor);
                        } else {
                            switch (getLibraryCategory()) {
                                case MY_DEVICE:
                                    GoogleAnalyticsUtils.getInstance().eventAction("My library", "Folder");
                                    break;
                                case ALBUMS:
                                    GoogleAnalyticsUtils.getInstance().eventAction("My library", "Album");
                                    break;
                                case ARTISTS:
                                    GoogleAnalyticsUtils.getInstance().eventAction("My library", "Artist");
                                    break;
                                default:
                                    // Any category not listed above leaves the task without
                                    // dispatching anything.
                                    return;
                            }
                            ContentsLogic.getInstance().dispatchOnMenuItemClick(getActivity(), R.id.menu_shuffle_play, position, contentsCursor);
                        }
                    }
                });
            }

            @Override
            public void onItemProgressCancelled(int position) {
            }

            @Override
            public long showContentLoading(String sourceId, boolean isFile) {
                return 0L;
            }

            @Override
            public boolean showProgress(String sourceId, boolean isFile) {
                return false;
            }

            @Override
            public boolean showFavouritesButton(int position) {
                return false;
            }
        });
        itemsView.setShowCachingProgress(IItemsPresenter.CachingProgress.IF_LOADING);
        itemsView.setShowProgressOnEmptyData(false);
        itemsView.setUseSearchTable(true);
        itemsView.setDataProvider(() -> false);
        // Highlighting the selected row only matters when list and preview are shown side by side.
        itemsView.setHighlightSelectedItem(ViewUtils.splitModeEnabled(getActivity()));
        if (dialog) {
            // In dialog mode a tap on a file enters multiple choice. Entering multiple choice
            // starts the support action mode, and every later change of selection refreshes it.
            itemsView.setClickOnFileStartsMultiselect(true);
            itemsView.setChoiceModeChangeListener(new ItemsView.IChoiceModeChangeListener() {
                @Override
                public void onChoiceModeChanged(ItemsView.ChoiceMode mode) {
                    if (mode == ItemsView.ChoiceMode.MULTIPLE_CHOICE) {
                        mSupportActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mSupportActionModeCallback);
                    }
                    updateToolbarActionMode();
                }

                @Override
                public void onChoicesChanged() {
                    updateToolbarActionMode();
                }
            });
        }
        itemsView.setItemsAdapter(new ContentsAdapter(itemsView.getContext()));
        // This call overrides the earlier false setting: progress on empty data is shown only
        // while the page is visible to the user.
        itemsView.setShowProgressOnEmptyData(getUserVisibleHint());
        // When the soft keyboard hides, an open search box in the parent library fragment is
        // toggled.
        rootView.addKeyboardHideListener(this::checkSearchLayoutVisibility);
        // The first load is issued from here, once itemsView exists, because onLoadFinished and
        // the placeholders write to it.
        restartLoader();
    }

    protected void checkSearchLayoutVisibility() {
        // Does nothing unless the parent fragment is a LibraryActivityFragment and it has a search
        // box.
        Executor.doIfCast(getParentFragment(), LibraryActivityFragment.class, libraryActivityFragment ->
                Executor.doIfExists(libraryActivityFragment.getSearchBox(), SearchBox::toggleSearchIfOpened)
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the keyboard-aware root layout whether the fragment is active. It is unpaused
        // after super.onResume and paused before super.onPause.
        rootView.setPaused(false);
    }

    @Override
    public void onPause() {
        rootView.setPaused(true);
        super.onPause();
    }

    @Nullable
    @Override
    public String getCategoryValue() {
        // The drill-down value is not held by the fragment. It is read from the controller's page
        // info keyed by this fragment's category, so it is empty or null at the top level of a
        // page.
        return LibraryController.getInstance().getPageInfo(getLibraryCategory()).getCategoryValue();
    }

    @Nullable
    @Override
    public String getCategoryTitle() {
        String value = getCategoryValue();
        switch (getLibraryCategory()) {
            case MY_DEVICE:
                // For device folders the value is a path, and only its last segment is shown:
                // "/storage/Music/Rock" gives "Rock". An empty value gives "".
                return StringUtils.isNotEmpty(value) ? new File(value).getName() : "";
            case ALBUMS:
            case ARTISTS:
                // Albums and artists use the stored value itself as the title, which may be null
                // at the top level.
                return value;
            default:
                return "";
        }
    }

    public void updateToolbarActionMode() {
        // Keeps the action mode in step with the choice mode. While items are multi-selected, it
        // refreshes the mode (title = count) or starts one if none is running. Otherwise it ends
        // any running mode.
        if (itemsView.getChoiceMode() == ItemsView.ChoiceMode.MULTIPLE_CHOICE) {
            if (mSupportActionMode != null) {
                mSupportActionMode.invalidate();
            } else {
                mSupportActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mSupportActionModeCallback);
            }
        } else {
            finishActionMode();
        }
    }

    public void finishActionMode() {
        if (mSupportActionMode != null) {
            mSupportActionMode.finish();
            // Cleared so the next multi-select starts a fresh mode instead of invalidating a
            // finished one.
            mSupportActionMode = null;
        }
    }

    public ActionMode.Callback getActionMode() {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Announces on the event bus that action mode started; onDestroyActionMode posts
                // the matching false event.
                BusProvider.getInstance().post(new ActionModeStateChangedEvent(true));
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The action bar title is the number of selected items, e.g. three selected rows
                // show "3"; onPrepareActionMode runs again on each invalidate from
                // updateToolbarActionMode.
                mode.setTitle(String.valueOf(itemsView.getSelectedItems().size()));
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int id = item.getItemId();
                return LibraryFragment.this.onActionItemClicked(id);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                itemsView.clearChoiceMode();
                // Nulled before updateToolbarActionMode, so that finishActionMode does not call
                // finish again on the mode that is already being destroyed.
                mSupportActionMode = null;
                updateToolbarActionMode();
                BusProvider.getInstance().post(new ActionModeStateChangedEvent(false));
            }
        };
    }

    @Override
    public boolean onActionItemClicked(int id) {
        // Hands the chosen action id, the selected items and the current cursor to ContentsLogic,
        // which decides the result.
        return id == R.id.menu_upload ? ContentsLogic.getInstance().dispatchOnActionMenuClick(getActivity(), id, itemsView.getSelectedItems(), itemsView.getContentsCursor())
                : ContentsLogic.getInstance().dispatchOnActionMenuClick(getActivity(), id, itemsView.getSelectedItems(), itemsView.getContentsCursor());
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Re-applies the view mode after the ItemsView restores its own saved state.
        itemsView.setViewMode(getCurrentViewMode());
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // The loader ignores the args Bundle built by getLoaderArgs. It reads the category,
        // drill-down value and query through getContentsUri at creation time, so a restart is
        // needed whenever any of them change.
        return new ContentCursorLoader(PackageUtils.getAppContext(),
                getContentsUri(),
                null, null, null, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        FragmentActivity activity = this.getActivity();
        // Results that arrive after the fragment has left its activity are dropped.
        if (activity == null)
            return;
        // Drops results from any loader other than the one for this fragment's category.
        if (loader.getId() != getLoaderId()) {
            return;
        }
        if (getUserVisibleHint()) {
            updateActionBar();
        }
        // Wraps a plain Cursor in a ContentsCursor unless it already is one; a null result stays
        // null and counts as zero items below.
        ContentsCursor cursor = data != null && !(data instanceof ContentsCursor)
                ? new ContentsCursor(data) : (ContentsCursor) data;
        itemsView.setCursor(cursor);
        int itemsCount = cursor != null ? cursor.getCount() : 0;
        // Zero rows show a placeholder; otherwise the tips logger is notified and a saved
        // top-level scroll position is applied.
        if (itemsCount == 0) {
            showPlaceholder();
        } else {
            TipsManager.getInstance().getEventsLogger().onLogUpdatePosting(activity, itemsView);
            restoreScrollPosition();
        }
        if (getUserVisibleHint()) {
            ((IPreviewableActivity) activity).notifyDataCursorChanged();
        }
    }

    private void showPlaceholder() {
        if (itemsView != null) {
            itemsView.setShowProgressOnEmptyData(false);
            // With an active query the placeholder is the search-specific one, which offers a
            // global search. Otherwise it is the empty-library image and text.
            if (StringUtils.isNotEmpty(getSearchQuery())) {
                itemsView.setPlaceHolder(getLibraryCategory(), getSearchQuery(), globalSearchClickListener);
            } else {
                itemsView.setPlaceHolder(R.drawable.placehldrs_library, R.string.placeholder_empty_library, 0);
            }
        }
    }

    private void hidePlaceholder() {
        if (itemsView != null) {
            itemsView.setShowProgressOnEmptyData(getUserVisibleHint());
            // Zero ids clear the placeholder image, text and action.
            itemsView.setPlaceHolder(0, 0, 0);
        }
    }

    private void restoreScrollPosition() {
        // Only the top level of a page restores a scroll position, since only leaving the top
        // level saves one in setCategoryValue.
        if (StringUtils.isEmpty(getCategoryValue())) {
            // The category name and the constant 50 form the key used in every save, read and
            // clear of this position in the fragment.
            int lastPosition = PositionsProcessor.getScrollPosition(50, getLibraryCategory().getCategoryName());
            if (lastPosition >= 0) {
                itemsView.navigateToPosition(lastPosition);
                // Resets the stored value to -1 right after use, so later reloads of the same page
                // do not jump back again.
                PositionsProcessor.saveScrollPosition(50, getLibraryCategory().getCategoryName(), -1);
            }
        }
    }

    protected void updateActionBar() {
        // Only the page the user can see refreshes the options menu and the parent's title, since
        // the title depends on the current category value.
        if (getUserVisibleHint()) {
            PreviewableSplitActivity activity = (PreviewableSplitActivity) getActivity();
            if (activity != null) {
                activity.supportInvalidateOptionsMenu();
            }
            LibraryActivityFragment libraryActivityFragment = getLibraryActivityFragment();
            if (libraryActivityFragment != null) {
                libraryActivityFragment.updateTitle();
            }
        }
    }

    @Nullable
    private LibraryActivityFragment getLibraryActivityFragment() {
        PreviewableSplitActivity activity = (PreviewableSplitActivity) getActivity();
        if (activity != null) {
            // The title lives on the split activity's master fragment, which is used only if it is
            // a LibraryActivityFragment.
            Fragment fragment = activity.getMasterFragment();
            if (fragment instanceof LibraryActivityFragment) {
                return (LibraryActivityFragment) fragment;
            }
        }
        return null;
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the cursor from the view when the loader resets, as the loader contract requires
        // before that cursor is closed.
        itemsView.setCursor(null);
    }

    private ItemsView.ViewMode getCurrentViewMode() {
        return ItemsView.ViewMode.LIST;
    }

    public void setCategoryValue(String value) {
        String oldValue = getCategoryValue();
        // Does nothing when the value does not change, so repeated taps on the same row do not
        // trigger reloads.
        if (!StringUtils.equals(oldValue, value)) {
            if (StringUtils.isEmpty(oldValue)) {
                // Leaving the top level stores the first visible row, e.g. 12, under this
                // category. Going back with setCategoryValue(null) reloads, and
                // restoreScrollPosition returns the list to row 12.
                PositionsProcessor.saveScrollPosition(50, getLibraryCategory().getCategoryName(), itemsView.getFirstVisiblePosition());
            }
            LibraryController.getInstance().getPageInfo(getLibraryCategory()).setCategoryValue(value);
            restartLoader();
        }
    }

    protected LibraryController.LibraryCategory getLibraryCategory() {
        // Throws if the fragment was created without arguments.
        return (LibraryController.LibraryCategory) getArguments().getSerializable(ARG_CATEGORY);
    }

    @Override
    public void setViewMode(ISearchFragment.ViewMode viewMode) {
    }

    protected String getSearchQuery() {
        // Prefers the query of a host that is a search container, and falls back to the query held
        // statically by LibraryActivityFragment.
        return Executor.getIfExists(getActivity(), activity -> {
            if (activity instanceof ISearchFragment.ISearchContainer) {
                return ((ISearchFragment.ISearchContainer) activity).getQuery();
            }
            return LibraryActivityFragment.getSearchQuery();
        });
    }

    private Bundle getLoaderArgs() {
        Bundle args = new Bundle();
        args.putSerializable(LOADER_ARG_CATEGORY, getLibraryCategory());
        args.putString(LOADER_ARG_QUERY, getSearchQuery());
        return args;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        ViewUtils.setVisible(itemsView, isVisibleToUser);
    }

    protected int getLoaderId() {
        // The loader id comes from the category, so each category page uses its own id and
        // onLoadFinished can ignore other pages' loaders.
        return Math.abs(getLibraryCategory().hashCode());
    }

    protected void restartLoader() {
        // The activity is checked here and again inside the posted task, because the fragment may
        // be detached during the delay.
        if (getActivity() != null) {
            Executor.runInUIThreadAsync(() -> {
                if (getActivity() != null && !isDetached()) {
                    getLoaderManager().restartLoader(getLoaderId(), getLoaderArgs(), this);
                    // The placeholder is cleared only after the restart is issued, and
                    // onLoadFinished shows it again when the new result is empty.
                    hidePlaceholder();
                }
            }, getUserVisibleHint() ? 0L : 500L);
        }
    }

    @Override
    public boolean hasSearchButton() {
        return false;
    }

    @Override
    public void performSearch(String query, ArrayList<String> ignoredIds) {
        // The list of ignored ids is not used; only the query matters.
        performSearch(query);
    }

    @Override
    public void performSearch(String query) {
        // The query is not taken from the argument. getContentsUri reads it again from the host,
        // so the restarted loader uses whatever query the host holds by then.
        if (!StringUtils.isEmpty(getSearchQuery())) {
            hidePlaceholder();
        }
        restartLoader();
    }

    @Override
    public ArrayList<String> getParentIds() {
        // Always returns null for this fragment.
        return null;
    }

    protected void favoritesSearch(String query, int offset, int limit) {
        FileProcessor.favouriteSearch(query, offset, limit);
    }

    @Override
    public ContentsCursor getContentsCursor() {
        // The ItemsView holds the current cursor, so this is only valid after onViewCreated.
        return itemsView.getContentsCursor();
    }

    @Override
    public Uri getContentsUri() {
        // One URI encodes the category name, the drill-down value (null at top level) and the
        // search query.
        return TracksTable.CONTENT_LIBRARY_URI(getLibraryCategory().getCategoryName(), getCategoryValue(), getSearchQuery());
    }

    @Override
    public String getSelectedSourceId() {
        // Null-safe because the host may ask before the view exists.
        return itemsView != null ? itemsView.getSelectedItemSourceId() : null;
    }

    @Override
    public void setSelectedSourceId(String value) {
        if (itemsView != null)
            itemsView.setSelectedItemSourceId(value);
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves multi-select, then leaves a drill-down. Only at the top level does it
        // clear the saved scroll position and return false, so the host handles back itself.
        if (itemsView != null && itemsView.getChoiceMode() == ItemsView.ChoiceMode.MULTIPLE_CHOICE) {
            itemsView.clearChoiceMode();
            return true;
        }
        if (StringUtils.isNotEmpty(getCategoryValue())) {
            setCategoryValue(null);
            restartLoader();
            return true;
        }
        PositionsProcessor.clearScrollPosition(50, getLibraryCategory().getCategoryName());
        return false;
    }

    @Override
    public boolean allowToBack() {
        // Reports true in the same two cases where onBackPressed consumes the press.
        return StringUtils.isNotEmpty(getCategoryValue()) || itemsView.getChoiceMode() == ItemsView.ChoiceMode.MULTIPLE_CHOICE;
    }

    @NonNull
    @Override
    public String toString() {
        return "LibraryFragment{category=" + getLibraryCategory() + " hash=" + hashCode() + "}";
    }
}
