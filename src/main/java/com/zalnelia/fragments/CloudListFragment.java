/*
 * Shows one folder's contents (playlists, tracks or subfolders) and keeps the rest of the screen
 * in step with it. Every navigation path (setModeFromActivity, onItemSelected, onBackPressed,
 * onTabTapAgainEvent, performSearch) ends in restartFolderContentsLoader with a folder id.
 * onCreateLoader turns that id into a contents URI, with any search query appended. onLoadFinished
 * rebuilds mCurrentFolder from the loaded cursor and then refreshes the placeholder, options menu,
 * FAB and action bar. The last folder ids and scroll positions are kept in prop preferences and in
 * the savedPositionsId map, and the media player receiver is registered only between onResume and
 * onPause.
 */
package com.zalnelia.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.squareup.otto.Subscribe;
import com.zalnelia.activities.FabController;
import com.zalnelia.activities.IPreviewableActivity;
import com.zalnelia.activities.IRootActivity;
import com.zalnelia.activities.PreviewableSplitActivity;
import com.zalnelia.adapters.ContentCursorLoader;
import com.zalnelia.app.SelectFolderActivity;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.bus.PlayListSelected;
import com.zalnelia.bus.TabTapAgainEvent;
import com.zalnelia.cache.ThumbnailDownloader;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.components.AudioPlayer;
import com.zalnelia.components.IMediaPlayer;
import com.zalnelia.controllers.AppPropsController;
import com.zalnelia.controllers.NavigationItem;
import com.zalnelia.controllers.RatingBarController;
import com.zalnelia.controllers.RemindBarController;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.CurrentFolder;
import com.zalnelia.core.MediaPlayerService;
import com.zalnelia.dialogs.NewFolderDialog;
import com.zalnelia.dialogs.SortOrderDialog;
import com.zalnelia.download.Helpers;
import com.zalnelia.executor.Executor;
import com.zalnelia.executor.ObserversController;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.logic.ContentsLogic;
import com.zalnelia.platform.FolderOperations;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.provider.tables.ContentsTable;
import com.zalnelia.provider.tables.PlayListsTable;
import com.zalnelia.search.IToolbarSearchHolder;
import com.zalnelia.search.ToolbarSearchProvider;
import com.zalnelia.tips.TipsManager;
import com.zalnelia.utils.CommonUtils;
import com.zalnelia.utils.FakeUtils;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.BackupRemindBarView;
import com.zalnelia.views.PlaceholderView;
import com.zalnelia.views.PlaceholderView_;
import com.zalnelia.views.RatingBarView;
import com.zalnelia.views.items.IItemsPresenter;
import com.zalnelia.views.items.ItemsView;

/**
 * Serves as its own new-folder name listener, play-content target and toolbar search holder;
 * toolbarSearchProvider wraps this fragment, and its query feeds into getContentsUri.
 */
