/*
 * Shows either the contents of a local storage folder or media-store items in an ItemsView, fed by
 * one of two cursor loaders chosen from the view type in the fragment arguments. Arguments are
 * read once into fields; updateContent then picks the loader, and onLoadFinished wraps the result,
 * restores or resets the scroll position, and refreshes the action bar and options menu. Tapping a
 * folder or going back restarts the folder loader with a new path. mCurrentFolderArg is updated
 * only from the loaded URI, and savedScrollPositions remembers a first visible row per folder
 * across these moves. The multi-select type sets whether a file tap opens a preview, returns a
 * one-item selection to the calling activity, or takes part in action-mode multi-selection.
 */
package com.zalnelia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import com.zalnelia.SelectedItems;
import com.zalnelia.activities.IPreviewableActivity;
import com.zalnelia.adapters.ContentCursorLoader;
import com.zalnelia.adapters.ContentsAdapter;
import com.zalnelia.bus.ActionModeStateChangedEvent;
import com.zalnelia.bus.BackPressedEvent;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.cache.ThumbnailDownloader;
import com.zalnelia.components.AudioPlayer;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.FilteringContentsCursor;
import com.zalnelia.dialogs.NewFolderDialog;
import com.zalnelia.download.Helpers;
import com.zalnelia.executor.Executor;
import com.zalnelia.forshared.utils.FileInfoUtils;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.logic.ContentsLogic;
import com.zalnelia.provider.tables.ContentsTable;
import com.zalnelia.provider.tables.PlayListsTable;
import com.zalnelia.upload.IUploadDialog;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;
import com.zalnelia.views.items.ItemsView;
import com.zalnelia.views.items.list.ListItemMenuView;

import java.util.HashMap;

public class LocalListFragment extends BaseListFilesFragment implements SwipeRefreshLayout.OnRefreshListener, ItemsView.IItemsViewHolder {
    /**
     * Loader ids; restartLoader picks between them from mViewType, so a fragment uses only one of
     * them.
     */
    private static final int LOADER_LOCAL_FILES = 0;
    private static final int LOADER_MEDIA_STORE = LOADER_LOCAL_FILES + 1;


    /**
     * View types read from the arguments; Bundle.getInt returns 0 for a missing key, so the
     * default is all files and folders.
     */
    public static final int VIEW_TYPE_ALL_FILES_AND_FOLDERS = 0;
    public static final int VIEW_TYPE_ONLY_FOLDERS = VIEW_TYPE_ALL_FILES_AND_FOLDERS + 1;
    public static final int VIEW_TYPE_MEDIA_STORE = VIEW_TYPE_ONLY_FOLDERS + 1;

    /**
     * Multi-select types; a missing argument likewise reads as 0, MULTISELECT_TYPE_NEVER, which
     * replaces the field initializer below.
     */
    public static final int MULTISELECT_TYPE_NEVER = 0;
    public static final int MULTISELECT_TYPE_LONG_TAP_OR_ICON = MULTISELECT_TYPE_NEVER + 1;
    public static final int MULTISELECT_TYPE_CLICK_ITEM = MULTISELECT_TYPE_LONG_TAP_OR_ICON + 1;

    public static final String LOADER_ARG_FOLDER = "folder";
    public static final String ARG_MULTISELECT_TYPE = "arg_multiselect_type";
    public static final String ARG_AVATARS_ONLY = "arg_avatars_only";
    public static final String ARG_SELECTED_FILE = "arg_selected_file";
    /**
     * Guards initArguments so arguments are copied only once; updateFragment clears it to force a
     * re-read.
     */
    protected boolean mArgLoaded = false;
    protected String mCurrentFolderArg;
    protected int mViewType = VIEW_TYPE_ALL_FILES_AND_FOLDERS;
    protected int mMultiSelectType = MULTISELECT_TYPE_LONG_TAP_OR_ICON;
    protected boolean mAvatarsOnly = false;

    private String mSelectedFile;


    protected ItemsView.ViewMode mViewMode = ItemsView.ViewMode.UNDEFINED;
    /**
     * First visible row per folder path, or per "media_store" in media-store mode, saved on pause
     * and before leaving a folder and used after the next load.
     */
    protected HashMap<String, Integer> savedScrollPositions = new HashMap<String, Integer>(8);

