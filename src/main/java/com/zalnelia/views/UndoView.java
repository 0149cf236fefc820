/*
 * Shows a message describing what was just deleted, plus an undo control. Pressing undo hides the
 * view and hands the stored SelectedItems to ContentsLogic to restore. titleAction and button_undo
 * are not looked up here: a subclass must bind them and call initView, as UndoView_ does, before
 * setDeletedIds is used.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnelia.SelectedItems;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.logic.ContentsLogic;
import com.zalnelia.utils.ViewUtils;

/**
 * Widget of undo on deletion dialog
 */
public class UndoView extends LinearLayout {

    private static final String TAG = "UndoView";

    protected TextView titleAction;
    protected TextView button_undo;

    private SelectedItems selectedItems;

    /**
     * Hides the view, then restores the selection passed to the latest setDeletedIds.
     */
    private final View.OnClickListener undoClickListener = view -> {
        setVisibility(GONE);
        restoreItems();
    };

    public UndoView(Context context) {
        super(context);
    }

    public UndoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UndoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UndoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setDeletedIds(SelectedItems selectedItems) {
        this.selectedItems = selectedItems;
        boolean hasFiles = !selectedItems.getFileItems().isEmpty();
        boolean hasFolders = !selectedItems.getFolderItems().isEmpty();
        String result;
        // Picks the message: a single item is a track if it is a file and a playlist otherwise,
        // while several items are files, folders or mixed. An empty selection has neither kind and
        // falls through to items_were_deleted.
        if (selectedItems.size() == 1) {
            result = getContext().getString(hasFiles ? R.string.track_was_deleted : R.string.playlist_was_deleted);
        } else if (hasFiles && !hasFolders) {
            result = getContext().getString(R.string.files_were_deleted);
        } else if (!hasFiles && hasFolders) {
            result = getContext().getString(R.string.folders_were_deleted);
        } else {
            result = getContext().getString(R.string.items_were_deleted);
        }
        titleAction.setText(result);
    }

    void restoreItems() {
        ContentsLogic.getInstance().restoreItems(selectedItems);
    }

    void initView() {
        button_undo.setOnClickListener(undoClickListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Listeners are cleared through ViewUtils before the normal detach runs.
        ViewUtils.unBindListeners(this);
        super.onDetachedFromWindow();
    }

    // Intentionally skips the default temporary-detach handling
    @Override
    public void onStartTemporaryDetach() {
    }
}
