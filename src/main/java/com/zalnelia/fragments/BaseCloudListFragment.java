/*
 * Shows the contents of a cloud folder in an ItemsView and reloads them through loader LOADER_DATA
 * when the folder, the sort order or the trash contents change. The current folder, popup-menu
 * item, navigation mode and view type are saved in onSaveInstanceState and read back in
 * onActivityCreated. Per-folder list positions are restored earlier, in onCreate. On recreation
 * the loader restarts for the saved folder, or for the last stored My Files folder, falling back
 * to the user's playlists folder. A fresh start defers to updateFragment. Every reload goes
 * through restartFolderContentsLoader, and updateToolbarActionMode makes the action mode and
 * navigation tabs follow the ItemsView choice mode.
 */
package com.zalnelia.fragments;

import android.content.UriMatcher;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.squareup.otto.Subscribe;
import com.zalnelia.activities.IPreviewableActivity;
import com.zalnelia.adapters.ContentsAdapter;
import com.zalnelia.app.SelectFolderActivity;
import com.zalnelia.bus.ItemsTrashedEvent;
import com.zalnelia.cache.ThumbnailDownloader;
import com.zalnelia.controllers.AppPropsController;
import com.zalnelia.controllers.INavigationController;
import com.zalnelia.core.CurrentFolder;
import com.zalnelia.dialogs.SortOrderDialog;
import com.zalnelia.download.Helpers;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.syncadapter.SyncService;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.items.IItemsPresenter;
import com.zalnelia.views.items.ItemsView;
import com.zalnelia.views.items.list.ListItemMenuView;

import java.util.HashMap;

