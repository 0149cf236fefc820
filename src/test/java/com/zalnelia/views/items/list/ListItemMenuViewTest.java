/*
 * Checks, under Robolectric, that ListItemMenuView builds its row of buttons from whatever menu
 * its callback fills in, for each listed popup menu resource. Each resource gets a fresh view, and
 * the callback captures the inflated Menu and the tapped id. The test then compares the child
 * count, the first button's width and its click dispatch with the menu's visible items.
 */
package com.zalnelia.views.items.list;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnelia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Each list item popup menu shows one button (icon and title) per visible item, and a tap hands that
 * item's id to the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ListItemMenuViewTest {

    /**
     * Resources come from both the app's R and the base library's R, and each one is checked in
     * turn.
     */
    private static final int[] POPUP_MENUS = {
            R.menu.discovery_popup_menu, R.menu.search_popup_menu,
            com.zalnelia.lib.baseapp.R.menu.search_album_popup_menu,
            com.zalnelia.lib.baseapp.R.menu.search_folder_popup_menu,
            com.zalnelia.lib.baseapp.R.menu.cloud_file_popup_menu,
            com.zalnelia.lib.baseapp.R.menu.library_popup_menu, R.menu.music_file_popup_menu,
            com.zalnelia.lib.baseapp.R.menu.music_folder_popup_menu,
            com.zalnelia.lib.baseapp.R.menu.history_file_popup_menu,
            com.zalnelia.lib.baseapp.R.menu.history_folder_popup_menu};

    @Test
    public void everyPopupMenuShowsItsItemsAndDispatchesTheTappedId() {
        // Wrapping the application in the app theme lets the view and the menus resolve themed
        // attributes when they inflate.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        for (int menuRes : POPUP_MENUS) {
            ListItemMenuView view = new ListItemMenuView(context);
            // One-element arrays let the anonymous callback store results that the test reads
            // after bind returns, because captured locals must be effectively final.
            int[] tapped = {0};
            Menu[] shown = {null};
            // The test reads shown[0] right after this call, so it needs bind to call
            // onCreateItemMenu before returning.
            view.bind(3, new ListItemMenuView.IMenuCallback() {
                @Override
                public void onCreateItemMenu(int position, Menu menu) {
                    new MenuInflater(context).inflate(menuRes, menu);
                    shown[0] = menu;
                }

                @Override
                public boolean onItemMenuSelected(int position, int id) {
                    tapped[0] = id;
                    return true;
                }
            });
            // The entry name labels each failed assertion with the menu that caused it.
            String name = context.getResources().getResourceEntryName(menuRes);
            LinearLayout items = view.findViewById(R.id.menuItemsLayout);
            List<MenuItem> visible = new ArrayList<>();
            for (int i = 0; i < shown[0].size(); i++) {
                if (shown[0].getItem(i).isVisible()) {
                    visible.add(shown[0].getItem(i));
                }
            }
            // a spacer before, between and after the item buttons
            assertEquals(name, visible.size() * 2 + 1, items.getChildCount());

            // Index 1 is the first button because index 0 is the leading spacer. For example,
            // three visible items give seven children.
            View first = items.getChildAt(1);
            // bound before its first layout, the buttons take their own width
            assertEquals(name, LinearLayout.LayoutParams.WRAP_CONTENT, first.getLayoutParams().width);
            // The expected id is that of the first visible item, which may differ from the menu's
            // first item if that one is hidden.
            first.performClick();
            assertEquals(name, visible.get(0).getItemId(), tapped[0]);
        }
    }
}
