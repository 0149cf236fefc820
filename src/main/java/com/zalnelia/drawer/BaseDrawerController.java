/*
 * Base navigation controller backed by a DrawerLayout that holds a ListView of DrawerItems.
 * initDrawer must run first: it finds the views, adds a non-selectable header, sets the adapter,
 * and wires a toggle that rebuilds the options menu on open and close. It also registers for
 * account-update broadcasts, and most other methods use the fields it sets. Subclasses map list
 * positions and tabs to NavigationItems through createNavigationItemExtension. The selection is
 * kept in mTabSelectedItem and mirrored as the checked row.
 */
package com.zalnelia.drawer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.makeramen.roundedimageview.RoundedImageView;
import com.zalnelia.activities.CloudActivity;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.controllers.INavigationController;
import com.zalnelia.controllers.NavigationItem;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.provider.tables.PlayListsTable;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.UserUtils;

import java.util.List;

public abstract class BaseDrawerController implements INavigationController {

	/**
	 * Null until a tab is selected; getTabSelectedIndex, getSelectedNavigationTab and
	 * isFavouritesOverrided dereference it.
	 */
	protected NavigationItem mTabSelectedItem = null;
	protected ActionBarDrawerToggle mDrawerToggle = null;
	protected DrawerLayout mDrawerLayout = null;

	protected ListView mListView = null;
	protected View mLogoutView = null;
	protected INavigationControllerClickListener mClickListener = null;
	
	protected RoundedImageView mImgAvatar;
	protected TextView mTextName;
	protected TextView mTextEmail;
	
	// -- OnItemClickListener
	protected AdapterView.OnItemClickListener mOnItemClickListener = (parent, view, position, id) -> {
		// The position counts the header row, so the first DrawerItem arrives as 1, and
		// createNavigationItemExtension gets it unchanged. setItemChecked uses the same index
		// space.
		mDrawerLayout.closeDrawer(mListView);
		if (mClickListener != null) {
			mClickListener.onNavItemClick(BaseDrawerController.this, createNavigationItemExtension(position));
		}
	};
	
	// -- Initialization
	protected void initDrawer(CloudActivity activity, int idDrawerLayout, int idListView, int idLogoutTest, 
			int idHeaderLayout, List<DrawerItem> aData, INavigationControllerClickListener clickListener) {
		// Needs the activity's content view to hold these ids already; every later drawer call
		// uses these two fields.
		mDrawerLayout = (DrawerLayout) activity.findViewById(idDrawerLayout);
		mListView = (ListView) activity.findViewById(idListView);

		LayoutInflater inflater = activity.getLayoutInflater();
		View header = inflater.inflate(idHeaderLayout, null, false); 

		mLogoutView = header.findViewById(idLogoutTest);
		// Adding the header as non-selectable means clicks on it never reach mOnItemClickListener.
		mListView.addHeaderView(header, null, false);
		
		mListView.setAdapter(new DrawerAdapter(activity, aData));
		
		// The two zeros are the open and close accessibility description resources, so none are
		// supplied.
		mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout, 0, 0 ) { 
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Rebuilds the options menu so its items can reflect the drawer's open or closed
				// state.
				ActivityCompat.invalidateOptionsMenu(activity);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				ActivityCompat.invalidateOptionsMenu(activity);
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
		
		mListView.setOnItemClickListener(mOnItemClickListener);

		mClickListener = clickListener;

		// Registered here and unregistered only in finalize, so updates keep arriving until the
		// controller is garbage-collected.
		UserUtils.registerAccountUpdatedReceiver(mUpdateAccountReceiver);
		
		if ( mLogoutView != null )
			mLogoutView.setVisibility(View.GONE);
	}
	
	/**
	 * Optional: the avatar, name and email setters do nothing until these views are found.
	 */
	public void initUserViews(Activity activity,int idAvatar, int idName, int idEmail ) {
		mImgAvatar = (RoundedImageView) activity.findViewById(idAvatar);
		mTextName = (TextView) activity.findViewById(idName);
		mTextEmail = (TextView) activity.findViewById(idEmail);
	}

	@Override
	protected void finalize() throws Throwable {
		UserUtils.unregisterAccountUpdatedReceiver(mUpdateAccountReceiver);
		super.finalize();
	}

