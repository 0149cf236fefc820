/*
 * Rename dialog that reuses ItemNameDialog's layout. When OK is pressed it reads the trimmed name,
 * passes it with the item's folder, sync and path details to ContentsLogic.rename, then hides the
 * dialog.
 */
package com.zalnelia.dialogs;

import android.app.Activity;

import com.zalnelia.logic.ContentsLogic;

public class ItemNameChangeDialog extends ItemNameDialog {

    public static void newInstance(final Activity activity, String title, String name,
                                   final boolean isFolder, final boolean isSynced,
                                   final String path, final String parentPath) {
        final ItemNameChangeDialog dialog = new ItemNameChangeDialog();

        dialog.makeDialog(activity, title, name, view -> {
            String newName = dialog.getInputedName();
            ContentsLogic.getInstance().rename(activity,
                    newName, isFolder, isSynced, path, parentPath);
            dialog.hide();
        }).show();
    }

}