    /**
     * Starts true so the first local load scrolls to position 0; onLoadFinished recomputes it
     * whenever a previous cursor exists.
     */
    protected boolean isUriChanged = true;

    public String getCurrentFolderArg() {
        return mCurrentFolderArg;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter is set before updateContent starts a loader, so the first cursor that
        // arrives has an adapter to bind to.
        super.onActivityCreated(savedInstanceState);
        final FragmentActivity activity = getActivity();
        ContentsAdapter adapter = new ContentsAdapter(activity);
        itemsView.setItemsAdapter(adapter);
        updateContent();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_local_list;
    }

    @Override
    protected boolean isDialogMode() {
        return mMultiSelectType == MULTISELECT_TYPE_LONG_TAP_OR_ICON || mMultiSelectType == MULTISELECT_TYPE_CLICK_ITEM;
    }

    @Override
    public void initViews(View fragmentView) {
        // Arguments must be read first, because isDialogMode and mMultiSelectType decide how the
        // view is set up below.
        initArguments();

        itemsView = (ItemsView) fragmentView.findViewById(R.id.items_view);

        itemsView.setRefreshing(false);
        itemsView.setShowProgressOnEmptyData(false);
        itemsView.setOnRefreshListener(this);
        // isDialogMode is false only for MULTISELECT_TYPE_NEVER, so per-item popup menus appear
        // only in plain browsing mode.
        if (!isDialogMode()) {
            itemsView.setMenuVisible(true);
            itemsView.setMenuCallback(new ListItemMenuView.IMenuCallback() {
                @Override
                public void onCreateItemMenu(int position, Menu menu) {

                    // Each item lookup below is null-checked so the code still runs if the
                    // inflated menu does not contain that id.
                    getActivity().getMenuInflater().inflate(R.menu.music_file_popup_menu, menu);

                    MenuItem itemAddToAccount = menu.findItem(R.id.menu_add_to_account);
                    if (itemAddToAccount != null) {
                        itemAddToAccount.setVisible(true);
                    }

                    MenuItem itemShareLink = menu.findItem(R.id.menu_share_link);
                    if (itemShareLink != null) {
                        itemShareLink.setVisible(false);
                    }

                    MenuItem itemSendFile = menu.findItem(R.id.menu_send_file);
                    if (itemSendFile != null) {
                        itemSendFile.setVisible(false);
                    }

                    MenuItem itemDelete = menu.findItem(R.id.menu_delete);
                    if (itemDelete != null) {
                        itemDelete.setVisible(false);
                    }

                }

                @Override
                public boolean onItemMenuSelected(int position, int itemId) {
                    // The position and the current cursor let ContentsLogic find the row the menu
                    // belongs to.
                    return ContentsLogic.getInstance().dispatchOnMenuItemClick(getActivity(), itemId, position, getContentsCursor());
                }
            });
        } else {
            itemsView.setMenuVisible(false);
            itemsView.setMenuCallback(null);
        }

        itemsView.setItemsViewHolder(this);
        itemsView.setIgnoreLocalContentMark(true);
        itemsView.setSwipeToRefreshEnabled(false);

        // The choice-mode listener is installed only when some kind of multi-selection is allowed.
        if (mMultiSelectType != MULTISELECT_TYPE_NEVER) {
            itemsView.setClickOnFileStartsMultiselect(mMultiSelectType == MULTISELECT_TYPE_CLICK_ITEM);
            itemsView.setChoiceModeChangeListener(new ItemsView.IChoiceModeChangeListener() {
                @Override
                public void onChoiceModeChanged(ItemsView.ChoiceMode newMode) {
                    if (newMode == ItemsView.ChoiceMode.MULTIPLE_CHOICE) {
                        // Once the mode is started here, the call below finds mSupportActionMode
                        // set and only invalidates it, which re-runs onPrepareActionMode to show
                        // the count.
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
    }

    @Override
    public void initArguments() {
        if (!mArgLoaded) {
            Bundle args = getArguments();
            // The folder is read under the literal key "arg_folder", which differs from
            // LOADER_ARG_FOLDER used in loader bundles.
            mCurrentFolderArg = args.getString("arg_folder");
            mViewType = args.getInt(ARG_VIEW_TYPE);
            mMultiSelectType = args.getInt(ARG_MULTISELECT_TYPE);
            mAvatarsOnly = args.getBoolean(ARG_AVATARS_ONLY, false);
            mArgLoaded = true;
            // A file to preview once its folder has loaded; onLocalFilesLoaded clears it after
            // use.
            mSelectedFile = args.getString(ARG_SELECTED_FILE);
        }
    }

    @Override
    public void updateFragment() {
        // Clearing the flag makes initArguments copy the arguments again before the content is
        // reloaded.
        mArgLoaded = false;
        initArguments();
        updateContent();
    }

    @Override
    public void updateActionBar() {
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        switch (mViewType) {
            case VIEW_TYPE_ALL_FILES_AND_FOLDERS:
            case VIEW_TYPE_ONLY_FOLDERS:
                // The top level, empty or "ext_storage", gets the storage title; any other path
                // shows only its last name from LocalFileUtils.getName.
                if (!StringUtils.isEmpty(mCurrentFolderArg) && !"ext_storage".equals(mCurrentFolderArg)) {
                    String folderName = LocalFileUtils.getName(mCurrentFolderArg);
                    actionBar.setTitle(folderName);
                } else {
                    actionBar.setTitle(R.string.filesystem_path_storage_title);
                }
                break;

            case VIEW_TYPE_MEDIA_STORE:
                actionBar.setTitle(mAvatarsOnly ? R.string.change_profile_image : R.string.camera_upload);
                break;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        // A back arrow when there is a parent folder to go up to, otherwise a cancel icon.
        actionBar.setHomeAsUpIndicator(allowBackToParent() ? R.drawable.back_white : R.drawable.cancel_white);
    }


    @Override
    public void updateToolbarActionMode() {
        // Keeps the action mode in step with the ItemsView choice mode: starts it if missing,
        // refreshes it if present, and ends it when multiple choice is off.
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

    @Override
    public ActionMode.Callback getActionMode() {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Posts the started state on the bus; onDestroyActionMode posts the matching
                // stopped state.
                BusProvider.getInstance().post(new ActionModeStateChangedEvent(true));
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The title is just the selection count, for example "3" when three rows are
                // checked.
                mode.setTitle(String.valueOf(itemsView.getSelectedItems().size()));

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                final int id = item.getItemId();

                return LocalListFragment.this.onActionItemClicked(id);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing the choice mode first means the updateToolbarActionMode call below
                // takes the finishActionMode branch instead of starting a new mode.
                itemsView.clearChoiceMode();
                mSupportActionMode = null;
                updateToolbarActionMode();
                BusProvider.getInstance().post(new ActionModeStateChangedEvent(false));
            }
        };
    }

    private void updateContent() {
        switch (mViewType) {
            case VIEW_TYPE_ALL_FILES_AND_FOLDERS:
            case VIEW_TYPE_ONLY_FOLDERS:
                // A default layout is applied only while mViewMode is UNDEFINED: a list for
                // folders, a grid for media-store items.
                if (mViewMode == ItemsView.ViewMode.UNDEFINED) {
                    itemsView.setViewMode(ItemsView.ViewMode.LIST);
                }
                restartFolderContentsLoader(mCurrentFolderArg);
                break;

            case VIEW_TYPE_MEDIA_STORE:
                if (mViewMode == ItemsView.ViewMode.UNDEFINED) {
                    itemsView.setViewMode(ItemsView.ViewMode.GRID);
                }
                restartMediaStoreContentsLoader();
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        switch (mViewType) {
            case VIEW_TYPE_ALL_FILES_AND_FOLDERS:
                inflater.inflate(R.menu.menu_select_local_files, menu);
                break;

            case VIEW_TYPE_ONLY_FOLDERS:
                inflater.inflate(R.menu.menu_select_local_folder, menu);
                break;

            case VIEW_TYPE_MEDIA_STORE:
                // Media-store mode uses the same menu resource as the all-files view.
                inflater.inflate(R.menu.menu_select_local_files, menu);
                break;
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        switch (mViewType) {
            case VIEW_TYPE_ALL_FILES_AND_FOLDERS:
            case VIEW_TYPE_MEDIA_STORE:
                // The view-type item offers the other mode: in LIST it reads grid view with the
                // grid icon, and the reverse in GRID.
                MenuItem menuViewType = menu.findItem(R.id.menu_view_type);
                if (menuViewType != null && menuViewType.isVisible()) {
                    if (itemsView.getViewMode() == ItemsView.ViewMode.LIST) {
                        menuViewType.setTitle(R.string.menu_grid_view);
                        menuViewType.setIcon(R.drawable.grid_view_50);
                    } else {
                        menuViewType.setTitle(R.string.menu_list_view);
                        menuViewType.setIcon(R.drawable.list_view_50);
                    }
                }
                break;

            case VIEW_TYPE_ONLY_FOLDERS:
                // New folder is shown only when the current folder is an existing writable
                // directory below the top level.
                boolean showNewFolder = allowWriteTo(mCurrentFolderArg);
                MenuItem menuNewFolder = menu.findItem(R.id.newFolder);
                if (menuNewFolder != null) {
                    menuNewFolder.setVisible(showNewFolder);
                }
                break;
        }
    }

    public void restartMediaStoreContentsLoader() {
        // The media-store loader takes no arguments, so an empty bundle is passed.
        Bundle data = new Bundle();
        restartLoader(data);
    }

    public void restartFolderContentsLoader(String folder) {
        // mCurrentFolderArg still holds the folder on screen here, because it changes only when
        // the new load finishes.
        if (!StringUtils.equals(mCurrentFolderArg, folder)) { //remember you are going to a new folder, so cancel the thumbnails
            ThumbnailDownloader.getInstance().cancelUpdateThumbnails();
        }
        Bundle data = new Bundle();
        data.putString(LOADER_ARG_FOLDER, folder);
        restartLoader(data);
    }

    private void restartLoader(Bundle data) {
        LoaderManager loaderManager = getLoaderManager();
        int loaderId = (mViewType == VIEW_TYPE_MEDIA_STORE) ? LOADER_MEDIA_STORE : LOADER_LOCAL_FILES;
        Loader<Cursor> loader = loaderManager.getLoader(loaderId);
        // initLoader is used the first time; afterwards restartLoader is needed, since initLoader
        // on an existing id keeps the old loader and ignores the new bundle.
        if (loader == null) {
            loaderManager.initLoader(loaderId, data, this);
        } else {
            loaderManager.restartLoader(loaderId, data, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        FragmentActivity activity = getActivity();
        // Returns no loader when the fragment is not attached to an activity.
        if (activity == null) {
            return null;
        }

        Uri uri;
        switch (id) {
            case LOADER_LOCAL_FILES:
                String folder = args.getString(LOADER_ARG_FOLDER);
                // An empty or missing folder means the top level, passed as "ext_storage".
                if (StringUtils.isEmpty(folder)) {
                    folder = "ext_storage";
                }

                PlayListsTable.PlayListContentType playListsType = PlayListsTable.PlayListContentType.ALL;
                // Folder-only mode passes PlayListContentType.PLAY_LISTS_ONLY; every other view
                // type passes ALL.
                if (mViewType == VIEW_TYPE_ONLY_FOLDERS) {
                    playListsType = PlayListsTable.PlayListContentType.PLAY_LISTS_ONLY;
                }
                uri = ContentsTable.LOCAL_CONTENT_URI(folder, playListsType, UserUtils.getAppMimeTypes());
                break;

            case LOADER_MEDIA_STORE:
                uri = ContentsTable.MEDIA_STORE_CONTENT_URI(mAvatarsOnly);
                break;

            default:
                return null;
        }

        // Projection, selection, arguments and sort order are all null; the URI alone sets what is
        // loaded.
        return new ContentCursorLoader(activity, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        ContentsCursor oldCursor = mCursor;
        // mCursor and mUri are replaced before the handlers run, because onLocalFilesLoaded reads
        // the "path" parameter from mUri.
        mCursor = new ContentsCursor(data);
        mUri = ((CursorLoader) loader).getUri();

        if (oldCursor != null) {
            Uri oldUri = oldCursor.getContentsUri();
            // Moving from a URI for /a to one for /b gives true; reloading the same URI gives
            // false. When the old cursor has no URI it is also false.
            isUriChanged = oldUri != null && !oldUri.equals(mUri);
        }

        int loaderId = loader.getId();
        switch (loaderId) {
            case LOADER_LOCAL_FILES:
                onLocalFilesLoaded(data);
                break;

            case LOADER_MEDIA_STORE:
                onMediaStoreLoaded(data);
                break;
        }

        updateActionBar();
        invalidateOptionsMenu();

        // The activity is cast without a type check, so any host activity must implement
        // IPreviewableActivity.
        IPreviewableActivity previewableHolder = (IPreviewableActivity) activity;
        previewableHolder.notifyDataCursorChanged();
    }

    private void onMediaStoreLoaded(Cursor data) {
        if (data != null) {
            // "media_store" serves as the scroll-position key for this mode, and as the value of
            // allowBackToParent's input.
            mCurrentFolderArg = "media_store";
            ContentsCursor oldCursor = itemsView.getContentsCursor();
            // Nothing is redrawn when ItemsView already holds a cursor equal to the delivered one.
            if (oldCursor != null && oldCursor.equals(data)) {
                return;
            }
            ContentsCursor cursor = new ContentsCursor(data);
            if (cursor.getCount() == 0) {
                itemsView.setPlaceHolder(R.drawable.placehldrs_copymove, R.string.placeholder_empty_folder, 0);
            } else {
                itemsView.hidePlaceholder();
            }
            itemsView.setCursor(cursor);

            int position = 0;
            // The saved media-store position is restored but kept, so it also applies to later
            // reloads.
            if (savedScrollPositions.containsKey(mCurrentFolderArg)) {
                position = savedScrollPositions.get(mCurrentFolderArg);
            }

            itemsView.navigateToPosition(position);
        } else {
            itemsView.setCursor(null);
        }
    }

    private void onLocalFilesLoaded(Cursor data) {
        if (data != null) {
            ContentsCursor oldCursor = itemsView.getContentsCursor();
            if (oldCursor != null && oldCursor.equals(data)) {
                return;
            }

            // The current folder is taken from the "path" query parameter of the loaded URI, so it
            // always matches what is on screen.
            mCurrentFolderArg = mUri.getQueryParameter("path");
            ContentsCursor cursor = new ContentsCursor(data);
            if (cursor.getCount() == 0) {
                // The folder-only view and the full view show different empty placeholders.
                if (mViewType == VIEW_TYPE_ONLY_FOLDERS) {
                    itemsView.setPlaceHolder(R.drawable.placehldrs_copymove, R.string.placeholder_no_other_folders, 0);
                } else {
                    itemsView.setPlaceHolder(R.drawable.placehldrs_copymove, R.string.placeholder_empty_folder, 0);
                }
            } else {
                itemsView.hidePlaceholder();
            }
            itemsView.setCursor(cursor);

            if (!StringUtils.isEmpty(mSelectedFile)) {
                java.io.File file = new java.io.File(mSelectedFile);
                // The pending file is cleared in both the field and the arguments, so neither a
                // later load nor an updateFragment re-read opens it again.
                mSelectedFile = null;
                getArguments().remove(ARG_SELECTED_FILE);
                String sourceId = LocalFileUtils.getSourceIdForLocalFile(file);
                openPreview(sourceId);
            }

            int position;
            // A saved position is used once and then dropped; clearing isUriChanged keeps the
            // block below from jumping back to the top.
            if (savedScrollPositions.containsKey(mCurrentFolderArg)) {
                position = savedScrollPositions.get(mCurrentFolderArg);
                itemsView.navigateToPosition(position);
                savedScrollPositions.remove(mCurrentFolderArg);
                isUriChanged = false;
            }

            // This runs only when no saved position was restored, so entering a different folder
            // without a saved position ends at position 0.
            if (isUriChanged) {
                position = 0;
                itemsView.navigateToPosition(position);
                isUriChanged = false;
            }

        } else {
            itemsView.setCursor(null);
        }
    }

    private boolean isTopFolder(String folder) {
        // The top level is an empty path or "ext_storage", with case ignored.
        return StringUtils.isEmpty(folder) || "ext_storage".equalsIgnoreCase(folder);
    }

    private boolean isMountedStorage(String folder) {
        // True when the path equals a mounted storage root, case ignored; a null storage list
        // gives false.
        java.io.File[] mountedStorages = LocalFileUtils.getMountedStorageList();
        if (mountedStorages != null) {
            for (java.io.File storage : mountedStorages) {
                if (storage.getPath().equalsIgnoreCase(folder)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean allowWriteTo(String folder) {
        boolean allowWrite = false;
        // The top level is never writable here; otherwise the path must be an existing directory
        // that File.canWrite accepts.
        if (!isTopFolder(folder)) {
            java.io.File file = new java.io.File(folder);
            allowWrite = file.exists() && file.isDirectory() && file.canWrite();
        }
        return allowWrite;
    }

    protected boolean allowBackToParent() {
        // Media-store mode and the top level have no parent to go up to.
        return (mViewType != VIEW_TYPE_MEDIA_STORE && !isTopFolder(mCurrentFolderArg));
    }

    @Subscribe
    public void onBackPressedEvent(BackPressedEvent event) {
        // The bus event reuses the back logic; its return value is dropped.
        onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        // Pending thumbnail work is cancelled on every back press, even when the fragment does not
        // handle it.
        ThumbnailDownloader.getInstance().cancelUpdateThumbnails();
        if (allowBackToParent()) {
            // The saved position of the folder being left is dropped, so coming back to it later
            // starts at the top.
            savedScrollPositions.remove(mCurrentFolderArg);
            if (isMountedStorage(mCurrentFolderArg)) { //back to the top folder
                // A mounted storage root goes back to the "ext_storage" level, not to its
                // file-system parent.
                restartFolderContentsLoader("ext_storage");
                return true;
            } else {
                String parentFolder = Helpers.extractFilePath(mCurrentFolderArg);
                // When Helpers.extractFilePath returns an empty path, false is returned so the
                // caller handles the back press.
                if (!StringUtils.isEmpty(parentFolder)) {
                    restartFolderContentsLoader(parentFolder);
                    return true;
                }
            }

        }
        return false;
    }

    @Override
    public boolean allowToBack() {
        return allowBackToParent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home goes through the activity's back handling, which can reach onBackPressed above.
            getActivity().onBackPressed();
            return true;
        }
        if (id == R.id.newFolder) {
            NewFolderDialog.newInstance(getActivity(), getString(R.string.new_folder_name_template_first));
            return true;
        }
        if (id == R.id.menu_view_type) {
            // Both branches carry the first visible row over to the new layout, so switching views
            // keeps the same place.
            if (itemsView.getViewMode() == ItemsView.ViewMode.LIST) {
                int position = itemsView.getFirstVisiblePosition();
                itemsView.setViewMode(ItemsView.ViewMode.GRID);
                itemsView.navigateToPosition(position);
            } else {
                int position = itemsView.getFirstVisiblePosition();
                itemsView.setViewMode(ItemsView.ViewMode.LIST);
                itemsView.navigateToPosition(position);
            }
            // Rebuilding the menu lets onPrepareOptionsMenu flip the view-type title and icon.
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemFooterSelected(int viewType) {
    }

    @Override
    public void onItemHeaderSelected(String header) {
    }

    @Override
    public boolean hasSearchButton() {
        return false;
    }

    @Override
    public boolean showFavouritesButton(int position) {
        return false;
    }

    /**
     * Kept empty because swipe-to-refresh is turned off in initViews.
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public boolean showProgress(String sourceId, boolean isFile) {
        return false;
    }

    @Override
    public void updateProgressAndPlaceholder() {
    }

    @Override
    public void onItemButtonClicked(View view, int position, boolean isFile, String sourceId, int buttonId) {
    }

    @Override
    public void onItemProgressCancelled(int position) {
    }

    @Override
    public void setModeFromActivity(int mode) {
    }

    @Override
    public void saveListPosition(int position) {
    }

    @Override
    public int restoreListPosition() {
        // Always 0; scroll positions are restored through savedScrollPositions in the load
        // handlers instead.
        return 0;
    }

    @Override
    public long showContentLoading(String sourceId, boolean isFile) {
        return 0;
    }

    protected void openPreview(String sourceId) {
        ContentsCursor cursor = getContentsCursor();
        if (cursor == null) {
            return;
        }

        // Nothing happens when the source id is not in the current cursor.
        boolean positionChanged = cursor.moveToSourceId(sourceId);
        if (!positionChanged) {
            return;
        }

        if (FileInfoUtils.isAudioFile(cursor.getMimeType())) {
            // Playback starts only if that source is not already the one in the AudioPlayer, so
            // tapping the playing track does not restart it.
            if (!StringUtils.equals(AudioPlayer.getInstance().getSourceId(), sourceId)) {
                // The play queue is a cursor limited to "audio/" MIME types, so non-audio rows in
                // the folder are not queued.
                ContentsCursor playListCursor = new FilteringContentsCursor(cursor, null, "audio/");
                try {
                    if (playListCursor.moveToSourceId(sourceId)) {
                        AudioPlayer.getInstance().open(playListCursor);
                        AudioPlayer.getInstance().startAndShowNotification();
                    }
                } finally {
                    // The filtering cursor is closed in finally, even when open or start throws.
                    playListCursor.close();
                }
            }
        } else {
            // Non-audio files go through the same path as a tap on the row at their position.
            int position = cursor.getSourceIdPosition(sourceId);
            selectPosition(position);
        }
    }

    @Override
    public void onItemSelected(View view, int position) {
        // The selection is handled later on the UI thread, through Executor.runInUIThreadAsync,
        // not inside the item callback.
        Executor.runInUIThreadAsync(getActivity(), activity -> selectPosition(position));
    }

    private void selectPosition(int position) {
        ContentsCursor cursor = itemsView.getContentsCursor();
        // Negative positions, a missing cursor, or a position the cursor cannot move to are
        // ignored.
        if (cursor == null || position < 0 || !cursor.moveToPosition(position)) {
            return;
        }

        updateToolbarActionMode();

        // Saves the current folder's first visible row before leaving, so returning through back
        // can restore it.
        savedScrollPositions.put(mCurrentFolderArg, itemsView.getFirstVisiblePosition());
        if (!cursor.isFile()) { //select folder
            String parentFolder = cursor.getPath();
            // The target folder's saved position is dropped so it opens at position 0 through the
            // isUriChanged branch.
            savedScrollPositions.remove(parentFolder);
            restartFolderContentsLoader(parentFolder);
        } else if (mMultiSelectType == MULTISELECT_TYPE_NEVER) {
            FragmentActivity activity = getActivity();
            if (activity instanceof IPreviewableActivity) {
                IPreviewableActivity previewableHolder = (IPreviewableActivity) activity;
                previewableHolder.openPreview(cursor);
            }
        } else if (mMultiSelectType == MULTISELECT_TYPE_LONG_TAP_OR_ICON) {
            SelectedItems selectedItems = new SelectedItems();
            selectedItems.addSelection(cursor.getParentId(), cursor.getSourceId(), true);
            resultWithSelectedItems(selectedItems);
        }
    }

    private void resultWithSelectedItems(final SelectedItems selectedItems) {
        FragmentActivity activity = getActivity();
        Intent resultIntent = new Intent();
        // The selection travels under the "source_id" key; "folder_id" is added only when the
        // activity implements IUploadDialog.
        resultIntent.putExtra("source_id", selectedItems);

        //if activity implements IUploadDialog interface -> put the target location
        if (activity instanceof IUploadDialog) {
            IUploadDialog uploadDialog = (IUploadDialog) activity;
            resultIntent.putExtra("folder_id", uploadDialog.getCloudFolderId());
        }

        // Sets RESULT_OK and finishes the host activity, so this is the last call on a selection
        // path.
        getActivity().setResult(Activity.RESULT_OK, resultIntent);
        getActivity().finish();
    }


    @Override
    public boolean allowMultipleSelection(String sourceId, boolean isFile) {
        // Only files can be multi-selected, and only when multi-selection is enabled.
        return isFile && mMultiSelectType != MULTISELECT_TYPE_NEVER;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Brings the action mode back in line with the current choice mode when the fragment
        // becomes visible again.
        updateToolbarActionMode();
    }

    @Override
    public void onPause() {
        // Records the current folder's position so the next load of that folder can restore it.
        savedScrollPositions.put(mCurrentFolderArg, itemsView.getFirstVisiblePosition());

        super.onPause();
    }

    @Produce
    public ActionModeStateChangedEvent produceActionModeStateChanged() {
        // As an Otto producer, this gives new subscribers the current action-mode state straight
        // away.
        boolean isActionModeStarted = itemsView.getChoiceMode() == ItemsView.ChoiceMode.MULTIPLE_CHOICE;
        return new ActionModeStateChangedEvent(isActionModeStarted);
    }

    public boolean onActionItemClicked(int id) {
        // The click is passed on with the current selection and cursor; the return value tells the
        // action mode whether it was handled.
        return ContentsLogic.getInstance().dispatchOnActionMenuClick(getActivity(), id, itemsView.getSelectedItems(), itemsView.getContentsCursor());
    }

}
