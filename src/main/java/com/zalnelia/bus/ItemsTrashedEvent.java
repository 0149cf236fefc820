/*
 * Carries trashed items in one of two forms. The first and third constructors fill only
 * selectedItems; the second fills category, trashedData and uri next to an empty selection.
 */
package com.zalnelia.bus;

import android.net.Uri;

import com.zalnelia.SelectedItems;
import com.zalnelia.controllers.LibraryController;

/**
 * Items were moved to trash: either a selection, or a library category entry named by
 * trashedData (then category is set).
 */
public class ItemsTrashedEvent {
    public final SelectedItems selectedItems;
    public final LibraryController.LibraryCategory category;
    public final String trashedData;
    public final Uri uri;

    public ItemsTrashedEvent(SelectedItems selectedItems) {
        this.selectedItems = selectedItems;
        this.category = null;
        this.trashedData = null;
        this.uri = null;
    }

    public ItemsTrashedEvent(String trashedData, LibraryController.LibraryCategory category, Uri uri) {
        // The selection is empty rather than null, so receivers can iterate it without a null
        // check.
        this.selectedItems = new SelectedItems();
        this.category = category;
        this.trashedData = trashedData;
        this.uri = uri;
    }

    /**
     * This builds a one-item selection on top of the first constructor, so category, trashedData
     * and uri stay null.
     */
    public ItemsTrashedEvent(String parentId, String sourceId, boolean isFile) {
        this(new SelectedItems());
        selectedItems.addSelection(parentId, sourceId, isFile);
    }
}
