/*
 * Shows the contents of one discovery folder in an ItemsView and lets the user move between
 * folders, play radio folders and preview files. changeFolder records the requested folder id and
 * asks SyncService to sync it, then restartLoader derives a loader id from that folder's content
 * URI and starts or restarts a loader. onCreateLoader picks a shuffle parameter or a sort order by
 * folder type, and onLoadFinished drops stale results before setting currentFolder, the view mode,
 * the cursor, the placeholder, the scroll position and autoplay. Taps on items either go to the
 * artist screen, start radio playback through loadAndPlayFolder, open a preview or drill into a
 * subfolder. mContentMap is shared by the radio-loading path and the progress callback.
 */
package com.zalnelia.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalnelia.activities.ArtistActivity;
import com.zalnelia.activities.IPreviewableActivity;
import com.zalnelia.activities.PreviewableSplitActivity;
import com.zalnelia.adapters.ContentCursorLoader;
import com.zalnelia.adapters.ContentsAdapter;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.components.AudioPlayer;
import com.zalnelia.controllers.DiscoveryMenuCallback;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.CursorWrapperEx;
import com.zalnelia.download.Helpers;
import com.zalnelia.executor.Executor;
import com.zalnelia.executor.ObserversController;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.logic.ContentsLogic;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.platform.PositionsProcessor;
import com.zalnelia.provider.CloudUriMatcher;
import com.zalnelia.provider.tables.ContentsTable;
import com.zalnelia.provider.tables.DiscoveryUtils;
import com.zalnelia.syncadapter.SyncService;
import com.zalnelia.utils.BroadcastManager;
import com.zalnelia.utils.CheckConnectionUtils;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.items.IItemsPresenter;
import com.zalnelia.views.items.IProgressItem;
import com.zalnelia.views.items.ItemsView;
import com.zalnelia.views.items.grid.ICustomizedTileItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Two folder fields drive navigation: loadingFolderId is the folder asked for, and currentFolder
 * is the folder whose cursor last arrived. Between a changeFolder call and the matching
 * onLoadFinished, the two can differ.
 */
