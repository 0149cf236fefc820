/*
 * Adapts an items view to the IItemsPresenter interaction contract. Clicks, button presses, header
 * selection, progress cancellation and some per-item queries go to an optional IItemsViewHolder.
 * Item menus are built through an optional IMenuCallback. Both are set through setters and may be
 * absent, in which case the forwarding methods do nothing. The remaining methods return fixed
 * values: multi-select, highlighting and selection toggling are off, while thumbnails, the menu
 * and folder child counts are on.
 */
package com.zalnelia.recyclerView;

import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.zalnelia.views.items.IItemsPresenter;
import com.zalnelia.views.items.ItemsView;
import com.zalnelia.views.items.list.ListItemMenuView;

public class ArtistInteractionListener implements IItemsPresenter.OnItemInteractionListener {

    private ItemsView.IItemsViewHolder itemsViewHolder;
    private ListItemMenuView.IMenuCallback menuCallback;

    public void setMenuCallback(ListItemMenuView.IMenuCallback menuCallback) {
        this.menuCallback = menuCallback;
    }

    public void setItemsViewHolder(ItemsView.IItemsViewHolder itemsViewHolder) {
        this.itemsViewHolder = itemsViewHolder;
    }

    @Override
    public void onItemSelected(View view, int position, String sourceId) {
        if (itemsViewHolder != null){
            itemsViewHolder.onItemSelected(view, position);
        }
    }

    @Override
    public long showContentLoading(String sourceId, boolean isFile) {
        // Returns 0 for every input; nothing is started here.
        return 0;
    }

    @Override
    public IItemsPresenter.CachingProgress showFavouriteCachingProgress() {
        return IItemsPresenter.CachingProgress.HIDE;
    }

    @Override
    public boolean multiSelectEnabled() {
        return false;
    }

    @Override
    public boolean allowSelection(String sourceId, boolean isFile) {
        // Without a holder no item may be selected; otherwise the holder decides for each source
        // id and file flag.
        return itemsViewHolder != null && itemsViewHolder.allowMultipleSelection(sourceId, isFile);
    }

    @Override
    public boolean multiSelectModeOn() {
        return false;
    }

    @Override
    public void onItemButtonClicked(View view, int position, boolean isFile, String sourceId, int buttonId) {
        if (itemsViewHolder != null){
            itemsViewHolder.onItemButtonClicked(view, position, isFile, sourceId, buttonId);
        }
    }

    @Override
    public boolean isHighlighted(String sourceId, boolean isFile) {
        return false;
    }

    @Override
    public boolean isSelected(String parentId, String sourceId, boolean isFile) {
        return false;
    }

    @Override
    public boolean isItemSelectable(String sourceId, boolean isFile) {
        return false;
    }

    @Override
    public boolean toggleSelection(String parentId, String sourceId, boolean isFile) {
        return false;
    }

    @Override
    public void onMenuClicked(int position, View anchorView) {
        // Checked before the callback, so a null anchor throws even when no menu callback is set.
        if (anchorView == null)
            throw new IllegalArgumentException("Anchor view cannot be null!");

        if (menuCallback != null) {
            // A new popup is built on each click, aligned to the anchor's end edge, filled by
            // onCreateItemMenu and shown. Its click listener returns the callback's result as
            // whether the item was handled.
            PopupMenu popupMenu = new PopupMenu(anchorView.getContext(), anchorView, Gravity.END);
            menuCallback.onCreateItemMenu(position, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(menuItem -> menuCallback.onItemMenuSelected(position, menuItem.getItemId()));
            popupMenu.show();
        }
    }

    @Override
    public void onCancelledProgress(int position) {
        if (itemsViewHolder != null){
            itemsViewHolder.onItemProgressCancelled(position);
        }
    }

    @Override
    public boolean showProgress(String sourceId, boolean isFile) {
        // False when no holder is set.
        return itemsViewHolder != null && itemsViewHolder.showProgress(sourceId, isFile);
    }

    @Override
    public boolean useSearchTableForThumbnails() {
        return true;
    }

    @Override
    public boolean loadThumbnails() {
        return true;
    }

    @Override
    public boolean menuVisible() {
        return true;
    }

    @Override
    public boolean showLoadNextData() {
        return false;
    }

    @Override
    public boolean showFoldersChildrenCount() {
        return true;
    }

    @Override
    public boolean showFavouritesButton(int position) {
        // Unlike the other holder queries, this defaults to true when no holder is set.
        return itemsViewHolder == null || itemsViewHolder.showFavouritesButton(position);
    }

    @Override
    public void onItemHeaderSelected(String header) {
        if (itemsViewHolder != null) {
            itemsViewHolder.onItemHeaderSelected(header);
        }
    }
}
