/*
 * Wraps one navigation tab and answers simple questions about it, such as whether it is the
 * shared-with-me tab or one of the four tabs treated as interstitial pages.
 */
package com.zalnelia.controllers;

public class NavigationItem {
    public enum Tab {
        NONE,
        DRAWER_HEADER_IGNORED,
        MY_LIBRARY,
        DISCOVERY,
        MY_PLAYLISTS,
        SHARED_WITH_ME,
        LISTENING_HISTORY,
        SETTINGS;
    }

    protected Tab tab = Tab.NONE;

    public NavigationItem(int id) {
        // fromInt is public and overridable, and it runs during construction, before a subclass's
        // own field initializers.
        tab = fromInt(id);
    }

    public NavigationItem(Tab t) {
        tab = t;
    }

    public Tab fromInt(int id) {
        return Tab.NONE;
    }

    public boolean isSharedWithMe() {
        return tab == Tab.SHARED_WITH_ME;
    }

    public Tab getTab() {
        return tab;
    }

    public boolean isInterstitialPage() {
        switch (tab) {
            case MY_LIBRARY:
            case MY_PLAYLISTS:
            case SHARED_WITH_ME:
            case LISTENING_HISTORY:
                return true;
            default:
                return false;
        }
    }

    public int getIndex() {
        return -1;
    }
}
