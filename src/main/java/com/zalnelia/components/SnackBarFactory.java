/*
 * Builds the message text for the undo snackbar shown after items are trashed, reading every
 * string from the application context. A non-null library category picks a per-category message.
 * Without one, the message depends on how many items were selected and whether they are files,
 * folders or both.
 */
package com.zalnelia.components;

import com.zalnelia.SelectedItems;
import com.zalnelia.bus.ItemsTrashedEvent;
import com.zalnelia.controllers.LibraryController;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.PackageUtils;

public class SnackBarFactory {

    public static String getTitle(ItemsTrashedEvent event) {
        SelectedItems selectedItems = event.selectedItems;
        LibraryController.LibraryCategory category = event.category;

        // The category takes precedence over the selection; a category without its own message
        // yields null, which showUndo treats as a reason to show nothing.
        if (category != null) {
            switch (category) {
                case TRACKS:
                    return PackageUtils.getAppContext().getString(R.string.track_was_deleted);
                case ALBUMS:
                    return PackageUtils.getAppContext().getString(R.string.album_was_deleted);
                case ARTISTS:
                    return PackageUtils.getAppContext().getString(R.string.artist_was_deleted);
                default:
                    return null;
            }
        }

        boolean hasFiles = !selectedItems.getFileItems().isEmpty();
        boolean hasFolders = !selectedItems.getFolderItems().isEmpty();

        // A single selected item counts as a track when it is a file and as a playlist otherwise,
        // so one folder gives playlist_was_deleted.
        if (selectedItems.size() == 1) {
            return hasFiles ? PackageUtils.getAppContext().getString(R.string.track_was_deleted) :
                    PackageUtils.getAppContext().getString(R.string.playlist_was_deleted);
        } else if (hasFiles && !hasFolders) {
            return PackageUtils.getAppContext().getString(R.string.files_were_deleted);
        } else if (!hasFiles && hasFolders) {
            return PackageUtils.getAppContext().getString(R.string.folders_were_deleted);
        } else {
            // Reached for a mix of files and folders, and also for an empty selection, where both
            // flags are false.
            return PackageUtils.getAppContext().getString(R.string.items_were_deleted);
        }
    }
}
