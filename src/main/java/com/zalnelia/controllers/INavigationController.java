/*
 * The contract for the navigation part of the app, such as a drawer with tabs. AppPropsController
 * creates an implementation by reflection and caches it, and FakeNavigationController is a
 * do-nothing implementation. It covers setup through init and onInit, configuration and
 * option-menu events, showing and closing, tab selection, and converting between tabs and indexes.
 * It also covers building NavigationItem extensions and choosing a playlist content type for a
 * folder.
 */
package com.zalnelia.controllers;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MenuItem;

import com.zalnelia.activities.CloudActivity;
import com.zalnelia.provider.tables.PlayListsTable;
import com.zalnelia.tips.TipsManager;

public interface INavigationController {

    void onConfigurationChanged(Configuration newConfig);

    boolean allowNavigationShow();

    void onInit(Context context, NavigationItem.Tab navItemDefaultTab);

    void onNeedUpdateTabInfo(Context context);

    void onNeedUpdateTabContent(Context context);

    void animateFeed();

    /**
     * The callbacks an implementation uses to reach its host. It receives them through init.
     */
    interface INavigationControllerClickListener {
        void onNeedUpdateTabContent(INavigationController navigationController);

        void onNavItemClick(INavigationController navigationController, NavigationItem navigationButton);

        void onNavItemTapAgain(INavigationController navigationController, NavigationItem navigationButton);
    }

    void init(CloudActivity activity, TipsManager tipsManager, INavigationControllerClickListener clickListener);

    void syncState();

    boolean onOptionsItemSelected(MenuItem item);

    boolean isFavouritesOverrided();

    void setVisible(int visible);

    boolean isSharedWithMeTab(NavigationItem.Tab tab);

    boolean mustHaveSearchButton(NavigationItem.Tab tab);

    /**
     * This overload also takes a flag for whether to broadcast the selection. The overload below
     * leaves that flag out.
     */
    void setTabSelected(NavigationItem.Tab tab, boolean withBroadcast);

    NavigationItem.Tab getSelectedNavigationTab();

    void setTabSelected(NavigationItem.Tab tab);

    int getTabSelectedIndex();

    boolean isShow();

    void show();

    void close();

    int getDefaultNavigationTabIndex();

    int getNavigationTabIndex(NavigationItem.Tab tab);

    NavigationItem.Tab getNavigationTab(int index);

    NavigationItem createNavigationItemExtension();

    NavigationItem createNavigationItemExtension(NavigationItem.Tab tabType);

    NavigationItem createNavigationItemExtension(int index);

    /**
     * FakeNavigationController ignores folderId and maps playListsOnly to PLAY_LISTS_ONLY or ALL.
     */
    PlayListsTable.PlayListContentType getFolderContentType(String folderId, boolean playListsOnly);
}
