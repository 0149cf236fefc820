/*
 * Shows an undo snackbar for a trash event, then either reverts or finalizes the deletion
 * depending on how the snackbar is dismissed. showUndo takes its title from SnackBarFactory. It
 * wires the undo action to a restore and the dismiss callback to a permanent delete, and posts
 * show and dismiss events on the bus. The current snackbar is kept so that dispatchTouch and hide
 * can dismiss it early. The shared instance comes from SnackBarManager_, which also sets the
 * action text colour.
 */
package com.zalnelia.components;

import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.zalnelia.SelectedItems;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.bus.ItemsTrashedEvent;
import com.zalnelia.controllers.LibraryController;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.logic.ContentsLogic;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

public class SnackBarManager {

    /**
     * Posted on the bus just before a snackbar appears.
     */
    public static class SnackBarShowEvent {
    }

    /**
     * Posted after every dismissal, whether or not undo was pressed.
     */
    public static class SnackBarDismissEvent {
    }

    public static SnackBarManager getInstance() {
        return SnackBarManager_.getInstance_(PackageUtils.getAppContext());
    }

    /**
     * Set by showUndo and cleared only by hide; dispatchTouch and hide do nothing while it is
     * null.
     */
    private Snackbar snackbar;

    /**
     * Filled once by SnackBarManager_.init from a colour resource.
     */
    int actionTitleColor;

    public void showUndo(View view, ItemsTrashedEvent event) {
        String title = SnackBarFactory.getTitle(event);

        // With no title, nothing is shown, and neither the restore nor the delete below is run for
        // this event.
        if (StringUtils.isEmpty(title)) {
            return;
        }

        // The event fields are copied into locals so the undo action and the dismiss callback work
        // on this event's values.
        SelectedItems selectedItems = event.selectedItems;
        LibraryController.LibraryCategory category = event.category;
        String trashedData = event.trashedData;
        Uri uri = event.uri;

        snackbar = Snackbar.make(view, title, Snackbar.LENGTH_LONG)
                .setAction(R.string.button_undo, view1 -> {
                    // A category event restores one item from its trashed data and uri. Otherwise
                    // the whole selection is restored and then emptied.
                    if (category != null) {
                        ContentsLogic.getInstance().restoreItem(trashedData, uri);
                    } else {
                        ContentsLogic.getInstance().restoreItems(selectedItems);
                        selectedItems.clear();
                    }
                })
                .setActionTextColor(actionTitleColor)
                .setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Undo was not pressed: finalize the deletion
                        if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                            if (category != null) {
                                ContentsLogic.getInstance().deleteLinkedLibraryItems(trashedData, uri);
                            } else {
                                // After an undo the selection has been cleared, so this size check
                                // also skips deleting an empty set.
                                if (selectedItems.size() > 0) {
                                    ContentsLogic.getInstance().deleteItems(selectedItems);
                                    selectedItems.clear();
                                }
                            }
                        }
                        BusProvider.getInstance().post(new SnackBarDismissEvent());
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                        super.onShown(snackbar);
                    }
                });
        BusProvider.getInstance().post(new SnackBarShowEvent());
        // The show event is posted before show(), so listeners hear it before the snackbar
        // appears.
        snackbar.show();
    }

    /**
     * Dismisses the snackbar when a touch lands outside its on-screen rectangle. Raw coordinates
     * are screen-relative, matching the global visible rect. Nothing happens if the snackbar view
     * is not visible.
     */
    public void dispatchTouch(MotionEvent ev) {
        if (snackbar != null) {
            View view = snackbar.getView();
            Rect outRect = new Rect();
            if (view.getGlobalVisibleRect(outRect)) {
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    hide();
                }
            }
        }
    }

    public void hide() {
        if (snackbar != null) {
            // Dismissing runs onDismissed with a non-action event, so a pending deletion is
            // finalized at this point.
            snackbar.dismiss();
            // Nulling the reference makes repeated hide or dispatchTouch calls no-ops.
            snackbar = null;
        }
    }

}
