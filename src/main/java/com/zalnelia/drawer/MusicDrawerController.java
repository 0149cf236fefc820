/*
 * Builds the music app's navigation drawer and maps drawer positions to navigation tabs. init
 * creates five labelled entries, each with a normal and an active icon, and passes them with the
 * layout ids to initDrawer before filling in the signed-in user's views. The three factory
 * overrides all produce NavigationItemEx, whose two switches convert between list positions and
 * tabs, with position 0 given to the drawer header.
 */
package com.zalnelia.drawer;

import com.zalnelia.activities.CloudActivity;
import com.zalnelia.controllers.INavigationController;
import com.zalnelia.controllers.NavigationItem;
import com.zalnelia.core.Utils;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.tips.TipsManager;

import java.util.ArrayList;
import java.util.List;

public class MusicDrawerController extends BaseDrawerController {

    public static MusicDrawerController createInstance() {
        return new MusicDrawerController();
    }

    @Override
    public NavigationItem createNavigationItemExtension() {
        // With no argument the item starts at NONE, whose getIndex is -1.
        return new NavigationItemEx(NavigationItem.Tab.NONE);
    }

    @Override
    public NavigationItem createNavigationItemExtension(NavigationItem.Tab tab) {
        return new NavigationItemEx(tab);
    }

    @Override
    public NavigationItem createNavigationItemExtension(int index) {
        return new NavigationItemEx(index);
    }

    @Override
    public void init(CloudActivity activity, TipsManager tipsManager,
            INavigationController.INavigationControllerClickListener clickListener) {
        // The add order below matches positions 1 to 5 in NavigationItemEx.fromInt and getIndex,
        // so reordering entries here means changing both switches in step.
        List<DrawerItem> drawerItemList = new ArrayList<>();

        drawerItemList.add(new DrawerItem(activity.getString(R.string.navmenu_discovery),
                R.drawable.icon_navmenu_discovery, R.drawable.icon_navmenu_discovery_active));
        drawerItemList.add(new DrawerItem(activity.getString(R.string.navmenu_listening_history),
                R.drawable.icon_navmenu_history, R.drawable.icon_navmenu_history_active));
        drawerItemList.add(new DrawerItem(activity.getString(R.string.navmenu_playlists),
                R.drawable.icon_navmenu_playlists, R.drawable.icon_navmenu_playlists_active));
        drawerItemList.add(new DrawerItem(activity.getString(R.string.navmenu_my_library),
                R.drawable.icon_navmenu_library, R.drawable.icon_navmenu_library_active));
        drawerItemList.add(new DrawerItem(activity.getString(R.string.navmenu_settings),
                R.drawable.icon_navmenu_settings, R.drawable.icon_navmenu_settings_active));

        initDrawer(activity, R.id.drawer_layout, R.id.drawer_list, R.id.textLogout,
                R.layout.layout_drawer_header, drawerItemList, clickListener);

        // update logged in user info
        initUserViews(activity, R.id.imgAvatar, R.id.textName, R.id.textEmail);
    }

    @Override
    public int getDefaultNavigationTabIndex() {
        // Opens on listening history when Utils reports something recently played, and on
        // discovery otherwise; the index is looked up through getNavigationTabIndex rather than
        // hard-coded.
        return Utils.hasRecentlyPlayed() ?
                getNavigationTabIndex(NavigationItem.Tab.LISTENING_HISTORY) : getNavigationTabIndex(NavigationItem.Tab.DISCOVERY);
    }

    /**
     * Not static, so each instance keeps a reference to the controller that created it.
     */
    class NavigationItemEx extends NavigationItem {

        public NavigationItemEx(NavigationItem.Tab t) {
            super(t);
        }

        public NavigationItemEx(int i) {
            super(i);
        }

        @Override
        public NavigationItem.Tab fromInt(int i) {
            // Any position outside 0 to 5, such as -1 or 6, falls through to NONE, so callers
            // always get a tab back even for an unknown position.
            switch (i) {
                case 0:
                    return NavigationItem.Tab.DRAWER_HEADER_IGNORED;
                case 1:
                    return NavigationItem.Tab.DISCOVERY;
                case 2:
                    return NavigationItem.Tab.LISTENING_HISTORY;
                case 3:
                    return NavigationItem.Tab.MY_PLAYLISTS;
                case 4:
                    return NavigationItem.Tab.MY_LIBRARY;
                case 5:
                    return NavigationItem.Tab.SETTINGS;
            }
            return NavigationItem.Tab.NONE;
        }

        @Override
        public int getIndex() {
            // Inverse of fromInt for the six mapped tabs; NONE and any other tab give -1, and
            // fromInt(-1) gives NONE again, so NONE survives a round trip.
            switch (tab) {
                case DRAWER_HEADER_IGNORED:
                    return 0;
                case DISCOVERY:
                    return 1;
                case LISTENING_HISTORY:
                    return 2;
                case MY_PLAYLISTS:
                    return 3;
                case MY_LIBRARY:
                    return 4;
                case SETTINGS:
                    return 5;
            }

            return -1;
        }
    }
    
}