public class CloudListFragment extends BaseCloudListFragment
		implements NewFolderDialog.OnUserNewFolderNameInputListener, IPlayContentFragment, IToolbarSearchHolder {

	private static final String TAG = CloudListFragment.class.getName();

	protected RelativeLayout adsView;
	protected BackupRemindBarView backupRemindBar;

	protected RatingBarView ratingBar;
	private ToolbarSearchProvider toolbarSearchProvider;

	/**
	 * Name of the query parameter under which getContentsUri appends the toolbar search text to
	 * the loader URI.
	 */
	private static final String URI_PARAM_QUERY = "query";

	private View.OnClickListener mToDiscovery = view -> {};

	/**
	 * Shared by the placeholder buttons in updateProgressAndPlaceholder and onLoadFinished; it
	 * makes the same FakeUtils call as the newFolder menu item, with this fragment as the name
	 * listener and selectDialogType passed along.
	 */
	private View.OnClickListener mNewFolderListener = view ->
			FakeUtils.asyncCreateNewFolder(getActivity(), this, mCurrentFolder, selectDialogType);

	/**
	 * Sends the empty-playlist placeholder button through the private onOptionsItemSelected(int),
	 * as if menu_upload had been tapped.
	 */
	private View.OnClickListener mAddTracks = view -> onOptionsItemSelected(R.id.menu_upload);

	// Refreshes the list and scrolls to the selected track when playback starts or pauses
	private final MediaPlayerService.MediaPlayerReceiver mediaPlayerReceiver = new MediaPlayerService.MediaPlayerReceiver((context, intent) -> {
		if (intent != null && intent.getExtras() != null) {
			Bundle extras = intent.getExtras();
			// The state extra is an int mapped back through State.valueOf; when the extra is
			// missing, Bundle.getInt reads it as 0.
			switch (IMediaPlayer.State.valueOf(extras.getInt("state"))) {
				case STATE_STARTED:
				case STATE_PAUSED:
					if (itemsView.getItemsAdapter() != null) {
						ContentsCursor cursor = itemsView.getContentsCursor();
						// With no cursor there is nothing to refresh or search, so the broadcast
						// is dropped.
						if (cursor == null) {
							return;
						}
						itemsView.notifyDataChanged();
						String selectedSourceId = getSelectedSourceId();
						// Scrolls only while the fragment is visible to the user and a track is
						// selected; only a non-negative position from getSourceIdPosition is
						// scrolled to.
						if (getUserVisibleHint() && !StringUtils.isEmpty(selectedSourceId)) {
							int position = cursor.getSourceIdPosition(selectedSourceId);
							if (position >= 0) {
								// Posted to the view's queue so the scroll runs on a later pass,
								// after the data change notification above.
								itemsView.post(() -> itemsView.navigateToPosition(position));
							}
						}
					}
					break;
				default:
					break;
			}
		}
	});

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_file_list;
	}

	@Override
	public void initViews(View parent) {
		// Must run after super.initViews so itemsView exists. It also creates
		// toolbarSearchProvider, which getContentsUri, onBackPressed, onItemSelected and
		// onLoadFinished dereference, so those paths depend on initViews having run.
		super.initViews(parent);
		// MODE_MY_PLAYLIST shows a placeholder with a discovery button in place of the progress
		// view.
		if (navigationMode == MODE_MY_PLAYLIST) {
			PlaceholderView placeHolder = PlaceholderView_.build(getContext());
			placeHolder.show("", getString(R.string.placeholder_empty_playlists),
					R.string.btn_go_to_discovery, true, mToDiscovery);
			itemsView.setProgressView(placeHolder);
		}
		// Registers the observer that reacts when the open user playlist is renamed or deleted;
		// see createFolderChangesListener.
		createFolderChangesListener();
		toolbarSearchProvider = ToolbarSearchProvider.wrap(this);
	}

	@Override
	public void initArguments() {
		// getArguments must be non-null here. A missing dialog type falls back to NONE, and a
		// missing view type or navigation mode reads as 0.
		Bundle args = getArguments();

		mViewType = args.getInt(ARG_VIEW_TYPE);
		selectDialogType = SelectFolderActivity.SelectDialogType
				.fromInt(args.getInt("arg_music_dialog_type", SelectFolderActivity.SelectDialogType.NONE.toInt()));
		navigationMode = args.getInt("navigation_mode");
	}

	@Override
	public ActionMode.Callback getActionMode() {
		return new ActionMode.Callback() {

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {

				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.cloud_contents_action_menu, menu);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

				// Set whenever the mode is prepared, so the title follows the selection size;
				// three checked rows show "3".
				mode.setTitle(String.valueOf(itemsView.getSelectedItems().size()));
				FakeUtils.updateMenuForLocalFiles(menu, itemsView);

				// Runs after FakeUtils has adjusted the menu, so in a read-only folder delete
				// stays hidden whatever that call set.
				if (FakeUtils.currentFolderIsReadOnly(mCurrentFolder)) {
					ViewUtils.setMenuVisible(menu, R.id.menu_delete, false);
				}

				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

				int itemId = item.getItemId();
				return ContentsLogic.getInstance().dispatchOnActionMenuClick(getActivity(), itemId, itemsView.getSelectedItems(), itemsView.getContentsCursor());
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {

				// Clearing mSupportActionMode is what stops onBackPressed and allowToBack from
				// treating the fragment as being in action mode.
				itemsView.clearChoiceMode();
				mSupportActionMode = null;
				updateToolbarActionMode();
			}
		};
	}

	@Override
	public void setModeFromActivity(int mode) {
		navigationMode = mode;
		final Bundle args = getArguments();
		final String startId = args.getString("arg_folder");
		if (startId != null) {

			// Removed before loading so that a later call, for example from updateFragment, does
			// not jump back to this folder.
			args.remove("arg_folder");
			restartFolderContentsLoader(startId);

		} else if (mode == 0) {

			final String lastId = prop.lastMyFilesFolderId().get();

			if (!StringUtils.isEmpty(lastId)) {
				checkLastPosition(lastId, prop.lastMyFilesPosition().get());
				restartFolderContentsLoader(lastId);
			} else {
				restartFolderContentsLoader("app_root_folder_id");
			}
		} else if (mode == 2 || mode == 3 || mode == 4) {
			// Reached only when arg_folder was null, so startFolderId ends up as the user
			// playlists folder id.
			String startFolderId = getArguments().getString("arg_folder");
			if (StringUtils.isEmpty(startFolderId)) {
				startFolderId = UserUtils.getUserPlaylistsFolderId();
			}
			restartFolderContentsLoader(startFolderId);
		}
	}

	@Override
	public void updateFragment() {

		// arg_mode defaults to -1, so without that argument the current folder is kept; any value
		// of 0 or above is replayed through setModeFromActivity.
		int mode = getArguments().getInt("arg_mode", -1);
		if (mode >= 0) {
			setModeFromActivity(mode);
		}
	}

	@Override
	public void updateActionBar() {
		Log.d(TAG, "updateActionBar");

		String currentFolderId = mCurrentFolder != null ? mCurrentFolder.getSourceId() : null;

		ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (ab == null) {
			return;
		}

		// The folder type decides the title; with no current folder and no id it stays
		// FOLDER_TYPE_UNKNOWN and the title comes from navigationMode.
		int topFolderType = CloudFolder.FOLDER_TYPE_UNKNOWN;
		if (mCurrentFolder != null) {
			topFolderType = mCurrentFolder.getFolderType();
		} else if (currentFolderId != null) {
			topFolderType = CloudFolder.getTopFolderType(currentFolderId);
		}

		switch (topFolderType) {
			case CloudFolder.FOLDER_TYPE_TOP:
				ab.setTitle(R.string.my_account_title);
				break;
			case CloudFolder.FOLDER_TYPE_APP_ROOT:
				// In the download picker, the title is the folder name and the subtitle is the
				// local display path built from the folder's cloud path.
				if (selectDialogType == SelectFolderActivity.SelectDialogType.DOWNLOAD) {
					String folderPath = Helpers.getLocalFilePath(mCurrentFolder.getPath());
					ab.setTitle(mCurrentFolder.getName());
					ab.setSubtitle(Helpers.getDisplayingPath(folderPath));
				} else {
					ab.setTitle(FakeUtils.getAppRootFolderName());
				}
				break;
			case CloudFolder.FOLDER_TYPE_SHARED_WITH_ME:
				ab.setTitle(R.string.shared_with_me_folder_title);
				break;
			default:
				if (mCurrentFolder != null) {
					if (selectDialogType == SelectFolderActivity.SelectDialogType.DOWNLOAD) {
						String folderPath = Helpers.getLocalFilePath(mCurrentFolder.getPath());
						ab.setTitle(mCurrentFolder.getName());
						ab.setSubtitle(Helpers.getDisplayingPath(folderPath));
					} else {
						ab.setTitle(mCurrentFolder.getName());
					}
				} else {
					// With no folder loaded yet, the title follows the navigation mode; a mode not
					// listed here leaves the previous title in place.
					switch (navigationMode) {
						case MODE_MY_FILES:
							ab.setTitle(FakeUtils.getAppRootFolderName());
							break;
						case MODE_SHARED_WITH_ME:
							ab.setTitle(R.string.shared_with_me_folder_title);
							break;
						case MODE_MY_ACCOUNT:
							ab.setTitle(R.string.my_account_title);
							break;
						case MODE_MY_4SHARED:
							ab.setTitle(R.string.my_files_title);
							break;
						case MODE_MY_PLAYLIST:
							ab.setTitle(R.string.my_playlists_title);
							break;
					}
				}
		}
		// VIEW_TYPE_ONLY_FOLDERS always shows the up button, as back when a parent exists and as
		// cancel otherwise.
		if (mViewType == VIEW_TYPE_ONLY_FOLDERS) {
			int id = allowBackToParent(mCurrentFolder) ? R.drawable.back_white : R.drawable.cancel_white;
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeAsUpIndicator(id);
		} else {
			// Outside the folder picker, the up button goes to the parent when there is one.
			// Otherwise it shows the menu icon if the nav controller allows navigation, or it is
			// hidden.
			if (allowBackToParent(mCurrentFolder)) {
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setHomeAsUpIndicator(R.drawable.back);
			} else {
				if (AppPropsController.getInstance().getNavController().allowNavigationShow()) {
					ab.setDisplayHomeAsUpEnabled(true);
					ab.setHomeAsUpIndicator(R.drawable.icon_menu);
				} else {
					ab.setDisplayHomeAsUpEnabled(false);
				}
			}
		}
	}

	@Override
	public void saveListPosition(int position) {

		// Only MODE_MY_FILES and MODE_SHARED_WITH_ME persist a list position; the position argument
		// is ignored and the first visible position is stored.
		if (navigationMode == MODE_SHARED_WITH_ME) {
			prop.lastSharedWithMePosition().put(itemsView.getFirstVisiblePosition());
		} else if (navigationMode == MODE_MY_FILES) {
			prop.lastMyFilesPosition().put(itemsView.getFirstVisiblePosition());
		}
	}

	@Override
	public void onResume() {

		// Paired with the unregister at the start of onPause, so playback broadcasts refresh the
		// list only while the fragment is resumed.
		super.onResume();

		mediaPlayerReceiver.register();

		updateBanner();
	}

	@Override
	public void onPause() {

		mediaPlayerReceiver.unregister();

		saveListPosition(itemsView.getFirstVisiblePosition());
		if (navigationMode == MODE_MY_FILES) {
			// A folder of type FOLDER_TYPE_UNKNOWN is not persisted; the user playlists folder id is
			// saved instead.
			prop.lastMyFilesFolderId().put(mCurrentFolder != null
					&& mCurrentFolder.getFolderType() != CloudFolder.FOLDER_TYPE_UNKNOWN
					? mCurrentFolder.getSourceId()
					: UserUtils.getUserPlaylistsFolderId());
		}

		super.onPause();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return null;
		}
		// Sort order comes from the sort_order_contents preference and defaults to 0;
		// ContentsTable.ORDER turns it into the ORDER BY clause.
		int sortOrder = PackageUtils.getDefaultSharedPreferences().getInt("sort_order_contents", 0);
		String order;

		switch (id) {
			case 0:

				String contentSourceId = args.getString("loader_arg_folder");
				if (contentSourceId == null)
					return null;

				PlayListsTable.PlayListContentType type = AppPropsController.getInstance().getNavController().getFolderContentType(contentSourceId, mViewType == VIEW_TYPE_ONLY_FOLDERS);

				mUri = ContentsTable.CONTENT_URI(contentSourceId, type, UserUtils.getAppMimeTypes(), navigationMode == MODE_MY_4SHARED || navigationMode == MODE_MY_PLAYLIST);
				// Rows still being deleted are filtered out of every load.
				final String selection = ContentsTable.SELECTION_STATE_NOT_DELETING;
				order = ContentsTable.ORDER(sortOrder);

				Log.i(TAG, "Loading with uri: " + getContentsUri());
				Log.i(TAG, "Loading with sort order: " + order);

				// getContentsUri starts from the base class URI and appends the current search
				// query, so restarting the loader after typing a query changes which rows load.
				return new ContentCursorLoader(activity, getContentsUri(), null, selection, null, order);
		}

		return null;
	}

	@Override
	public void updateProgressAndPlaceholder() {
		ContentsCursor cursor = getContentsCursor();
		boolean isEmpty = cursor == null || cursor.getCount() == 0;
		if (isEmpty) {
			// An empty list shows the placeholder instead of the progress view.
			itemsView.setShowProgressOnEmptyData(false);
			if (mCurrentFolder.isRoot() || mCurrentFolder.getSourceId().equals(UserUtils.getUserPlaylistsFolderId())) {
				//empty folder
				if (isDialog) {
					switch (selectDialogType) {
						case ADD_TO_ACCOUNT:
							itemsView.setPlaceHolder(R.drawable.placehldrs_my_files, 0, R.string.placeholder_no_playlists, R.string.btn_create_play_list, mNewFolderListener);
							break;
						case DOWNLOAD:
							itemsView.setPlaceHolder(R.drawable.placehldrs_library, 0, R.string.placeholder_empty_folder, R.string.btn_create_new_folder, mNewFolderListener);
							break;
						default:
							itemsView.setPlaceHolder(R.drawable.placehldrs_copymove, 0, R.string.placeholder_no_other_folders);
							break;
					}
				} else {
					itemsView.setPlaceHolderMyForshared(mNewFolderListener);
				}
			} else {

				if (mViewType == VIEW_TYPE_ONLY_FOLDERS) {
					switch (selectDialogType) {
						case ADD_TO_ACCOUNT:
							itemsView.setPlaceHolder(R.drawable.placehldrs_my_files, 0, R.string.placeholder_no_playlists, R.string.btn_create_play_list, mNewFolderListener);
							break;
						case DOWNLOAD:
							// In the download picker, a folder that has a parent gets a
							// placeholder with no button (0 and null); a folder without one gets
							// the create-folder button.
							if (allowBackToParent(mCurrentFolder)) {
								itemsView.setPlaceHolder(R.drawable.placehldrs_library, 0, R.string.placeholder_empty_folder, 0, null);
							} else {
								itemsView.setPlaceHolder(R.drawable.placehldrs_library, 0, R.string.placeholder_empty_folder, R.string.btn_create_new_folder, mNewFolderListener);
							}
							break;
						default:
							itemsView.setPlaceHolder(R.drawable.placehldrs_copymove, 0, R.string.placeholder_no_other_folders);
							break;
					}
				} else {
					// Outside the picker, an empty non-root folder is shown as an empty playlist
					// whose button starts the add-tracks flow.
					itemsView.setPlaceHolder(R.drawable.empty_place_list, 0, R.string.placeholder_empty_play_list, R.string.btn_empty_play_list, mAddTracks);
				}
			}
		} else {
			itemsView.hidePlaceholder();
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		switch (loader.getId()) {
			case 0:

				itemsView.setRefreshing(false);

				if (data != null) {
					final Cursor old = itemsView.getContentsCursor();
					// When the same cursor is delivered again, the rebuild is skipped, so folder
					// state and scroll stay untouched.
					if (old == null || !old.equals(data)) {

						final Uri uri = ((CursorLoader) loader).getUri();
						final int match = mUriMatcher.match(uri);

						switch (match) {
							case 1:

								ContentsCursor cursor = new ContentsCursor(data);
								boolean empty = data.getCount() == 0;

								// Index 1 of the URI path is taken as the loaded folder's id; for
								// a path /x/F1/y that is F1.
								final String currentFolder = uri.getPathSegments().get(1);
								if (!StringUtils.isEmpty(currentFolder)) {

									// An empty local-file folder that maps to a server folder
									// redirects there and clears the last shared folder. With no
									// mapping, the empty cursor is shown as it is.
									if (LocalFileUtils.isLocalFileId(currentFolder) && empty) {
										String sourceFolder = LocalFileUtils.getServerSourceId(currentFolder);
										if (!StringUtils.isEmpty(sourceFolder)) {

											/* reset the last shared folder */
											prop.lastSharedWithMeFolderId().put(null);
											restartFolderContentsLoader(sourceFolder);
										} else {
											itemsView.setCursor(cursor);
											invalidateOptionsMenu();
										}
									} else {
										// An empty liked-tracks playlist with no active search is
										// not shown: the list is cleared and the user playlists
										// folder loads instead. While a search is active, an empty
										// result stays on screen.
										if (UserUtils.isLikedTracksPlaylist(currentFolder) && empty && StringUtils.isEmpty(toolbarSearchProvider.getSearchQuery())) {
											itemsView.setCursor(null);
											invalidateOptionsMenu();
											restartFolderContentsLoader(UserUtils.getUserPlaylistsFolderId());
										} else {
											CloudFolder contentsInfo = cursor.getParentFolder();
											if (contentsInfo != null) {
												ItemsView.ViewMode mode;
												// Dialogs always use the list layout. Otherwise
												// FolderProcessor.checkViewMode returns an index
												// into ViewMode.values(), and UNDEFINED keeps the
												// current mode.
												if (isDialog) {
													mode = ItemsView.ViewMode.LIST;
												} else {
													mode = ItemsView.ViewMode.values()[FolderProcessor.checkViewMode(contentsInfo)];
												}
												if (mode != ItemsView.ViewMode.UNDEFINED) {
													itemsView.setViewMode(mode);
												}

												// The liked playlist's name is replaced with a
												// localized string before it reaches mCurrentFolder
												// and the title.
												if (UserUtils.isLikedTracksPlaylist(currentFolder)) {
													contentsInfo.setName(getString(R.string.playlist_liked_tracks));
												}
												final String parentFolderId = contentsInfo.getParentId();
												final String folderId = contentsInfo.getSourceId();

												// The previous ids are captured before
												// mCurrentFolder is replaced; the navigation checks
												// further down need them.
												final String prevFolderId = mCurrentFolder == null
														? null
														: mCurrentFolder.getSourceId();

												final String prevParentFolderId = mCurrentFolder == null ? null : mCurrentFolder.getParentId();

												CurrentFolder prevFolder = mCurrentFolder;
												// mCurrentFolder is rebuilt from the cursor's
												// parent-folder row for each new cursor, before the
												// listener, menu and toast checks read it.
												mCurrentFolder = new CurrentFolder(
														folderId,
														parentFolderId,
														contentsInfo.getOwnerId(),
														contentsInfo.getName(),
														contentsInfo.getPath(),
														contentsInfo.getUserPermissions());

												if (folderUpdateListener != null) {
													folderUpdateListener.onCurrentFolderUpdate();
												}

												updateOptionsMenu();
												// Compared against prevFolder, so whether the
												// read-only toast shows depends on the move between
												// the two folders.
												if (FakeUtils.checkShowReadOnlyToast(prevFolder, mCurrentFolder)) {
													ViewUtils.showToast(R.string.read_only_folder);
												}

												itemsView.setCursor(cursor);

												// Needs itemsView to hold the new cursor and
												// mCurrentFolder to be set, so it comes after both.
												updateProgressAndPlaceholder();

												if (mCurrentFolder.isRoot()) {
													TipsManager.getInstance().getEventsLogger().onRootFolderLoaded(activity, contentsInfo.getNumFiles());
												}

												// A position saved by onItemSelected when this
												// folder was left is restored on return.
												if (savedPositionsId.containsKey(mCurrentFolder.getSourceId())) {
													itemsView.navigateToPosition(savedPositionsId.get(mCurrentFolder.getSourceId()));
												}
												// For the same URI type as the last load, moving
												// into a child (the old folder is the new parent)
												// scrolls to the top. Moving up to the parent, or a
												// change in row count, only refreshes the menu. A
												// different URI type always refreshes it.
												if (match == mPrevMatch) {
													if (StringUtils.equals(prevFolderId, parentFolderId)) {

														itemsView.navigateToPosition(0);
														invalidateOptionsMenu();

													} else if (StringUtils.equals(prevParentFolderId, folderId)) {

														invalidateOptionsMenu();

													} else if (old == null || old.getCount() != cursor.getCount()) {
														invalidateOptionsMenu();
													}
												} else {
													invalidateOptionsMenu();
												}
											} else {
												// A cursor without a parent-folder row shows the
												// no-playlists placeholder with a create button.
												itemsView.setCursor(cursor);
												itemsView.setPlaceHolder(R.drawable.placehldrs_my_files, 0, R.string.placeholder_no_playlists, R.string.btn_create_play_list, mNewFolderListener);
												invalidateOptionsMenu();
											}

											// The FAB becomes the player action only for a
											// non-empty folder whose parent passes
											// isFolderForUserPlaylists; otherwise it is search.
											CloudFolder currentFolterNav = cursor.getParentFolder();
											boolean isArtist = !empty && (currentFolterNav != null && UserUtils.isFolderForUserPlaylists(currentFolterNav.getParentId()));

											((IPreviewableActivity) getActivity()).updateFabActionType(isArtist
													? FabController.FabActionType.PLAYER
													: FabController.FabActionType.SEARCH);
										}
									}
								} else {
									// When the folder id segment is empty, the cursor is shown and
									// mCurrentFolder is left as it was.
									itemsView.setCursor(cursor);
									invalidateOptionsMenu();
									CloudFolder currentFolterNav = cursor.getParentFolder();
									boolean isArtist = !empty && (currentFolterNav != null && UserUtils.isFolderForUserPlaylists(currentFolterNav.getParentId()));

									((IPreviewableActivity) getActivity()).updateFabActionType(isArtist
											? FabController.FabActionType.PLAYER
											: FabController.FabActionType.SEARCH);
								}
								// Kept so the next load can tell whether the URI type has changed.
								mPrevMatch = match;
								updateToolbarActionMode();

								break;
							default:
								// Any other URI type is treated as a programming error, and the
								// load fails loudly.
								throw new RuntimeException("onLoadFinished: cursor doesn't match any possible type.");
						}
					}
				} else {
					itemsView.setCursor(null);
					updateToolbarActionMode();
				}
				break;
		}

		// Runs after every delivery, including a skipped duplicate, so the title and the activity
		// stay in step with the list.
		updateActionBar();

		((IPreviewableActivity) activity).notifyDataCursorChanged();
		itemsView.notifyDataChanged();
	}

	/**
	 * The listener is called each time onLoadFinished replaces mCurrentFolder.
	 */
	public void setFolderUpdateListener(OnCurrentFolderUpdateListener listener) {
		folderUpdateListener = listener;
	}

	@Override
	public boolean onBackPressed() {

		Log.d(TAG, "onBackPressed");

		ThumbnailDownloader.getInstance().cancelUpdateThumbnails();
		if (mSupportActionMode != null) {
			finishActionMode();
			return true;
		} else if (toolbarSearchProvider.onBackPressed()) {
			return true;
		} else if (getActivity() instanceof PreviewableSplitActivity
				&& (mCurrentFolder == null || ((PreviewableSplitActivity) getActivity()).isTopLevelFolder(mCurrentFolder.getSourceId()))) {
			// Returning false lets the split activity handle back itself at a top-level folder or
			// before any folder has loaded.
			return false;
		} else {

			// Removed so a later updateFragment cannot reopen the folder being left.
			getArguments().remove("arg_folder");

			if (allowBackToParent(mCurrentFolder)) {

				// The saved folder for this navigation mode is cleared before moving up to the
				// parent.
				if (navigationMode == MODE_SHARED_WITH_ME) {
					prop.lastSharedWithMeFolderId().put(null);
				} else if (navigationMode == MODE_MY_FILES) {
					prop.lastMyFilesFolderId().put(null);
				}
				itemsView.navigateToPosition(0);
				restartFolderContentsLoader(mCurrentFolder.getParentId());
				return true;
			} else if (mViewType == VIEW_TYPE_ONLY_FOLDERS) {

				// In the folder picker with no parent to go to, back closes the activity with
				// RESULT_CANCELED.
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
				return true;
			} else {

				return false;
			}
		}
	}

	@Override
	public boolean allowToBack() {
		// Matches the cases in which onBackPressed consumes back itself, apart from the search box
		// and split-activity checks.
		return mSupportActionMode != null || allowBackToParent(mCurrentFolder) || mViewType == VIEW_TYPE_ONLY_FOLDERS;
	}

	@Override
	@Deprecated
	public void onUserNewFolderNameInputed(String title) {
		// Creates the folder under the current one with a virtual source id. A name failing
		// checkItemName, a detached fragment or no current folder does nothing.
		Activity activity = getActivity();
		if (activity != null && CommonUtils.checkItemName(title) && mCurrentFolder != null) {
			FolderOperations.newFolder(title, mCurrentFolder.getSourceId(), CloudFolder.createVirtualSourceId());
		}
	}

	protected void updateOptionsMenu() {

		// Re-applies the visibility rules to the menu already held, without inflating; before the
		// menu exists it does nothing.
		if (mOptionMenu != null) {
			onPrepareOptionsMenu(mOptionMenu);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		if (getActivity() == null) {
			return;
		}

		// isRoot is true when no folder is loaded or when the folder is the app root;
		// isUserPlaylist is true when the folder's parent is the user playlists folder.
		boolean isRoot = mCurrentFolder == null || CloudFolder.isAppRoot(mCurrentFolder.getSourceId());

		boolean isOnMyPlaylists = mCurrentFolder != null && UserUtils.isFolderForUserPlaylists(mCurrentFolder.getParentId());


		boolean isUserPlaylist = isOnMyPlaylists;
		boolean isLiked = mCurrentFolder != null && UserUtils.isLikedTracksPlaylist(mCurrentFolder.getSourceId());
		boolean writableFolder = isWritableFolder();

		boolean modal = mViewType == VIEW_TYPE_ONLY_FOLDERS;

		MenuItem searchItem = menu.findItem(R.id.search);
		if (searchItem != null) {
			searchItem.setVisible(isUserPlaylist);
			searchItem.setShowAsAction(isUserPlaylist ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		MenuItem menuItem = menu.findItem(R.id.newFolder);
		if (menuItem != null) {
			// New folder shows only at the root when the folder is writable; its icon depends on
			// whether this is the download picker.
			menuItem.setVisible(writableFolder && isRoot);
			menuItem.setIcon(selectDialogType == SelectFolderActivity.SelectDialogType.DOWNLOAD ? R.drawable.new_folder_white : R.drawable.add_to_playlist);
		}

		menuItem = menu.findItem(R.id.menu_upload);
		if (menuItem != null) {
			// Upload needs a writable, non-root, non-liked folder outside the picker. In a user
			// playlist it moves to the overflow and reads as add-to-playlist.
			menuItem.setVisible(writableFolder && !modal && !isRoot && !isLiked);
			menuItem.setShowAsAction(isUserPlaylist ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menuItem.setTitle(isUserPlaylist ? R.string.add_to_playlist : R.string.save_to_playlist);
		}

		menuItem = menu.findItem(R.id.menu_view_type);
		if (menuItem != null) {
			// The title names the layout the item switches to.
			if (itemsView.getViewMode() == ItemsView.ViewMode.LIST) {
				menuItem.setTitle(R.string.menu_grid_view);
			} else {
				menuItem.setTitle(R.string.menu_list_view);
			}
		}

		if (navigationMode == MODE_SHARED_WITH_ME) {
			menuItem = menu.findItem(R.id.menu_share_current);
			if (menuItem != null) {
				menuItem.setVisible(false);
			}
		}

		// Rename is offered for user playlists but not for the liked one; delete is offered for
		// both and is titled as clearing liked tracks for the liked one.
		ViewUtils.setMenuVisible(menu, R.id.menu_rename, isUserPlaylist && !isLiked);
		ViewUtils.setMenuVisible(menu, R.id.menu_delete, isUserPlaylist || isLiked);
		if (isLiked) {
			menuItem = menu.findItem(R.id.menu_delete);
			if (menuItem != null) {
				menuItem.setTitle(R.string.clear_liked_tracks);
			}
		}
	}

	/**
	 * Shared by the menu path and mAddTracks. It returns false for ids it does not handle so that
	 * the public override can fall back to super.
	 */
	private boolean onOptionsItemSelected(int id) {
		if (id == android.R.id.home) {
			getActivity().onBackPressed();
			return true;
		} else if (id == R.id.menu_upload) {
			FakeUtils.upload(getActivity(), getCurrentFolder());
			return true;
		} else if (id == R.id.menu_sort_order) {
			SortOrderDialog.newInstance(getChildFragmentManager(), 0);
			return true;
		} else if (id == R.id.menu_view_type) {
			// Keeps the first visible position across the list/grid switch and saves the choice
			// through updateViewType; invalidating the menu then relabels the item.
			if (itemsView.getViewMode() == ItemsView.ViewMode.LIST) {
				final int position = itemsView.getFirstVisiblePosition();
				itemsView.setViewMode(ItemsView.ViewMode.GRID);
				updateViewType(ItemsView.ViewMode.GRID);
				itemsView.navigateToPosition(position);
			} else {
				final int position = itemsView.getFirstVisiblePosition();
				itemsView.setViewMode(ItemsView.ViewMode.LIST);
				updateViewType(ItemsView.ViewMode.LIST);
				itemsView.navigateToPosition(position);
			}
			invalidateOptionsMenu();
			return true;
		} else if (id == R.id.menu_share_current) {
			if (mCurrentFolder != null) {
				((IRootActivity) getActivity()).openShareFolder(mCurrentFolder.getSourceId(), mCurrentFolder.getName());
			}
			return true;
		} else if (id == R.id.newFolder) {
			FakeUtils.asyncCreateNewFolder(getActivity(), this, mCurrentFolder, selectDialogType);
			return true;
		} else if (id == R.id.menu_rename) {
			// Both this item and delete dereference mCurrentFolder; this fragment's
			// onPrepareOptionsMenu makes them visible only when a current folder exists.
			ContentsLogic.getInstance().initRenameUsersPlaylist(getActivity(), mCurrentFolder.getSourceId(), mCurrentFolder.getName());
			return true;
		} else if (id == R.id.menu_delete) {
			ContentsLogic.getInstance().deleteUsersPlaylist(getActivity(), mCurrentFolder.getSourceId(), mCurrentFolder.getLocalPath(), mCurrentFolder.isExistOnLocal());
			return true;
		} else if (id == R.id.search) {
			toolbarSearchProvider.showSearchBox();
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// A detached fragment reports every item as unhandled.
		Activity activity = getActivity();
		if (activity == null) {
			return false;
		}

		return onOptionsItemSelected(item.getItemId()) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateItemMenu(int position, Menu menu) {
		Activity activity = getActivity();

		if (activity == null) {
			return;
		}

		final ContentsCursor cursor = itemsView.getContentsCursor();

		if (cursor != null && cursor.moveToPosition(position)) {

			MenuInflater inflater = activity.getMenuInflater();
			final boolean isFile = cursor.isFile();

			if (!isFile) {
				inflater.inflate(R.menu.music_folder_popup_menu, menu);
				mPopupMenuItemSourceId = cursor.getSourceId();
				mPopupMenuContentType = 0;
				if (UserUtils.isLikedTracksPlaylist(mPopupMenuItemSourceId)) {
					ViewUtils.setMenuVisible(menu, R.id.menu_rename, false);
					MenuItem deleteItem = menu.findItem(R.id.menu_delete);
					if (deleteItem != null) {
						deleteItem.setTitle(R.string.clear_liked_tracks);
					}
				}
			} else {
				inflater.inflate(R.menu.music_file_popup_menu, menu);

				ViewUtils.setMenuVisible(menu, R.id.menu_add_to_account, true);
				ViewUtils.setMenuVisible(menu, R.id.menu_share_link, false);
				ViewUtils.setMenuVisible(menu, R.id.menu_send_file, false);
				ViewUtils.setMenuVisible(menu, R.id.menu_delete, true);

				String parentId = cursor.getParentId();
				// FOLDER_TYPE_VIRTUAL_PLAYLIST parents hide "add to library".
				boolean isPlaylistParent = !StringUtils.isEmpty(parentId) && CloudFolder.getFolderType(cursor.getParentId()) == CloudFolder.FOLDER_TYPE_VIRTUAL_PLAYLIST;
				ViewUtils.setMenuVisible(menu, R.id.menu_add_to_library, !isPlaylistParent);

				mPopupMenuItemSourceId = cursor.getSourceId();
				mPopupMenuContentType = 1;
			}
		}
	}

	@Override
	public boolean onItemMenuSelected(int position, int id) {
		// Passes the tapped row position and the current cursor to ContentsLogic, which returns
		// whether it handled the id.
		return ContentsLogic.getInstance().dispatchOnMenuItemClick(getActivity(), id, position, getContentsCursor());
	}

	@Override
	public void onItemSelected(View view, int position) {
		// Runs on the UI thread and reads the cursor there; a position the cursor cannot move to
		// does nothing.
		Executor.runInUIThreadAsync(getActivity(), activity -> {
			final ContentsCursor cursor = itemsView.getContentsCursor();

			if (cursor != null && cursor.moveToPosition(position)) {
				updateToolbarActionMode();
				final boolean isFile = cursor.isFile();
				if (!isFile) {

					// In MODE_MY_PLAYLIST choosing a playlist only records it and posts
					// PlayListSelected instead of opening it here.
					if (navigationMode == MODE_MY_PLAYLIST) {
						mCurrentFolder = new CurrentFolder(
								cursor.getSourceId(),
								cursor.getParentId(),
								cursor.getOwnerId(),
								cursor.getName(),
								cursor.getPath(),
								cursor.getUserPermissions());
						BusProvider.getInstance().post(new PlayListSelected());
						return;
					}

					// Saves this folder's scroll position under its id, records the target as the
					// last folder for the mode, logs an analytics event for playlists, then loads
					// the target from the top.
					String srcFolderId = mCurrentFolder.getSourceId();
					String targetFolderId = cursor.getSourceId();
					savedPositionsId.put(srcFolderId, itemsView.getFirstVisiblePosition());
					if (navigationMode == MODE_SHARED_WITH_ME) {

						prop.lastSharedWithMeFolderId().put(targetFolderId);

					} else if (navigationMode == MODE_MY_FILES) {

						prop.lastMyFilesFolderId().put(targetFolderId);
					}

					// A user playlist opened from the playlists folder and the liked playlist
					// opened from anywhere log separate analytics events.
					if (UserUtils.isFolderForUserPlaylists(srcFolderId) && !UserUtils.isLikedTracksPlaylist(cursor.getSourceId())) {
						GoogleAnalyticsUtils.getInstance().eventAction("Playlists", "User playlist");
					} else if (UserUtils.isLikedTracksPlaylist(cursor.getSourceId())) {
						GoogleAnalyticsUtils.getInstance().eventAction("Playlists", "Liked");
					}

					restartFolderContentsLoader(cursor.getSourceId());
					itemsView.navigateToPosition(0);
				} else {
					boolean isUserPlaylist = mCurrentFolder != null && UserUtils.isFolderForUserPlaylists(mCurrentFolder.getParentId());
					String parentFolderId = cursor.getParentId();

					// During a search inside a user playlist, tapping a track plays the playlist
					// starting from that track; otherwise the activity opens its preview.
					if (StringUtils.isNotEmpty(toolbarSearchProvider.getSearchQuery())
							&& isUserPlaylist && StringUtils.isNotEmpty(parentFolderId)) {
						ContentsLogic.getInstance().playUsersPlaylist(parentFolderId, cursor.getSourceId());
					} else {

						((IPreviewableActivity) activity).openPreview(cursor);
					}
				}
			}
		});
	}

	@Override
	public void onItemButtonClicked(View view, int position, boolean isFile, String sourceId, int buttonId) {
		// Reads the cursor on the UI thread and checks that the position is still valid. Play or
		// thumbnail on a file opens it in AudioPlayer; on a folder it acts as the shuffle-play
		// menu item for that row.
		Executor.runInUIThreadAsync(getActivity(), activity -> {
			final ContentsCursor cursor = itemsView.getContentsCursor();
			// Only the thumbnail and play buttons are handled.
			if (cursor != null && cursor.moveToPosition(position) && (buttonId == IItemsPresenter.BUTTON_THUMBNAIL_INDEX || buttonId == IItemsPresenter.BUTTON_PLAY_INDEX)) {
				if (isFile) {

					AudioPlayer.getInstance().open(cursor);

				} else {

					ContentsLogic.getInstance().dispatchOnMenuItemClick(getActivity(), R.id.menu_shuffle_play, position, cursor);
				}
			}
		});
	}

	/**
	 * Dialogs show no banners. MODE_SHARED_WITH_ME only tries the rating banner. MODE_MY_FILES
	 * shows the backup reminder only when showRatingBanner returns false, the rating bar was not
	 * already visible, and the tab argument is MY_PLAYLISTS.
	 */
	public void updateBanner() {

		Executor.runInUIThread(() -> {
			if (!isDialog) {
				switch (navigationMode) {
					case MODE_MY_FILES:
						// Read before showRatingBanner runs, so a bar already on screen also
						// blocks the reminder.
						boolean showRatingBanner = ratingBar != null && ratingBar.getVisibility() == View.VISIBLE;

						if (!RatingBarController.showRatingBanner(ratingBar) && !showRatingBanner && NavigationItem.Tab.MY_PLAYLISTS.name().equals(getTabName())) {
							RemindBarController.showRemindBar(backupRemindBar);
						}

						break;
					case MODE_SHARED_WITH_ME:
						RatingBarController.showRatingBanner(ratingBar);
						break;
				}
			}
		});
	}

	/**
	 * The arg_tab argument, compared with NavigationItem.Tab names in updateBanner.
	 */
	private String getTabName() {
		return getArguments().getString("arg_tab");
	}

	@Subscribe
	public void onTabTapAgainEvent(TabTapAgainEvent event) {
		switch (event.tab) {
			case SHARED_WITH_ME:
				savedPositionsId.put(mCurrentFolder.getSourceId(), 0);
				if (!itemsView.isOnFirstPosition()) {
					itemsView.goToFirstPosition();
				} else {
					if (event.tab == NavigationItem.Tab.SHARED_WITH_ME) {
						prop.lastSharedWithMeFolderId().put("ggFKXjP8");
						restartFolderContentsLoader("ggFKXjP8");
					} else {
						prop.lastMyFilesFolderId().put(UserUtils.getUserPlaylistsFolderId());
						restartFolderContentsLoader(UserUtils.getUserPlaylistsFolderId());
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void playCurrentPlayList() {
		if (AudioPlayer.getInstance().isPlaying()) {
			AudioPlayer.getInstance().pause();
		} else {
			Executor.doIfExistsInBackgroundAsync(itemsView.getContentsCursor(), cursor -> ContentsLogic.getInstance().playTracksNonStop(cursor, true));
		}
	}

	protected void createFolderChangesListener() {
		// Watches the subfolders URI of the user playlists folder. On a change, if the open
		// folder's parent is that folder, the folder is re-read off the UI thread. If it is gone
		// or its status is not normal, the fragment backs out; if it was renamed, the title
		// updates. Both UI actions are throttled with a 500 ms window under separate tags.
		ObserversController.runOnChanged(this, PlayListsTable.FOLDER_SUBFOLDERS_URI(UserUtils.getUserPlaylistsFolderId()), () -> {
			if (mCurrentFolder != null && UserUtils.isFolderForUserPlaylists(mCurrentFolder.getParentId())) {

				Executor.runInBackground(() -> {
					CloudFolder folder = FolderProcessor.getCloudFolder(mCurrentFolder.getSourceId(), false, false);
					if (folder == null || !"normal".equals(folder.getStatus())) {
						Executor.runInUIThreadThrottle(this, fragment ->
								onBackPressed(), Log.getTag(this, "FolderDeletion"), 500L);
					} else {
						// Only a name change on the same source id counts as a rename;
						// mCurrentFolder is updated in place before the title refresh.
						final boolean updated = !StringUtils.equals(folder.getName(), mCurrentFolder.getName()) && StringUtils.equals(folder.getSourceId(), mCurrentFolder.getSourceId());
						if (updated) {
							mCurrentFolder.setName(folder.getName());
							Executor.runInUIThreadThrottle(this, fragment -> updateActionBar(), Log.getTag(this, "FolderRenaming"), 500L);
						}
					}
				});

			}
		});
	}

	@Override
	public void performSearch(String searchBy) {
		Executor.doIfExists(getCurrentFolder(), folder -> {
			if (!StringUtils.isEmpty(searchBy)) {
				itemsView.hidePlaceholder();
			}
			restartFolderContentsLoader(folder.getSourceId());
		});
	}

	@Override
	public void onSearchClosed() {

	}

	@Override
	public void onSearchCleared() {

	}

	@Override
	public Uri getContentsUri() {
		Uri uri = super.getContentsUri();
		return uri != null && StringUtils.isNotEmpty(toolbarSearchProvider.getSearchQuery())
				? uri.buildUpon()
				.appendQueryParameter(URI_PARAM_QUERY, toolbarSearchProvider.getSearchQuery())
				.build()
				: uri;
	}

	@Override
	public boolean hasSearchButton() {
		return true;
	}

	@Override
	public int restoreListPosition() {
		return 0;
	}

	@Override
	public void onToolbarContentUpdated() {

	}
}