	@Override
	public void syncState() {
        // Null check lets this run before initDrawer without effect.
        if (mDrawerToggle != null)
		    mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        if (mDrawerToggle != null)
		    mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// False before initDrawer; otherwise true when the toggle consumed the item, as for the
		// home button.
		return mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item);
	}

	public void setImgAvatar(Bitmap bitmap) {
		if (mImgAvatar != null && bitmap != null)
			mImgAvatar.setImageBitmap(bitmap);
	}

	public void setImgAvatar() {
		if (mImgAvatar != null)
			mImgAvatar.setImageResource(R.drawable.noavatar);
	}

	public void setName(String name) {
		if (mTextName != null)
			mTextName.setText(name);
	}

	public void setEmail(String email) {
		if (mTextEmail != null)
			mTextEmail.setText(email);
	}

	private void setTabSelectedIndex(int tabIndex) {
		setTabSelectedIndex(tabIndex, true);
	}
	
	private void setTabSelectedIndex(int tabIndex, boolean raiseOnItemSelected) {
		// Records the item and checks its row; the listener is not notified from here.
		mTabSelectedItem = createNavigationItemExtension(tabIndex);
		mListView.setItemChecked(tabIndex, true);
	}
	
	@Override
	public void setTabSelected(NavigationItem.Tab tab) {
		setTabSelectedIndex(getNavigationTabIndex(tab));
	}

	@Override
	public void setTabSelected(NavigationItem.Tab tab, boolean raiseOnItemSelected) {
		setTabSelectedIndex(getNavigationTabIndex(tab), raiseOnItemSelected);
	}

	@Override
	public int getTabSelectedIndex() {
		return mTabSelectedItem.getIndex();
	}

	@Override
	public void setVisible(int aVisibility) {
	}

	@Override
	public void show() {
		mDrawerLayout.openDrawer(mListView);
	}

	@Override
	public void close() {
		mDrawerLayout.closeDrawer(mListView);
	}

	@Override
	public boolean isShow() {
		return mDrawerLayout.isDrawerOpen(mListView);
	}

	@Override
	public void animateFeed() {
		// NOOP
	}

	@Override
	public void onInit(Context context, NavigationItem.Tab ownerTab) {
		// Selects the tab, reports it to the listener as if it had been clicked, then refreshes
		// the header.
		setTabSelected(ownerTab);
		if (mClickListener != null)
			mClickListener.onNavItemClick(this, createNavigationItemExtension(ownerTab));
		updateUserInfo();
	}

	@Override
	public void onNeedUpdateTabContent(Context context) {
		// Nothing
	}

	@Override
	public void onNeedUpdateTabInfo(Context context) {
		updateUserInfo();
	}

	/**
	 * Field initializers run before any constructor body, so this exists before initDrawer
	 * registers it.
	 */
	private BroadcastReceiver mUpdateAccountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUserInfo();
		}
	};

	/**
	 * Ignores account details: it always shows the app name and the default avatar, and leaves the
	 * email text unchanged.
	 */
	private void updateUserInfo() {
		setName(PackageUtils.getString(R.string.app_name));
		setImgAvatar();
	}

	@Override
	public boolean mustHaveSearchButton(NavigationItem.Tab ownerTab) {
		return false;
	}
	
	// -- Navigation tabs
	@Override
	public NavigationItem.Tab getNavigationTab(int tabIndex) {
		// Both tab lookups round-trip through the subclass mapping, so they match only as far as
		// that mapping is consistent.
		return createNavigationItemExtension(tabIndex).getTab();
	}

	@Override
	public int getNavigationTabIndex(NavigationItem.Tab tab) {
		return createNavigationItemExtension(tab).getIndex();
	}

	@Override
	public NavigationItem.Tab getSelectedNavigationTab() {
		return mTabSelectedItem.getTab();
	}

	@Override
	public boolean isSharedWithMeTab(NavigationItem.Tab tab) {
		return createNavigationItemExtension(tab).isSharedWithMe();
	}

	@Override
	public PlayListsTable.PlayListContentType getFolderContentType(String folderId, boolean playListsOnly) {
		// Playlists only when asked for, and at the app root; every other folder holds only
		// tracks.
		if (playListsOnly)
			return PlayListsTable.PlayListContentType.PLAY_LISTS_ONLY;
		else
			return CloudFolder.isAppRoot(folderId) ? PlayListsTable.PlayListContentType.PLAY_LISTS_ONLY : PlayListsTable.PlayListContentType.TRACKS_ONLY;
	}

	// -- Favourites menu item
	@Override
	public boolean isFavouritesOverrided() {
		// True for every tab except MY_PLAYLISTS.
		return mTabSelectedItem.getTab() != NavigationItem.Tab.MY_PLAYLISTS;
	}

	// -- Navigation Show button default behavior
	@Override
	public boolean allowNavigationShow() {
		return true;
	}
}
