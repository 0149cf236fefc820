/*
 * Does nothing: a navigation controller for setups without navigation. Every lifecycle, init and
 * display call is a no-op. Every boolean query returns false, every index is 0, and tab and item
 * lookups return null, so callers that reach it must handle null. The only real logic is
 * getFolderContentType, which maps the flag to a playlist content type.
 */
package com.zalnelia.controllers;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MenuItem;

import com.zalnelia.activities.CloudActivity;
import com.zalnelia.provider.tables.PlayListsTable;
import com.zalnelia.tips.TipsManager;

public class FakeNavigationController implements INavigationController {

    @Override
    public PlayListsTable.PlayListContentType getFolderContentType(String id, boolean playListContentOnly) {
        return playListContentOnly ? PlayListsTable.PlayListContentType.PLAY_LISTS_ONLY
                : PlayListsTable.PlayListContentType.ALL;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public boolean allowNavigationShow() {
        // Returning false here and from isShow reports that navigation is never shown.
        return false;
    }

    @Override
    public void onInit(Context context, NavigationItem.Tab navItemDefaultTab) {

    }

    @Override
    public void onNeedUpdateTabInfo(Context context) {
    }

    @Override
    public void onNeedUpdateTabContent(Context context) {

    }

    @Override
    public void animateFeed() {

    }

    @Override
    public void init(CloudActivity activity, TipsManager tipsManager, INavigationControllerClickListener clickListener) {

    }

    @Override
    public void syncState() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public boolean isFavouritesOverrided() {
        return false;
    }

    @Override
    public void setVisible(int visible) {

    }

    @Override
    public boolean isSharedWithMeTab(NavigationItem.Tab tab) {
        return false;
    }

    @Override
    public boolean mustHaveSearchButton(NavigationItem.Tab tab) {
        return false;
    }

    @Override
    public void setTabSelected(NavigationItem.Tab tab, boolean withBroadcast) {

    }

    @Override
    public NavigationItem.Tab getSelectedNavigationTab() {
        // With no selected tab, callers get null here, while getTabSelectedIndex still reports 0.
        return null;
    }

    @Override
    public void setTabSelected(NavigationItem.Tab tab) {

    }

    @Override
    public int getTabSelectedIndex() {
        return 0;
    }

    @Override
    public boolean isShow() {
        return false;
    }

    @Override
    public void show() {

    }

    @Override
    public void close() {

    }

    @Override
    public int getDefaultNavigationTabIndex() {
        // Every index method answers 0 whatever the tab, so index and tab lookups do not
        // round-trip.
        return 0;
    }

    @Override
    public int getNavigationTabIndex(NavigationItem.Tab tab) {
        return 0;
    }

    @Override
    public NavigationItem.Tab getNavigationTab(int index) {
        return null;
    }

    @Override
    public NavigationItem createNavigationItemExtension() {
        // All three factory overloads return null instead of an item.
        return null;
    }

    @Override
    public NavigationItem createNavigationItemExtension(NavigationItem.Tab tabType) {
        return null;
    }

    @Override
    public NavigationItem createNavigationItemExtension(int index) {
        return null;
    }
}