public class DiscoveryItemFragment extends FixingPrepareOptionsMenuFragment implements 
		IDiscoveryFragment,
		LoaderManager.LoaderCallbacks<Cursor>,
		SwipeRefreshLayout.OnRefreshListener {
	public DiscoveryItemFragment() {
		super();
	}

	/**
	 * getLoaderArgs stores the folder id under this key, but onCreateLoader builds its URI from
	 * the fields instead of reading the bundle.
	 */
	protected static final String LOADER_ARG_FOLDER = "loader_arg_folder";
	
	protected ItemsView itemsView;
	protected LinearLayout rootView;
	protected CloudFolder currentFolder;
	
	/**
	 * Takes precedence over currentFolder in getLoadingFolderId, so a folder that has been
	 * requested but not yet loaded is the one queried.
	 */
	protected String loadingFolderId;

	/**
	 * Static, so every instance shares it. Its range is 569 to 2568, and it is sent as the shuffle
	 * query parameter of top lists on every load until onRefresh replaces it.
	 */
	protected static int randomSeed = getRandomSeed();
	protected String categoryType;
	
	/**
	 * Non-null only while an action mode started by this fragment is active. finishActionMode
	 * resets it so that the next multiple-choice change starts a fresh one.
	 */
	protected ActionMode mSupportActionMode;
	protected ActionMode.Callback mSupportActionModeCallback = null;
	
	/**
	 * Maps a source id to the System.currentTimeMillis value at which loadAndPlayFolder started
	 * waiting for that folder's contents. The same map object is also the key under which
	 * ObserversController registers and removes the wait observers.
	 */
	protected final Map<String, Long> mContentMap = new HashMap<String, Long>(16);
	/**
	 * The holder looks up the activity and the cursor on each call, so the menu callback always
	 * works on the cursor currently shown by itemsView.
	 */
	protected DiscoveryMenuCallback mDiscoveryMenuCallback = new DiscoveryMenuCallback(new DiscoveryMenuCallback.IDiscoveryMenuHolder() {

		@Override
		public FragmentActivity getHolderActivity() {
			return DiscoveryItemFragment.this.getActivity();
		}

		@Override
		public ContentsCursor getHolderContentsCursor() {
			return DiscoveryItemFragment.this.getContentsCursor();
		}
		
	});
	
	/**
	 * Called on every choice change. In multiple-choice mode it either invalidates the running
	 * action mode so its menu is rebuilt, or starts one; any other mode ends it.
	 */
	public void updateToolbarActionMode() {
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

    /**
     * Clearing the field after finish keeps updateToolbarActionMode from invalidating an action
     * mode that has already ended.
     */
    public void finishActionMode() {
        if (mSupportActionMode != null) {
            mSupportActionMode.finish();
            mSupportActionMode = null;
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		rootView = (LinearLayout) inflater.inflate(R.layout.fragment_discovery_item, container, false);
		setHasOptionsMenu(true);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Every listener and setting below must be in place before the adapter and cursor arrive,
		// because onActivityCreated starts the first load right after this method.
		itemsView = (ItemsView) rootView.findViewById(R.id.items_view);
		itemsView.setMenuCallback(mDiscoveryMenuCallback);
        itemsView.setSwipeToRefreshEnabled(true);
        itemsView.setOnRefreshListener(this);
        itemsView.setItemsViewHolder(new ItemsView.IItemsViewHolder() {
                @Override
                public void onItemSelected(View view, final int pos) {
                    // The position is resolved against the cursor only when the posted task runs.
                    // If the cursor has changed or shrunk by then, moveToPosition fails and the
                    // tap is ignored.
                    Executor.runInUIThreadAsync(getActivity(), context -> {
                            ContentsCursor cursor = itemsView.getContentsCursor();
                            if (cursor != null && cursor.moveToPosition(pos)) {
                                // The analytics event is sent for every tap that resolves, before
                                // any routing.
                                sendEvent(cursor.getCurrentRecord());
                                if (!StringUtils.isEmpty(cursor.getParentId())) {
                                    // Routing uses the top-level type of the item's parent. Top
                                    // playlists, artists and albums open ArtistActivity with the
                                    // item's source id, and top radio starts playback. Every other
                                    // type falls through to the file and folder handling below.
                                    int topFolderType = CloudFolder.getTopFolderType(cursor.getParentId());
                                    if (topFolderType == CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_PLAYLISTS) {
                                        ArtistActivity.open(getActivity(), cursor.getSourceId(), cursor.isFromSearch());
                                        return;
                                    } else {
                                        switch (topFolderType) {
                                            case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_ARTISTS:
                                            case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_ALBUMS: {
                                                ArtistActivity.open(getActivity(), cursor.getSourceId(), cursor.isFromSearch());
                                                return;
                                            }
                                            case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_RADIO: {
                                                loadAndPlayFolder(cursor.getSourceId(), cursor.isFromSearch());
                                                return;
                                            }
                                        }
                                    }
                                }
                                // Files open in the hosting split activity's preview. Folders
                                // become the folder to load.
                                if (cursor.isFile()) {
                                    ((PreviewableSplitActivity) getActivity()).openPreview(cursor);
                                } else {
                                    changeFolder(cursor.getSourceId());
                                    // changeFolder only records the new id, so the loader has to
                                    // be restarted here for the new folder to be queried.
                                    restartLoader();
                                }
                            }
                    });
                }

                @Override
                public boolean showProgress(String sourceId, boolean isFile) {
                    return false;
                }

                @Override
                public void onItemFooterSelected(int viewType) {                }

                @Override
                public boolean showFavouritesButton(int pos) {
                    return false;
                }

                @Override
                public void onItemButtonClicked(View view, final int position, boolean isFile, String sourceId, int buttonId) {
                    Executor.runInUIThreadAsync(getActivity(), context -> {
                            ContentsCursor cursor = getContentsCursor();
                            if (cursor != null && cursor.moveToPosition(position)) {
                                if (cursor.isFile()) {
                                    ((PreviewableSplitActivity) context).openPreview(cursor);
                                } else {
                                    switch (CloudFolder.getFolderType(cursor.getSourceId())) {
                                        case CloudFolder.FOLDER_TYPE_CLOUD_PLAYLIST:
                                        case CloudFolder.FOLDER_TYPE_DEEZER_ALBUMS:
                                        case CloudFolder.FOLDER_TYPE_DEEZER_ARTISTS:
                                        case CloudFolder.FOLDER_TYPE_DEEZER_PLAYLISTS:
                                        case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_ALBUMS:
                                        case CloudFolder.FOLDER_TYPE_DEEZER_RADIOS: {
                                            ContentsLogic.getInstance().dispatchOnMenuItemClick(getActivity(),
                                                    R.id.menu_shuffle_play, position, cursor);
                                            break;
                                        }
                                        default: {
                                        }
                                    }
                                }
                            }
                    });
                }

                @Override
                public void onItemHeaderSelected(String header) {}

                @Override
                public void onItemProgressCancelled(int position) {}

                // Returns how many milliseconds ago a radio load started for sourceId, as long as
                // that is still under TIME_MAX_CONTENT_LOADING. An older entry is removed and
                // reported as 0, and so is a missing one. For example, an entry set 1500 ms ago is
                // reported as 1500 while the limit is larger.
                @Override
                public long showContentLoading(String sourceId, boolean isFile) {
                    Long loading = mContentMap.get(sourceId);
                    long now = System.currentTimeMillis();
                    if (loading != null) {
                        if (now - loading < IProgressItem.TIME_MAX_CONTENT_LOADING) {
                            return now - loading;
                        } else {
                            mContentMap.remove(sourceId);
                        }
                    }
                    return 0;
                }

                @Override
                public boolean allowMultipleSelection(String sourceId, boolean isFile) {
                    return false;
                }
        });
        // Caching progress shows only while loading, the search table is not used, the data
        // provider always answers false, and the selected row is highlighted only in split mode.
        itemsView.setShowCachingProgress(IItemsPresenter.CachingProgress.IF_LOADING);
        itemsView.setUseSearchTable(false);
        itemsView.setDataProvider(() -> false);
        itemsView.setHighlightSelectedItem(ViewUtils.splitModeEnabled(getActivity()));
        // In dialog mode, a click on a file starts multiselect. Entering multiple choice starts an
        // action mode, and the following updateToolbarActionMode call finds it already set and
        // only invalidates it.
        final IPreviewableActivity previewActivity = (IPreviewableActivity) getActivity();
        if (previewActivity.isDialog()) {
            itemsView.setClickOnFileStartsMultiselect(true);
            itemsView.setChoiceModeChangeListener(new ItemsView.IChoiceModeChangeListener() {
                @Override
                public void onChoiceModeChanged(ItemsView.ChoiceMode choiceMode) {
                    if (choiceMode == ItemsView.ChoiceMode.MULTIPLE_CHOICE) {
                        DiscoveryItemFragment.this.mSupportActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(DiscoveryItemFragment.this.mSupportActionModeCallback);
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
        // The empty-data progress indicator is shown only while the fragment is visible to the
        // user.
        itemsView.setShowProgressOnEmptyData(getUserVisibleHint());
        hidePlaceHolder();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads whichever folder setCategoryType or openContentUri recorded before the view
		// existed.
		restartLoader();
	}

	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Hides the list while the fragment is off screen and shows it again when the fragment
		// becomes visible.
		ViewUtils.setVisible(itemsView, isVisibleToUser);
	}
	
	private Bundle getLoaderArgs() {
		Bundle args = new Bundle();
		
		final String loadingFolder = getLoadingFolderId();
        if (!StringUtils.isEmpty(loadingFolder)) {
        	args.putString(LOADER_ARG_FOLDER, loadingFolder);
        }
        
		return args;
	}
	
	/**
	 * Precedence is loadingFolderId first, then the source id of currentFolder, then null. With
	 * null there is no content URI, so the loader id is -1.
	 */
	private String getLoadingFolderId() {
		if (!StringUtils.isEmpty(loadingFolderId)) {
			return loadingFolderId;
		} else if (currentFolder != null) {
			return currentFolder.getSourceId();
		} else {
			return null;
		}
	}
	
	/**
	 * The activity and detach checks run twice, because the fragment can lose its activity between
	 * posting the task and running it. The task runs at once when the fragment is visible and
	 * after 500 ms otherwise. Each folder URI has its own loader id, so initLoader is used the
	 * first time a folder is shown and restartLoader is used to requery it with fresh args after
	 * that.
	 */
	protected void restartLoader() {
		if (getActivity() == null || isDetached()) {
			return;
		}
		Executor.runInUIThreadAsync(() -> {
				if (getActivity() == null || isDetached()) {
					return;
				}
				final int loaderId = getLoaderId();
				if (loaderId >= 0) {
					if (getLoaderManager().getLoader(loaderId) == null) {
						getLoaderManager().initLoader(getLoaderId(), getLoaderArgs(), DiscoveryItemFragment.this);
					} else {
						getLoaderManager().restartLoader(loaderId, getLoaderArgs(), DiscoveryItemFragment.this);
					}
					hidePlaceHolder();
				}
		}, getUserVisibleHint() ? 0 : 500);
	}

	/**
	 * Returns true to consume the back press after moving to the parent of currentFolder. It
	 * returns false when there is no folder or its type may not go back, so the host handles the
	 * press.
	 */
	public boolean onBackPressed() {
		if (currentFolder != null && allowToBack()) {
			changeFolder(currentFolder.getParentId());
			
			restartLoader();

			return true;
		}
		return false;
	}

	/**
	 * Only the listed folder types allow going back. Every other type, including the discovery
	 * top-level folders, returns false.
	 */
	public boolean allowToBack() {
		if (currentFolder != null) {
			switch (CloudFolder.getFolderType(currentFolder.getSourceId())) {
			case CloudFolder.FOLDER_TYPE_CLOUD_CATEGORY:
			case CloudFolder.FOLDER_TYPE_CLOUD_PLAYLIST:
			case CloudFolder.FOLDER_TYPE_DEEZER_ALBUMS:
			case CloudFolder.FOLDER_TYPE_DEEZER_ARTISTS:
			case CloudFolder.FOLDER_TYPE_DEEZER_PLAYLISTS:
			case CloudFolder.FOLDER_TYPE_DEEZER_RADIOS:
				return true;
			default:
			}

		}
		return false;
	}

	/**
	 * Coming back from the current folder to its parent clears the current folder's saved
	 * position. Going anywhere else saves the first visible row under the current folder's id, so
	 * restoreScrollPosition can return to it later. A sync of the target folder is requested
	 * before the id is recorded. The loader is not restarted here.
	 */
	protected void changeFolder(final String parentId) {
		if (currentFolder != null) {
			if (StringUtils.equals(currentFolder.getParentId(), parentId)) {
				PositionsProcessor.clearScrollPosition(51, currentFolder.getSourceId());
			} else {
				PositionsProcessor.saveScrollPosition(51, currentFolder.getSourceId(), itemsView.getFirstVisiblePosition());
			}
		}
		SyncService.syncFolderContents(parentId, true);
		loadingFolderId = parentId;
	}

	private Uri getLoaderContentUri() {
		final String loadingFolder = getLoadingFolderId();
        if (!StringUtils.isEmpty(loadingFolder)) {
        	return ContentsTable.CONTENT_URI(loadingFolder);
        } else {
        	return null;
        }
	}
	
	/**
	 * Each folder gets its own loader id taken from its URI's hash code. -1 means there is no
	 * folder, and restartLoader then loads nothing.
	 */
	private int getLoaderId() {
		final Uri loadingContents = getLoaderContentUri();
		return loadingContents != null ? Math.abs(loadingContents.hashCode()) : -1;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = getLoaderContentUri();
		String orderBy = null;
		switch (CloudFolder.getFolderType(loadingFolderId)) {
		case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_PLAYLISTS:
		case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_HITS:
		case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_ARTISTS:
		case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_ALBUMS:
			uri = uri.buildUpon().appendQueryParameter("shuffle", String.valueOf(randomSeed)).build();
			break;
		case CloudFolder.FOLDER_TYPE_DISCOVERY_GENRES:
		case CloudFolder.FOLDER_TYPE_DISCOVERY_MOODS:
			orderBy = "name";
			break;
		default:
			orderBy = "discovery_position desc";
			break;
		}
		
		// The loader is given the application context, so it keeps no reference to the activity.
		return new ContentCursorLoader(PackageUtils.getAppContext(), uri, null, null, null, orderBy);
	}

	/**
	 * Results are ignored when the activity is gone or finishing, when the cursor is null, or when
	 * the loader belongs to a folder other than the one now requested. The last case covers an
	 * earlier folder's load finishing after the user has already navigated away.
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
		if (cursor == null) {
			return;
		}

		if (loader.getId() != getLoaderId()) {
			return;
		}
		
		// Stops the swipe-to-refresh spinner once matching data has arrived.
		itemsView.setRefreshing(false);
		
		Uri loadingUri = ((CursorLoader) loader).getUri();
		
		// Only playlist-contents URIs update the list. Any other match skips straight to updateUI.
		switch (CloudUriMatcher.getInstance().match(loadingUri)) {
		case CloudUriMatcher.PLAY_LIST_CONTENTS: {
			// A plain cursor is wrapped, and the leak check is skipped only on a wrapper created
			// here.
			ContentsCursor contentsCursor = (cursor instanceof ContentsCursor) ? (ContentsCursor) cursor : new ContentsCursor(cursor);
			if (!(cursor instanceof ContentsCursor)) {
				contentsCursor.skipLeakCheck();
			}
			
			// Path segment 1 carries the folder id, the same position that openContentUri reads.
			final String contextId = loadingUri.getPathSegments().get(1);
			if (!StringUtils.isEmpty(contextId)) {
				// Navigation is complete at this point: the parent folder carried by the cursor
				// becomes currentFolder.
				currentFolder = contentsCursor.getParentFolder();

				if (getUserVisibleHint()) {
					updateActionBar();
				}

				if (currentFolder != null) {
					// Top playlists, genres, moods, artists, albums and radio are shown as a grid,
					// and every other folder as a list. The tile background is chosen to match the
					// mode.
					ItemsView.ViewMode newMode;
					int currentFolderType = CloudFolder.getFolderType(currentFolder.getSourceId());
					switch (currentFolderType) {
					case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_PLAYLISTS:
					case CloudFolder.FOLDER_TYPE_DISCOVERY_GENRES:
					case CloudFolder.FOLDER_TYPE_DISCOVERY_MOODS:
						newMode = ItemsView.ViewMode.GRID;
						break;
                        default: {
                            switch (currentFolderType) {
                                case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_ARTISTS:
                                case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_ALBUMS:
                                case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_RADIO:
                                    newMode = ItemsView.ViewMode.GRID;
                                    break;
                                default:
                                    newMode = ItemsView.ViewMode.LIST;
                            }
                        }
					}
					if (itemsView instanceof ICustomizedTileItem) {
						((ICustomizedTileItem) itemsView).setTileBackground(newMode == ItemsView.ViewMode.GRID ? R.color.navy05_95 : R.color.background_none);
					}
					itemsView.setViewMode(newMode);
					itemsView.setCursor(contentsCursor);
					
					// An empty result keeps the progress view instead of a placeholder in two
					// cases. The first is when online and the type satisfies
					// hasZeroChildrenValues. The second is when the folder reports a non-zero file
					// count plus child count and isAlbumsYearExists is false; for example, 0 files
					// and 3 children leaves the view waiting for data. Otherwise the placeholder
					// is shown.
					if (cursor.getCount() == 0) {
						if (CheckConnectionUtils.isOnline() && CloudFolder.hasZeroChildrenValues(currentFolderType)) {
							hidePlaceHolder();
						} else if (currentFolder.getNumFiles() + currentFolder.getNumChildren() != 0 && !CloudFolder.isAlbumsYearExists(currentFolder)) {
							hidePlaceHolder();
						} else {
							showPlaceHolder();
						}
					} else {
						// The scroll position is restored before any autoplay starts.
						restoreScrollPosition();
						
						// Playback starts automatically only for FOLDER_TYPE_CLOUD_PLAYLIST and
						// FOLDER_TYPE_DEEZER_ALBUMS, and only when the player is idle, so an
						// ongoing track is never interrupted.
						autoStartPlayer();
					}
				}
				
			}
		} break;
		}
		
		// The host and the action bar are updated only while the fragment is visible.
		if (getUserVisibleHint()) {
			updateUI();
		}
	}

	@Override
	public void updateUI() {
		FragmentActivity holder = getActivity();
		if (holder != null && !holder.isFinishing()) {
			((IPreviewableActivity) holder).notifyDataCursorChanged();
			updateActionBar();
		}
	}
	
	/**
	 * Turns off the empty-data progress view so the placeholder can appear. When online, a
	 * please-wait message is shown; when offline, a no-connection message with a retry button that
	 * restarts the loader.
	 */
	private void showPlaceHolder() {
		if (itemsView != null) {
			itemsView.setShowProgressOnEmptyData(false);
			if (CheckConnectionUtils.isOnline()) {
				itemsView.setPlaceHolder(R.drawable.placehldrs_search_noresults, R.string.placeholder_please_wait,
						0, 0, null);
			} else {
				itemsView.setPlaceHolder(R.drawable.placehldrs_nointernet, R.string.placeholder_no_connection, 0,
                        R.string.button_retry, mRetryClickListener);
			}
		}
	}
	
	private void hidePlaceHolder() {
		if (itemsView != null) {
			itemsView.setShowProgressOnEmptyData(getUserVisibleHint());
			// Zero resource ids remove the placeholder, and the progress setting goes back to
			// following visibility.
			itemsView.setPlaceHolder(0, 0, 0);
		}
	}
	
	private View.OnClickListener mRetryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			restartLoader();
		}
	};

	protected void autoStartPlayer() {
		if (currentFolder != null) {
			switch (CloudFolder.getFolderType(currentFolder.getSourceId())) {
			case CloudFolder.FOLDER_TYPE_CLOUD_PLAYLIST:
			case CloudFolder.FOLDER_TYPE_DEEZER_ALBUMS: {
				ContentsCursor contentsCursor = getContentsCursor();
				// Reads the cursor that onLoadFinished has just handed to itemsView.
				if (contentsCursor != null 
						&& contentsCursor.getCount() > 0 
						&& !AudioPlayer.getInstance().isPlayingOrPreparing()) {
					ContentsLogic.getInstance().playTracksReset(contentsCursor, true);
				}
			}
			}
		}
	}

	protected void showContentLoading(String sourceId, boolean visible) {
		// Broadcasts the loading state for sourceId with the same TIME_MAX_CONTENT_LOADING limit
		// that the holder's showContentLoading checks.
		BroadcastManager.action(IProgressItem.ACTION_CONTENT_LOADING)
                .withExtra(IProgressItem.EXTRA_VISIBLE, visible)
                .withExtra(IProgressItem.EXTRA_MAX_TIME, IProgressItem.TIME_MAX_CONTENT_LOADING)
                .withExtra(IProgressItem.EXTRA_SOURCE_ID, sourceId)
                .send();
	}
	
	/**
	 * First removes every observer registered under mContentMap. A non-empty sourceId then hides
	 * progress for that one entry and drops it; a null or empty id hides progress for every entry
	 * and empties the map.
	 */
	protected void clearFolderContentReceiver(String sourceId) {
		ObserversController.removeReceiverHolder(mContentMap);
		if (!StringUtils.isEmpty(sourceId)) {
			showContentLoading(sourceId, false);
			mContentMap.remove(sourceId);
		} else {
			for (String key : mContentMap.keySet()) {
				showContentLoading(key, false);
			}
			mContentMap.clear();
		}
	}
	
	/**
	 * Looks up the folder in the background. When it already has tracks, they are played from the
	 * start. When it is empty and the device is online, the start time is recorded, a one-shot
	 * observer is registered on the folder's contents URI and progress is shown. When the contents
	 * change, the method runs again, but only if the player still has the same source it had when
	 * waiting began, so a choice made in the meantime is not overridden. A sync of the folder is
	 * requested right after the background task is posted.
	 */
	protected void loadAndPlayFolder(final String sourceId, final boolean fromSearch) {
		Executor.runInBackgroundAsync(() -> {
				CloudFolder folder = FolderProcessor.getCloudFolder(sourceId, fromSearch, false);
				if (folder != null) {
					// Drops any earlier pending wait first, so only the newest radio folder keeps
					// waiting.
					clearFolderContentReceiver(null);
					CursorWrapperEx cursor = FileProcessor.getFilesCursorByParentId(folder, null, null);
					if (cursor.getCount() > 0) {
						ContentsLogic.getInstance().playTracksReset(new ContentsCursor(cursor), true);
					} else {
						if (CheckConnectionUtils.isOnline()) {
							mContentMap.put(sourceId, System.currentTimeMillis());
							final String playingSourceId = AudioPlayer.getInstance().getSourceId();
							ObserversController.runOnChangedOnce(mContentMap, ContentsTable.CONTENT_URI(sourceId), () -> {
									clearFolderContentReceiver(sourceId);
									if (StringUtils.equals(playingSourceId, AudioPlayer.getInstance().getSourceId())) {
										loadAndPlayFolder(sourceId, fromSearch);
									}
							});
							showContentLoading(sourceId, true);
						} else {
							ViewUtils.showToast(R.string.no_connection);
						}
					}
					// Closed in both branches. Playback works on a new ContentsCursor that wraps
					// this cursor.
					cursor.close();
				}
		});
		SyncService.syncFolderContents(sourceId, true);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the cursor from the view when the loader's data is reset.
		itemsView.setCursor(null);
	}

	/**
	 * Rebuilds the options menu and passes the folder name to the master discovery fragment. The
	 * name is empty before any folder has loaded.
	 */
	protected void updateActionBar() {
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
			NewDiscoveryFragment master = getNewDiscoveryFragment();
			if (master != null) {
				master.updateTitle(currentFolder != null ? currentFolder.getName() : "");
			}
		}
	}

	/**
	 * Returns null unless the split activity's master fragment is a NewDiscoveryFragment.
	 */
	private NewDiscoveryFragment getNewDiscoveryFragment() {
		PreviewableSplitActivity parentActivity = (PreviewableSplitActivity) getActivity();
		if (parentActivity != null) {
			Fragment master = parentActivity.getMasterFragment();
			if (master instanceof NewDiscoveryFragment) {
				return (NewDiscoveryFragment) master;
			}
		}
		return null;
	}
	
	/**
	 * A stored position is used once. After the view scrolls to it, -1 is saved so later reloads
	 * of the same folder do not jump again. For example, if row 12 was saved when drilling into a
	 * child, coming back scrolls to 12 and resets the value to -1.
	 */
	private void restoreScrollPosition() {
		if (currentFolder != null) {
			int scrollPosition = PositionsProcessor.getScrollPosition(51, currentFolder.getSourceId());
			if (scrollPosition >= 0) {
				itemsView.navigateToPosition(scrollPosition);
				PositionsProcessor.saveScrollPosition(51, currentFolder.getSourceId(), -1);
			}
		}
	}
	
	/**
	 * Records the category and makes it the folder to load. The load itself starts from
	 * onActivityCreated or from a later restartLoader call.
	 */
	public void setCategoryType(String categoryType) {
		this.categoryType = categoryType;
		
		changeFolder(categoryType);
	}
	
	public String getCategoryType() {
		return categoryType;
	}

	@Override
	public ContentsCursor getContentsCursor() {
		// Depends on itemsView, which is set in onViewCreated.
		return itemsView.getContentsCursor();
	}
	
	@Override
	public Uri getContentsUri() {
		ContentsCursor cursor = getContentsCursor();
		return cursor != null ? cursor.getContentsUri() : null;
	}
	
	@Override
	public String getSelectedSourceId() {
		return itemsView != null ? itemsView.getSelectedItemSourceId() : null;
	}
	
	@Override
	public void setSelectedSourceId(String sourceId) {
		if (itemsView != null) {
			itemsView.setSelectedItemSourceId(sourceId);
		}
	}
	
	/**
	 * Builds an analytics category and action from the tapped row's parent. A child of the
	 * top-hits root is logged as a Top Hits track. A folder directly under the library categories
	 * root is logged by its category type; top artists, playlists and albums also send a second
	 * fixed Discovery event. Folders elsewhere are logged by their combined parent and item name.
	 * The event is sent only when both strings are non-empty.
	 */
	protected void sendEvent(ContentsCursor recData) {
          String parentId = recData.getParentId();
          if (!StringUtils.isEmpty(parentId)) {
        	  CloudFolder parentFolder = recData.getParentFolder();
        	  String category = null;
        	  String action = null;
        	  if (parentFolder != null) {
        		  if (CloudFolder.isDiscoveryTopHitsRoot(parentFolder.getSourceId())) {
        			  category = "Discovery";
        			  action = "Top Hits - Track"; 
        		  } else if (CloudFolder.isLibraryCategoriesRoot(parentFolder.getParentId())) {
        			  category = "Discovery";
        			  switch (DiscoveryUtils.getDiscoveryCategoryType(parentId)) {
        			  case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_ARTISTS:
        				  category = "Top artists";
        				  action = String.format("Artist - %s", recData.getName());
        				  GoogleAnalyticsUtils.getInstance().eventAction("Discovery", "Top artists - Artist");
        				  break;
        			  case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_PLAYLISTS : 
        				  category = "Top playlists - Playlists";
        				  // The prefix is one of two DiscoveryProvider names, chosen by the parent
        				  // folder's source id, followed by the item name.
        				  action = (CloudFolder.isDeezerSourceId(parentFolder.getSourceId()) ? DiscoveryUtils.DiscoveryProvider.DEEZER.toString() : DiscoveryUtils.DiscoveryProvider.PLAYO.toString()) + " - " + recData.getName();
        				  GoogleAnalyticsUtils.getInstance().eventAction("Discovery", "Top playlists - Playlist");
        				  break;
        			  case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_ALBUMS : 
        				  category = "Top albums";
        				  action = String.format("Album - %s", recData.getName());
        				  GoogleAnalyticsUtils.getInstance().eventAction("Discovery", "Top albums - Album");
        				  break;
        			  case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_RADIO : 
        				  action = String.format("Radio - %s", recData.getName());
        				  break;
        			  case CloudFolder.FOLDER_TYPE_DISCOVERY_GENRES : 
        				  action = String.format("Genre - %s", getName(recData));
        				  break;
        			  case CloudFolder.FOLDER_TYPE_DISCOVERY_MOODS :  
        				  action = String.format("Mood - %s", getName(recData)); 
        				  break;
        			  }
        		  } else if (recData.isFile()) {
        			  // files inside other folders are not reported
        		  } else {
        			  // Genre and mood subfolders get their own playlist categories. Any other
        			  // type leaves category null, so nothing is sent.
        			  action = getComplexName(recData);
            		  switch (DiscoveryUtils.getDiscoveryCategoryType(parentId)) {
            		  case CloudFolder.FOLDER_TYPE_DISCOVERY_GENRES : category = "Genres - Playlists"; break;
            		  case CloudFolder.FOLDER_TYPE_DISCOVERY_MOODS : category = "Moods - Playlists"; break;
            		  } 
            		  
        		  }
        		  if (!StringUtils.isEmpty(category) && !StringUtils.isEmpty(action)) {
	        		  GoogleAnalyticsUtils.getInstance().eventAction(category, action);
        		  }
        	  }
          }
	}
	
	private String getName(ContentsCursor recData) {
		// After extension removal, each " - " becomes a line break, so "A - B" turns into "A" and
		// "B" on separate lines.
		return Helpers.removeExtension(recData.getName()).replace(" - ", "\n");
	}

	private String getComplexName(ContentsCursor recData) {
		CloudFolder parentFolder = recData.getParentFolder();
		if (parentFolder != null) {
    		// Returns the parent folder's name joined to the processed item name. It is null when
    		// there is no parent folder, which suppresses the event.
    		return parentFolder.getName() + " - " + getName(recData);
		}
		return null;
	}

	@Override
	public boolean hasSearchButton() {
		return true;
	}
	
	@Override
	public void openContentUri(Uri contentUri) {
		// Only path segment 1, the folder id, is used. URIs with fewer than two segments are
		// ignored, and the loader is not restarted here.
		List<String> segments = contentUri.getPathSegments();
		if (segments.size() >= 2) {
			changeFolder(segments.get(1));
		}
	}

	@Override
	public void onRefresh() {
		if (currentFolder != null) {
			randomSeed = getRandomSeed();
			SyncService.syncFolderContents(currentFolder.getSourceId(), false);
			restartLoader();
		}
	}
	
	private static int getRandomSeed() {
		// nextInt(2000) gives 0 to 1999, so the seed ranges from 569 to 2568.
		return Math.abs(new Random().nextInt(2000) + 569);
	}
}
