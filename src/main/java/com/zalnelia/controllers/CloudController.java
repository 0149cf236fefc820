/*
 * Builds a new-folder title that does not clash with existing folders under a parent, and decides
 * whether the search button shows for the app variant in use.
 */
package com.zalnelia.controllers;

import android.content.Context;

import com.zalnelia.fragments.IFolderContent;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

public class CloudController {

    public static String makeNewFolderName(final Context context, final String parentId,
                                           final int mainNameId, final int templateNameId) {
        String title = context.getString(mainNameId > 0 ? mainNameId : R.string.new_folder_name_template_first);
        // With an empty parentId no clash check is done, and the first title is returned as is.
        if (!StringUtils.isEmpty(parentId)) {
            int index = 2;
            // If the first title is taken, the template is formatted with 2, then 3, and so on,
            // until no folder under the parent has that name. The template must take one integer
            // argument.
            while (FolderProcessor.getCloudFolderByName(parentId, title) != null) {
                title = context.getString(templateNameId > 0 ? templateNameId : R.string.new_folder_name_template,
                        index++);
            }
        }
        return title;
    }

    public static boolean isVisibleSearchFab(final IFolderContent folderContent) {
        // For App_2 the button follows the folder's writability, and a null folder gives false.
        // App_1 always shows it, and any other package throws.
        if (PackageUtils.isApp_2()) {
            boolean isVisibleFab = false;
            if (folderContent != null) {
                isVisibleFab = folderContent.isWritableFolder();
            }
            return isVisibleFab;
        } else if (PackageUtils.isApp_1()) {
            return true;
        } else {
            throw new IllegalStateException("unknown package");
        }
    }

}
