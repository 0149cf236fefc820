/*
 * Builds the main screen's toolbar, bottom player and floating button in onCreate, then binds the
 * app-wide navigation controller, which reports drawer taps back through onNavItemClick. Every tab
 * switch goes through showTab: a drawer tap, a new intent, a content uri or a request to refresh
 * the tab's content. showTab posts TabBeforeChangeEvent, closes the details panel, records
 * currentTab, marks the drawer and swaps the master fragment. currentTab is the state these
 * handlers share, and it is saved with the instance state so a recreated screen restores only the
 * selection. Bus events reach this screen only between onResume and onPause.
 */
package com.zalnelia.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.squareup.otto.Subscribe;
import com.zalnelia.app.SettingsActivityFragment_;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.bus.ItemsTrashedEvent;
import com.zalnelia.bus.PlayListSelected;
import com.zalnelia.bus.TabBeforeChangeEvent;
import com.zalnelia.bus.TabTapAgainEvent;
import com.zalnelia.components.SnackBarManager;
import com.zalnelia.controllers.AppPropsController;
import com.zalnelia.controllers.IBottomPlayer;
import com.zalnelia.controllers.INavigationController;
import com.zalnelia.controllers.NavigationItem;
import com.zalnelia.dialogs.NewFolderDialog;
import com.zalnelia.dialogs.UpdateApplicationDialogFragment;
import com.zalnelia.fragments.BaseListFragment;
import com.zalnelia.fragments.CloudListFragment_;
import com.zalnelia.fragments.HistoryFragment_;
import com.zalnelia.fragments.IFolderContent;
import com.zalnelia.fragments.NewDiscoveryFragment;
import com.zalnelia.fragments.NewDiscoveryFragment_;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.tips.TipsManager;
import com.zalnelia.views.FloatingActionButtonFixed;

/**
 * The main screen: the navigation drawer (Discovery, Listening history, Playlists, My library,
 * Settings) switches the master fragment; the bottom player and the floating button sit over it.
 * It opens on the drawer position the intent asks for, else on the navigation's default tab, and
 * offers a newer app version when it resumes. A playlist tapped in the Playlists tab opens in that
 * list; trashed items get the undo bar.
 */
