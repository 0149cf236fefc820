/*
 * Renders a row of icon-and-title buttons from a menu that a callback fills for a given list
 * position. bind stores the callback, empties the menu and the button row, lets the callback add
 * items, then builds one inflated view per non-action item, with spacer views of weight 1 around
 * and between them. The button width is cached and reset by clear, so each rebuild recomputes it
 * for the new item count. Clicks on enabled items report the position and item id back through the
 * same callback.
 */
package com.zalnelia.views.items.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

import com.zalnelia.lib.baseapp.R;

/**
 * Menu item view with buttons (icon+title)
 *
 */
public class ListItemMenuView extends RelativeLayout {

    /**
     * Supplies the menu contents for a position and receives clicks; the click listener discards
     * the boolean returned by onItemMenuSelected.
     */
    public interface IMenuCallback {

        void onCreateItemMenu(int position, Menu menu);

        boolean onItemMenuSelected(int position, int id);
    }

    private IMenuCallback callback;
    private MenuBuilder menu;
    private LinearLayout menuItemsLayout;
    /**
     * Cached button width: 0 means not yet computed, otherwise a pixel width or WRAP_CONTENT.
     */
    private int MENU_ITEM_WIDTH_DP;
    /**
     * Pixel height from the list_menu_item_Height dimension, read once in init.
     */
    private int menuItemHeightDp;
    private int DEFAULT_HORIZONTAL_MARGIN;
    private boolean isLocalFile = false;

    public ListItemMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListItemMenuView(Context context) {
        this(context, null);
    }

    public ListItemMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        menu = new MenuBuilder(context);

        inflate(context, R.layout.menu_view, this);
        menuItemsLayout = findViewById(R.id.menuItemsLayout);

        MENU_ITEM_WIDTH_DP = 0;
        menuItemHeightDp = getResources().getDimensionPixelSize(R.dimen.list_menu_item_Height);
        DEFAULT_HORIZONTAL_MARGIN = getResources().getDimensionPixelSize(R.dimen.default_horizontal_margin);
    }

    /**
     * Order matters: clear resets the cached width, the callback fills the emptied menu, and only
     * then are views built, so the width is computed from the new item count.
     */
    public void bind(final int position, final IMenuCallback callback) {
        this.callback = callback;
        clear();
        callback.onCreateItemMenu(position, menu);
        updateMenuItems(position);
    }

    private void clear() {
        menu.clearAll();
        menuItemsLayout.removeAllViews();
        MENU_ITEM_WIDTH_DP = 0;
    }

    /**
     * Weighted spacers share the leftover space equally; for example, two items give spacer, item,
     * spacer, item, spacer, which centres the buttons.
     */
    private void updateMenuItems(final int position) {
        menuItemsLayout.addView(new View(getContext()), createLayoutParams(true));
        for (MenuItemImpl mi : menu.getNonActionItems()) {
            View menuItem = createMenuItemView(position, mi.getIcon(), mi.getTitle(), mi.getItemId());
            menuItemsLayout.addView(menuItem, createLayoutParams(false));
            menuItemsLayout.addView(new View(getContext()), createLayoutParams(true));
        }
    }

    /**
     * Spacers get zero width and weight 1; buttons get the cached width and fixed height with no
     * weight.
     */
    private ViewGroup.LayoutParams createLayoutParams(final boolean empty) {
        return empty ? new LinearLayout.LayoutParams(0, 0, 1) : new LinearLayout.LayoutParams(getMenuItemWidth(), menuItemHeightDp);
    }

    private int getMenuItemWidth() {

        // Width is computed lazily: the available width split evenly between the items
        if (MENU_ITEM_WIDTH_DP == 0) {
            var countOfMenuiItems = menu.getNonActionItems().size();
            // This is only reached from inside the item loop, so the count is at least 1. For
            // example, width 1000 px, margin 20 px and 3 items give ceil(960 / 3) = 320 px. Before
            // the first layout the width is unknown, and the items take their own width.
            MENU_ITEM_WIDTH_DP = getWidth() > 0 ? (int) Math.ceil((getWidth() - (DEFAULT_HORIZONTAL_MARGIN * 2.0f)) / countOfMenuiItems)
                    : LayoutParams.WRAP_CONTENT;
        }
        return MENU_ITEM_WIDTH_DP;
    }

    /**
     * The icon and title come from the caller, while the enabled state and icon alpha are read
     * from and set on the item looked up by id.
     */
    private View createMenuItemView(final int position, final Drawable icon, final CharSequence title, final int itemId) {

        // Inflated with a null parent, so its size comes from the params passed when it is added
        // to the row.
        View menuItemView = LayoutInflater.from(getContext()).inflate(R.layout.menu_list_item, null);

        MenuItem mi = menu.findItem(itemId);

        ImageView iv = menuItemView.findViewById(R.id.icon);
        TextView tv = menuItemView.findViewById(R.id.title);

        // Only enabled items get a click listener; disabled ones have their icon dimmed to the
        // disabled_menu_alpha value and their title disabled.
        if (mi.isEnabled()) {
            mi.setEnabled(true);
            iv.setImageDrawable(icon);
            // Sets the icon to full opacity (255) for enabled items.
            mi.getIcon().setAlpha(255);
            menuItemView.setOnClickListener(v -> callback.onItemMenuSelected(position, itemId));
        } else {
            mi.setEnabled(false);
            iv.setImageDrawable(icon);
            tv.setEnabled(false);
            mi.getIcon().setAlpha(getResources().getInteger(R.integer.disabled_menu_alpha));
        }

        tv.setText(title);

        return menuItemView;
    }

    /**
     * Switches the row background between the local and regular list colours.
     */
    public void setLocalFile(boolean localFile) {
        isLocalFile = localFile;
        setBackgroundResource(localFile ? R.color.bg_list_local : R.color.bg_list);
    }
}
