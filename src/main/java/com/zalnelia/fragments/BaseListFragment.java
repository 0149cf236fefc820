/*
 * Base for the list fragments. It inflates the subclass layout and hands it to initViews, then
 * enables the options menu. Between onResume and onPause it is registered on the Otto bus and for
 * the local "broadcast_online_now" broadcast, which triggers onRefresh. A tab-change event ends
 * any action mode. Subclasses supply the layout, arguments, view setup, action-mode callback and
 * update hooks. This class decides whether going back to a parent folder is allowed, and clears
 * the ItemsView cursor when the loader resets.
 */
package com.zalnelia.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.otto.Subscribe;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.bus.TabBeforeChangeEvent;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.core.CurrentFolder;
import com.zalnelia.prefs.LastPositionsPrefs_;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.views.ISaveRestoreListPosition;
import com.zalnelia.views.items.ItemsView;

public abstract class BaseListFragment extends FixingPrepareOptionsMenuFragment implements LoaderManager.LoaderCallbacks<Cursor>, ISaveRestoreListPosition, SwipeRefreshLayout.OnRefreshListener
{
	private static final String TAG = "BaseListFragment";
	protected ItemsView itemsView;

	public static final String ARG_MODE = "arg_mode";
	public static final String ARG_TAB = "arg_tab";
	public static final String ARG_VIEW_TYPE = "arg_view_type";
	public static final String ARG_FOLDER = "arg_folder";
	public static final String ARG_MUSIC_DIALOG_TYPE = "arg_music_dialog_type";

	public static final int VIEW_TYPE_ALL = 0;
	public static final int VIEW_TYPE_ONLY_FOLDERS = 1;

	public static final int MODE_SHARED_WITH_ME = 1;
	public static final int MODE_MY_ACCOUNT = 2;
	public static final int MODE_MY_4SHARED = 3;
	public static final int MODE_MY_PLAYLIST = 4;

	public static final int MODE_MY_FILES = 0;


	protected Menu mOptionMenu;
	protected Uri mUri;
	/**
	 * Built from the application context when the field is initialized, so it does not depend on
	 * the fragment being attached.
	 */
	protected LastPositionsPrefs_ prop = new LastPositionsPrefs_(PackageUtils.getAppContext());

	protected ContentsCursor mCursor = null;
	protected ActionMode mSupportActionMode;
	protected int navigationMode = 0;

	/**
	 * Java runs this during superclass field initialization, before a subclass's own fields are
	 * set, so getActionMode implementations must not rely on subclass fields.
	 */
	protected ActionMode.Callback mSupportActionModeCallback = getActionMode();

	private IntentFilter onConnectedNowFilter = new IntentFilter("broadcast_online_now"); // indicate that app connected to network
	private BroadcastReceiver onConnectedNowReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reconnecting reuses the same refresh path as a manual refresh.
			onRefresh();
		}
	};


	///////////////////////////////////////////////////////////////////////////
	// Fragment Lifecycle
	///////////////////////////////////////////////////////////////////////////

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Passing false for attachToRoot leaves attaching the view to the fragment system.
		View retView = inflater.inflate(getLayoutResourceId(), container, false);

		// initViews runs here, before onActivityCreated, so itemsView is set by the time
		// subclasses use it there.
		initViews(retView);

		return retView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registration here pairs with the unregistration in onPause, so bus events and reconnect
		// broadcasts arrive only while the fragment is resumed.
		BusProvider.getInstance().register(this);

		LocalBroadcastManager.getInstance(PackageUtils.getAppContext()).registerReceiver(onConnectedNowReceiver, onConnectedNowFilter);
	}

	@Override
	public void onPause() {
		BusProvider.getInstance().unregister(this);

		// Both unregistrations happen before super.onPause, mirroring registration after
		// super.onResume.
		LocalBroadcastManager.getInstance(PackageUtils.getAppContext()).unregisterReceiver(onConnectedNowReceiver);
		super.onPause();
	}

	@Subscribe
	public void onTabBeforeChange(TabBeforeChangeEvent event)
	{
		finishActionMode();
	}
	
	public abstract void setModeFromActivity(int mode);
	
	public abstract void updateActionBar();
	
	public abstract void updateFragment();
	
	public abstract void updateProgressAndPlaceholder();
	
	public abstract void updateToolbarActionMode();

	/*
	 * Must return true if dialog
	 */
	protected boolean isDialogMode()
	{
		return false;
	}
	
	protected boolean allowBackToParent(CurrentFolder folder)
	{
		if(folder == null)
			return false;

		// The decision depends on the top-folder type of the parent id, not of the folder itself.
		String folderId = folder.getParentId();

		if(folderId == null || itemsView.getChoiceMode() == ItemsView.ChoiceMode.MULTIPLE_CHOICE) // forbid on multiple choice mode
			return false;

		// The top folder type of the parent id sets which navigation modes allow going back;
		// FOLDER_TYPE_TOP needs MODE_MY_ACCOUNT, FOLDER_TYPE_UNKNOWN, FOLDER_TYPE_SHARED_WITH_ME
		// and FOLDER_TYPE_APP_ROOT always allow it, and any other type forbids it.
		switch(CloudFolder.getTopFolderType(folderId)) {
			case CloudFolder.FOLDER_TYPE_TOP: return (navigationMode == MODE_MY_ACCOUNT);
			// For example, navigationMode 3 (MODE_MY_4SHARED) returns true here, but 0
			// (MODE_MY_FILES) returns false.
			case CloudFolder.FOLDER_TYPE_USER_ROOT: return (navigationMode == MODE_MY_ACCOUNT) || (navigationMode == MODE_MY_4SHARED) || (navigationMode == MODE_MY_PLAYLIST);
			case CloudFolder.FOLDER_TYPE_UNKNOWN:
			case CloudFolder.FOLDER_TYPE_SHARED_WITH_ME:
			case CloudFolder.FOLDER_TYPE_APP_ROOT: return true;
			default: return false;
		}
 	}

	protected void invalidateOptionsMenu()
	{
		// getActivity() must be non-null, so call this only while the fragment is attached.
		getActivity().supportInvalidateOptionsMenu();
	}

	/*
	 * LoaderManager.LoaderCallbacks<Cursor> implementation
	 */
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the view stops reading data from a loader that has been reset.
		itemsView.setCursor(null);
	}

	
	/*
	 * abstract functions
	 */

	protected abstract int getLayoutResourceId();

	public abstract void initArguments();

	public abstract void initViews(View view);

	public abstract ActionMode.Callback getActionMode();

	public void finishActionMode()
	{
		// Nulling the field after finish lets updateToolbarActionMode start a new action mode next
		// time, and a second call does nothing.
		if(mSupportActionMode != null)
		{
			mSupportActionMode.finish();
			mSupportActionMode = null;
		}
	}
}