public class CloudActivity extends PreviewableSplitActivity
        implements IRootActivity, INavigationController.INavigationControllerClickListener,
        NewFolderDialog.OnUserNewFolderNameInputListener {

    /**
     * Holds a drawer index, read as an int and turned into a tab by the navigation controller; an
     * index that maps to no real tab is ignored and the fallback tab is used.
     */
    public static final String EXTRA_DRAWER_POSITION = "drawer_position";
    /**
     * With this extra the asked tab is built again even when it is already shown.
     */
    public static final String EXTRA_REFRESH = "refresh";
    /**
     * Bundle key for currentTab; the enum is stored as a Serializable and read back in onCreate.
     */
    private static final String STATE_TAB = "tab";
    /**
     * Argument key put on the Playlists list fragment next to ARG_MODE, carrying the same
     * MODE_MY_PLAYLIST value.
     */
    private static final String NAVIGATION_MODE = "navigation_mode";

    private INavigationController navigationController;
    private Toolbar toolbar;
    private IBottomPlayer playerView;
    /**
     * NONE means no tab has been shown yet; isTab rejects it, so a content refresh before the
     * first tab does nothing.
     */
    private NavigationItem.Tab currentTab = NavigationItem.Tab.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud);

        toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        playerView = findViewById(R.id.playerView);
        // fabController is a field of the base activity; the FabController constructor starts the
        // button on the search action.
        fabController = new FabController((FloatingActionButtonFixed) findViewById(R.id.fab), this);

        // The controller comes from AppPropsController rather than being created here, and it is
        // bound to this activity before any tab is selected below.
        navigationController = AppPropsController.getInstance().getNavController();
        navigationController.init(this, TipsManager.getInstance(), this);

        // A fresh start takes the tab from the intent's drawer position, else the navigation's
        // default tab; an intent without EXTRA_DRAWER_POSITION opens getDefaultTab().
        if (savedInstanceState == null) {
            navigationController.onInit(this, getRequestedTab(getIntent(), getDefaultTab()));
        } else {
            // The master fragment is restored by the fragment manager; only the selection is set.
            currentTab = (NavigationItem.Tab) savedInstanceState.getSerializable(STATE_TAB);
            navigationController.setTabSelected(currentTab);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        navigationController.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        navigationController.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent() calls see the new extras instead of
        // the launch intent.
        setIntent(intent);
        if (intent.hasExtra(EXTRA_DRAWER_POSITION)) {
            // currentTab is the fallback, so a position that maps to no real tab leaves the screen
            // as it is. With EXTRA_REFRESH = 1 the shown tab is rebuilt even then.
            NavigationItem.Tab tab = getRequestedTab(intent, currentTab);
            if (tab != currentTab || intent.getIntExtra(EXTRA_REFRESH, 0) == 1) {
                showTab(tab, null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the @Subscribe handlers below never run while
        // the screen is in the background.
        BusProvider.getInstance().register(this);
        playerView.update();
        // Runs on every resume, not only on creation.
        UpdateApplicationDialogFragment.showIfNeeded(this, getSupportFragmentManager());
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause mirrors the registration made after super.onResume.
        BusProvider.getInstance().unregister(this);
        TipsManager.getInstance().unregisterActivity(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_TAB, currentTab);
    }

    @Override
    public void onBackPressed() {
        // An expanded player collapses first, an open drawer closes next.
        if (playerView.onBackPressed()) {
            return;
        }
        // Reached only when the player did not consume the press.
        if (navigationController.isShow()) {
            navigationController.close();
            return;
        }
        super.onBackPressed();
    }

    /**
     * A touch outside the undo bar dismisses it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        SnackBarManager.getInstance().dispatchTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The Playlists tab records the tapped playlist as its folder; it is opened there, as the
     * list opens a folder.
     */
    @Subscribe
    public void onPlayListSelected(PlayListSelected event) {
        // Acts only when the master is a folder list with a current folder. The folder's source id
        // is written into the fragment's own arguments, which the fragment manager keeps across
        // recreation. The mode is then switched to MODE_MY_PLAYLIST.
        Fragment master = getMasterFragment();
        if (master instanceof IFolderContent && ((IFolderContent) master).getCurrentFolder() != null) {
            master.getArguments().putString(BaseListFragment.ARG_FOLDER, ((IFolderContent) master).getCurrentFolder().getSourceId());
            ((BaseListFragment) master).setModeFromActivity(BaseListFragment.MODE_MY_PLAYLIST);
        }
    }

    @Subscribe
    public void onItemsTrashed(ItemsTrashedEvent event) {
        // The undo bar is anchored on the master container, so it shows whichever tab is current.
        SnackBarManager.getInstance().showUndo(findViewById(R.id.fragment_master), event);
    }

    public INavigationController getNavigationController() {
        return navigationController;
    }

    @Override
    public Toolbar getMainToolbar() {
        return toolbar;
    }

    private NavigationItem.Tab getDefaultTab() {
        return navigationController.getNavigationTab(navigationController.getDefaultNavigationTabIndex());
    }

    /**
     * A missing extra reads as -1; whatever tab that index maps to must pass isTab, otherwise the
     * caller's fallback is returned.
     */
    private NavigationItem.Tab getRequestedTab(Intent intent, NavigationItem.Tab otherwise) {
        if (intent != null && intent.hasExtra(EXTRA_DRAWER_POSITION)) {
            NavigationItem.Tab tab = navigationController.getNavigationTab(intent.getIntExtra(EXTRA_DRAWER_POSITION, -1));
            if (isTab(tab)) {
                return tab;
            }
        }
        return otherwise;
    }

    private static boolean isTab(NavigationItem.Tab tab) {
        // Drawer header rows and the NONE placeholder are not tabs; null is rejected too.
        return tab != null && tab != NavigationItem.Tab.NONE && tab != NavigationItem.Tab.DRAWER_HEADER_IGNORED;
    }

    /**
     * The new-playlist dialog reports to its activity; the Playlists tab creates the folder.
     */
    @Override
    public void onUserNewFolderNameInputed(String folderName) {
        // When the master does not implement the listener, the name is dropped.
        Fragment fragment = getMasterFragment();
        if (fragment instanceof NewFolderDialog.OnUserNewFolderNameInputListener) {
            ((NewFolderDialog.OnUserNewFolderNameInputListener) fragment).onUserNewFolderNameInputed(folderName);
        }
    }

    // -- INavigationControllerClickListener

    @Override
    public void onNavItemClick(INavigationController navigationController, NavigationItem navigationButton) {
        // Taps on non-tab items such as the drawer header are ignored. Tapping the tab already
        // shown posts TabTapAgainEvent instead of rebuilding it.
        NavigationItem.Tab tab = navigationButton.getTab();
        if (!isTab(tab)) {
            return;
        }
        if (tab == currentTab) {
            onNavItemTapAgain(navigationController, navigationButton);
        } else {
            showTab(tab, null);
        }
    }

    @Override
    public void onNavItemTapAgain(INavigationController navigationController, NavigationItem navigationButton) {
        // Only posted here; bus subscribers decide what a second tap on the tab does.
        BusProvider.getInstance().post(new TabTapAgainEvent(navigationButton.getTab()));
    }

    @Override
    public void onNeedUpdateTabContent(INavigationController navigationController) {
        // Rebuilds the shown tab from scratch; before any tab has been shown there is nothing to
        // rebuild.
        if (isTab(currentTab)) {
            showTab(currentTab, null);
        }
    }

    /**
     * Replaces the master fragment with the tab's own; a content uri is handed to the Discovery
     * tab, which opens it.
     */
    private void showTab(NavigationItem.Tab tab, Uri contentUri) {
        // The event is posted while the old master fragment is still in place, before the panel
        // closes and the fragment is replaced.
        BusProvider.getInstance().post(new TabBeforeChangeEvent());
        closeSecondaryPanel();
        // currentTab changes before the new fragment is set, so a second tap during the swap
        // already counts as a tap on the new tab.
        currentTab = tab;
        navigationController.setTabSelected(tab);
        setMasterFragment(createTabFragment(tab, contentUri));
    }

    private Fragment createTabFragment(NavigationItem.Tab tab, Uri contentUri) {
        // DISCOVERY and any tab not listed fall through to the default branch and open Discovery.
        switch (tab) {
            case LISTENING_HISTORY:
                return HistoryFragment_.builder().build();
            case MY_PLAYLISTS:
                // The Playlists tab is the generic cloud list in MODE_MY_PLAYLIST, and it also
                // gets the tab's enum name.
                return CloudListFragment_.builder()
                        .arg(BaseListFragment.ARG_MODE, BaseListFragment.MODE_MY_PLAYLIST)
                        .arg(NAVIGATION_MODE, BaseListFragment.MODE_MY_PLAYLIST)
                        .arg(BaseListFragment.ARG_TAB, tab.name())
                        .build();
            case MY_LIBRARY:
                return LibraryActivityFragment_.builder().build();
            case SETTINGS:
                return SettingsActivityFragment_.builder().build();
            case DISCOVERY:
            default:
                NewDiscoveryFragment_.FragmentBuilder_ builder = NewDiscoveryFragment_.builder();
                // Without a uri, Discovery opens on its own start content.
                if (contentUri != null) {
                    builder.arg(NewDiscoveryFragment.ARG_URI, contentUri);
                }
                return builder.build();
        }
    }

    // -- IRootActivity

    /**
     * Content from the history (a catalogue playlist, album, artist or radio) opens in Discovery.
     */
    @Override
    public void openContentByUri(Uri contentUri) {
        // Always switches to Discovery, rebuilding it even when it is already shown, so the new
        // uri takes effect.
        showTab(NavigationItem.Tab.DISCOVERY, contentUri);
    }

    @Override
    public void openShareFolder(String sourceId, String name) {
        // Only the name is shared: it is the subject, the body and the chooser's title.
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, name)
                .putExtra(Intent.EXTRA_TEXT, name);
        startActivity(Intent.createChooser(share, name));
    }
}