public abstract class BaseCloudListFragment extends BaseListFilesFoldersFragment implements
		SortOrderDialog.OnSortOrderChangedListener, ItemsView.IItemsViewHolder, ListItemMenuView.IMenuCallback
{
	@Deprecated
	public interface OnCurrentFolderUpdateListener {
		void onCurrentFolderUpdate();
	}

	/**
	 * Cleared in onDestroy so the fragment does not keep the listener after it is destroyed.
	 */
	protected OnCurrentFolderUpdateListener folderUpdateListener;

	protected static final String STATE_NEW_NOTIFICATIONS_COUNT = "notifications_count";
	protected static final String STATE_NAVIGATION_MODE = "navigation_mode";
	protected static final String STATE_FOLDER = "folder";
	protected static final String STATE_GLOBAL_FILES_MODE_CATEGORY = "global_files_mode_category_state";
	protected static final String STATE_CREATE_FOLDER_ONLY_ON_FIRST_LEVEL = "state_create_folder_on_first";
	protected static final String STATE_POPUP_MENU_ITEM_SOURCE_ID = "popup_menu_item_source_id";
	protected static final String STATE_POPUP_MENU_ITEM_CONTENT_TYPE = "popup_menu_item_content_type";
	protected static final String STATE_LIST_VIEW_RETURN_POSITION = "list_view_return_position_state";
	protected static final String STATE_VIEW_TYPE = "view_type";


	private static final String BUNDLE_SAVED_POS_ID = "savedPositionsId";
	protected static final int LOADER_DATA = 0;
	protected static final String LOADER_ARG_FOLDER = "loader_arg_folder";

	protected static final UriMatcher mUriMatcher = Helpers.createUriMatcher();

	protected int mPrevMatch;
	protected int navigationMode = 0;

    protected String mPopupMenuItemSourceId;
	protected SelectFolderActivity.SelectDialogType selectDialogType = SelectFolderActivity.SelectDialogType.NONE;
	protected int mViewType = 0;

	/**
	 * Maps a parent folder id to a saved list position. checkLastPosition fills it, and it
	 * survives recreation under BUNDLE_SAVED_POS_ID.
	 */
	protected HashMap<String, Integer> savedPositionsId;
	/**
	 * -1 means no popup item type is set; onSaveInstanceState skips writing the value in that
	 * case.
	 */
	protected int mPopupMenuContentType = -1;
	protected boolean isDialog;
	protected boolean collapseNavigationTabs;

	public BaseCloudListFragment()
	{
		savedPositionsId = new HashMap<String, Integer>(9);
		isDialog = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		updateToolbarActionMode();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before onActivityCreated, so the restored position map is in place before
		// checkLastPosition adds to it.
		restoreSavedInstanceState_(savedInstanceState);
	}

	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		FragmentActivity activity = getActivity();
		ContentsAdapter adapter = new ContentsAdapter(activity);
		itemsView.setShowProgressOnEmptyData(false);
		// itemsView already exists here because initViews assigns it from onCreateView, which runs
		// before onActivityCreated.
		itemsView.setItemsAdapter(adapter);
		
		if(savedInstanceState != null)
		{
			mCurrentFolder = (CurrentFolder) savedInstanceState.getSerializable(STATE_FOLDER);	

			mPopupMenuItemSourceId = savedInstanceState.getString(STATE_POPUP_MENU_ITEM_SOURCE_ID);
			// Bundle.getInt returns 0 for a missing key, so a type that was not saved comes back
			// as 0, not -1.
			mPopupMenuContentType = savedInstanceState.getInt(STATE_POPUP_MENU_ITEM_CONTENT_TYPE);
			navigationMode = savedInstanceState.getInt(STATE_NAVIGATION_MODE);
			mViewType = savedInstanceState.getInt(STATE_VIEW_TYPE);

			if(mCurrentFolder != null)
			{
				String sourceId = mCurrentFolder.getSourceId();
                // Both branches record the last stored My Files folder and position before
                // loading, whichever folder is being restored.
                checkLastPosition(prop.lastMyFilesFolderId().get(), prop.lastMyFilesPosition().get());
				restartFolderContentsLoader(sourceId);
			}
			else
			{
                checkLastPosition(prop.lastMyFilesFolderId().get(), prop.lastMyFilesPosition().get());
				// If the stored last folder id is empty, the user's playlists folder id is loaded
				// instead.
				restartFolderContentsLoader(StringUtils.isEmpty(prop.lastMyFilesFolderId().get()) ? UserUtils.getUserPlaylistsFolderId() : prop.lastMyFilesFolderId().get());
			}
		} else
		{
			// On a fresh creation the subclass's updateFragment starts the first load.
			updateFragment();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The map is written every time, so restoreSavedInstanceState_ always finds it after
		// recreation.
		outState.putSerializable(BUNDLE_SAVED_POS_ID, savedPositionsId);

		if(mCurrentFolder != null)
			outState.putSerializable(STATE_FOLDER, mCurrentFolder);

		if(mPopupMenuItemSourceId != null)
			outState.putString(STATE_POPUP_MENU_ITEM_SOURCE_ID, mPopupMenuItemSourceId);

		if(mPopupMenuContentType != -1)
			outState.putInt(STATE_POPUP_MENU_ITEM_CONTENT_TYPE, mPopupMenuContentType);

		// These two are written unconditionally, while the popup fields above are written only
		// when they hold a value.
		outState.putInt(STATE_NAVIGATION_MODE, navigationMode);
		outState.putInt(STATE_VIEW_TYPE, mViewType);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The folder-picking menu is used only when arguments exist and the view type is
		// folders-only; every other case gets the full cloud menu.
		if (getArguments() != null && mViewType == VIEW_TYPE_ONLY_FOLDERS) {
			inflater.inflate(R.menu.cloud_select_folder_menu, menu);
		} else {
			inflater.inflate(R.menu.cloud_fragment_menu, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
		mOptionMenu = menu;
	}

	@Override
	public void onDestroy()
	{
		folderUpdateListener = null;
		super.onDestroy();
	}

	@Override
	public void initViews(View view) {
		collapseNavigationTabs = getResources().getBoolean(R.bool.collapse_navigation_tabs);
		isDialog = getActivity() instanceof SelectFolderActivity;

		// initArguments runs first because the setup below reads mViewType to decide whether item
		// menus are visible.
		initArguments();

		itemsView = (ItemsView) view.findViewById(R.id.items_view);
		itemsView.setOnRefreshListener(this);
		itemsView.setMenuVisible(mViewType != VIEW_TYPE_ONLY_FOLDERS);
		itemsView.setMenuCallback(this);
		itemsView.setItemsViewHolder(this);
		itemsView.setSwipeToRefreshEnabled(false);
		itemsView.setShowCachingProgress(IItemsPresenter.CachingProgress.IF_LOADING);
		itemsView.setHighlightSelectedItem(ViewUtils.splitModeEnabled(getActivity()));
	}

	@Override
	public void updateToolbarActionMode() {
		INavigationController navController = AppPropsController.getInstance().getNavController();

		// In multiple choice an existing action mode is invalidated so it redraws. Otherwise one
		// is started, but only when the host is an AppCompatActivity. The tabs are hidden only if
		// the collapse_navigation_tabs resource is true and a navigation controller exists.
		if(itemsView.getChoiceMode() == ItemsView.ChoiceMode.MULTIPLE_CHOICE)
		{
			if(mSupportActionMode != null)
			{
				mSupportActionMode.invalidate();
			}
			else
			{
				if(getActivity() instanceof AppCompatActivity)
					mSupportActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mSupportActionModeCallback);
			}

			if(collapseNavigationTabs && navController != null) {
				navController.setVisible(View.GONE);
			}
		}
		else
		{
			// Leaving multiple choice ends the action mode and shows the tabs again under the same
			// conditions.
			finishActionMode();

			if(collapseNavigationTabs && navController != null) {
				navController.setVisible(View.VISIBLE);
			}
		}
	}

	private void restoreSavedInstanceState_(Bundle savedInstanceState)
	{
		if(savedInstanceState == null)
			return;

		// Replaces the empty map made in the constructor with the saved one.
		savedPositionsId = (HashMap<String, Integer>) savedInstanceState.getSerializable(BUNDLE_SAVED_POS_ID);
	}

	/**
	 * mode and order are not read. The current folder is simply reloaded, or the playlists folder
	 * when no folder is set.
	 */
	public void onSortOrderChanged(int mode, int order)
	{
		if(mCurrentFolder != null)
			restartFolderContentsLoader(mCurrentFolder.getSourceId());
		else
			restartFolderContentsLoader(UserUtils.getUserPlaylistsFolderId());
	}

	@Override
	public void onRefresh()
	{
		if(getActivity() == null)
			return;

		// With a folder, only that folder's contents are synced; with none, an upload sync is
		// requested instead.
		if(mCurrentFolder != null)
			SyncService.syncFolderContents(mCurrentFolder.getSourceId(), false);
		else 
			SyncService.requestUploadSync();
	}

	/**
	 * Otto delivers this only while the fragment is registered, which is between
	 * BaseListFragment.onResume and onPause.
	 */
	@Subscribe
	public void onItemsTrashed(ItemsTrashedEvent event) {
		// refresh contents after moved selected items to trash
		if (mCurrentFolder != null) {
			restartFolderContentsLoader(mCurrentFolder.getSourceId());
		}
	}

	@Override
	public boolean showFavouritesButton(int position)
	{
		return true;
	}

	public boolean hasSearchButton()
	{
		return false;
	}

	/*
	 * IItemsViewHolder implementation
	 */

	@Override
	public void onItemHeaderSelected(String header)
	{
		// do nothing
	}

	@Override
	public void onItemFooterSelected(int viewType)
	{
		// do nothing
	}

	@Override
	public void onItemProgressCancelled(int position)
	{
		// do nothing
	}

	@Override
	public boolean showProgress(String sourceId, boolean isFile)
	{
		return false;
	}

	@Override
	public long showContentLoading(String sourceId, boolean isFile)
	{
		return 0;
	}

	@Override
	public boolean allowMultipleSelection(String sourceId, boolean isFile)
	{
		return true;
	}

    /**
     * An empty parent id records nothing, and a repeated id overwrites its earlier position in the
     * map.
     */
    protected void checkLastPosition(String parentId, int position) {
        if (!StringUtils.isEmpty(parentId)) {
            savedPositionsId.put(parentId, position);
        }
    }

	/**
	 * When there is no folder, or its id is empty, LOADER_ARG_FOLDER is left out entirely rather
	 * than stored empty.
	 */
	protected Bundle getLoaderArgs()
	{
		String sourceId = null;
		if(mCurrentFolder != null)
			sourceId = mCurrentFolder.getSourceId();
		else
			sourceId = null;
		
		Bundle args = new Bundle();

		if(!StringUtils.isEmpty(sourceId))
			args.putString(LOADER_ARG_FOLDER, sourceId);

		return args;
	}

	/*
	 *  restart main fragment loader
	 */
	protected void restartFolderContentsLoader(String sourceId)
	{
		// Nothing happens while the fragment is detached or not user-visible.
		if(getActivity() != null && getUserVisibleHint())
		{
			// The host is cast to IPreviewableActivity, so any activity that triggers a reload
			// must implement it. The secondary panel closes on the first load and on every change
			// of folder.
			if (mCurrentFolder == null || !StringUtils.equals(sourceId, mCurrentFolder.getSourceId()))
			{
				// close secondary panel
				((IPreviewableActivity) getActivity()).closeSecondaryPanel();
			}

			// Thumbnail updates are cancelled only when moving away from an existing folder, not
			// on the first load.
			if(mCurrentFolder != null && !StringUtils.equals(sourceId, mCurrentFolder.getSourceId()))
			{
				ThumbnailDownloader.getInstance().cancelUpdateThumbnails();
			}

			Bundle folderArgs = new Bundle();
			// Unlike getLoaderArgs, the id is stored even when it is null or empty.
			folderArgs.putString(LOADER_ARG_FOLDER, sourceId);

			restartLoader(folderArgs);
		}
	}

	private void restartLoader(Bundle args)
	{
		// initLoader is used when no loader exists yet. restartLoader is used otherwise, because
		// initLoader would keep the existing loader and ignore the new folder args.
		LoaderManager loaderManager = getLoaderManager();
		Loader<Cursor> loader = loaderManager.getLoader(LOADER_DATA);
		if(loader == null)
			loaderManager.initLoader(LOADER_DATA, args, this);
		else
			loaderManager.restartLoader(LOADER_DATA, args, this);
	}

	/**
	 * The view mode is stored per folder as its enum ordinal, so reordering ItemsView.ViewMode
	 * changes the stored values. Without a folder nothing is stored.
	 */
	protected void updateViewType(ItemsView.ViewMode itemMode) {
		if (mCurrentFolder != null)
			FolderProcessor.updateFolderViewMode(mCurrentFolder.getSourceId(), itemMode.ordinal());
	}
}
