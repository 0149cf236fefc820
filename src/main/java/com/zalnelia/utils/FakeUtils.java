/*
 * Stateless helpers for folder and playlist actions. They open the library picker once storage
 * permission is granted, and they build a default new-folder name off the UI thread before showing
 * the dialog on it. They also check read-only folder permissions, set which menu actions are
 * visible depending on whether the selected items are local or in the cloud, and adjust
 * content-type strings.
 */
package com.zalnelia.utils;

import android.app.Activity;
import android.view.Menu;

import com.zalnelia.SelectedItems;
import com.zalnelia.app.SelectFolderActivity;
import com.zalnelia.app.SelectFromLibraryActivity;
import com.zalnelia.client.CloudFile;
import com.zalnelia.core.CurrentFolder;
import com.zalnelia.dialogs.NewFolderDialog;
import com.zalnelia.executor.Executor;
import com.zalnelia.fragments.IFolderContent;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.permissions.PermissionDispatcher;
import com.zalnelia.views.items.ItemsView;

import java.util.ArrayList;

import okhttp3.MediaType;

public class FakeUtils {

    public static void upload(Activity activity, CurrentFolder currentFolder) {
        // The analytics event and the picker launch happen only inside the grant callback; the
        // picker opens for the current folder's source id.
        PermissionDispatcher.getInstance().requestStoragePermissions(activity, new PermissionDispatcher.SimpleCallback() {
            @Override
            public void onGranted() {
                GoogleAnalyticsUtils.getInstance().eventAction("Playlist", "Add - From library");
                SelectFromLibraryActivity.open(activity, currentFolder.getSourceId(), null);
            }
        });
    }


    public static void asyncCreateNewFolder(Activity activity, IFolderContent folderContent,
                                   CurrentFolder currentFolder, SelectFolderActivity.SelectDialogType selectDialogType) {
        // A null folder makes the whole call a no-op.
        if (currentFolder != null) {
            // Building the name runs on a background thread, and the dialog is then shown from a
            // nested task on the UI thread.
            Executor.runInBackgroundAsync(() -> {
                String defaultFolderName = null;
                // ADD_TO_ACCOUNT and NONE use the playlist name templates, and DOWNLOAD uses the
                // default folder name; any other type leaves the name null.
                switch (selectDialogType) {
                    case ADD_TO_ACCOUNT:
                    case NONE:
                        defaultFolderName = folderContent.makeNewFolderName(R.string.new_playlist_name_template_first, R.string.new_playlist_name_template);
                        break;

                    case DOWNLOAD:
                        defaultFolderName = folderContent.makeNewFolderName();
                        break;
                }

                // The lambda below can capture only an effectively final variable, and
                // defaultFolderName is reassigned in the switch.
                String finalDefaultFolderName = defaultFolderName;
                Executor.runInUIThreadAsync(() -> {
                    GoogleAnalyticsUtils.getInstance().eventAction("Playlist", "Add - New playlist");
                    // The dialog title follows the same split as the name; for any other type no
                    // dialog is shown, although the analytics event is still sent.
                    switch (selectDialogType) {
                        case ADD_TO_ACCOUNT:
                        case NONE:
                            NewFolderDialog.newInstance(activity,
                                    finalDefaultFolderName, R.string.dialog_new_playlist_title);

                            break;
                        case DOWNLOAD:
                            NewFolderDialog.newInstance(activity,
                                    finalDefaultFolderName, R.string.dialog_new_folder_title);
                            break;
                    }
                });
            });
        }
    }


    public static boolean checkShowReadOnlyToast(CurrentFolder oldCurrentFolder, CurrentFolder currentFolder) {
        // True only when moving to a different source from a folder that is not "read" into one
        // that is; for example, old "write" on source A and new "read" on source B gives true, the
        // same source gives false, and a null on either side gives false.
        return oldCurrentFolder != null
                && currentFolder != null
                && !StringUtils.equals(oldCurrentFolder.getSourceId(), currentFolder.getSourceId())
                && !"read".equals(oldCurrentFolder.getUserPermissions())
                && "read".equals(currentFolder.getUserPermissions());
    }

    public static boolean currentFolderIsReadOnly(CurrentFolder currentFolder) {
        // A missing folder is treated as read-only.
        if (currentFolder == null) {
            return true;
        }
        return "read".equals(currentFolder.getUserPermissions());
    }


    public static String getAppRootFolderName() {
        return PackageUtils.getString(R.string.playlists);
    }

    public static void updateMenuForLocalFiles(Menu menu, ItemsView fileItems) {
        LocalFileUtils.FilesLocation filesLocation = getSelectedItemsLocation(fileItems);
        boolean cloudFiles = filesLocation == LocalFileUtils.FilesLocation.CLOUD;
        boolean localFiles = filesLocation == LocalFileUtils.FilesLocation.LOCAL;
        // Share link is always hidden. Download, copy/move and delete show only for an all-cloud
        // selection, upload and remove-from-device only for an all-local one, and a mixed
        // selection hides all six.
        ViewUtils.setMenuVisible(menu, R.id.menu_share_link, false);
        ViewUtils.setMenuVisible(menu, R.id.menu_download, cloudFiles);
        ViewUtils.setMenuVisible(menu, R.id.menu_copy_move, cloudFiles);
        ViewUtils.setMenuVisible(menu, R.id.menu_delete, cloudFiles);
        ViewUtils.setMenuVisible(menu, R.id.menu_local_upload, localFiles);
        ViewUtils.setMenuVisible(menu, R.id.menu_remove_from_device, localFiles);
    }

    private static LocalFileUtils.FilesLocation getSelectedItemsLocation(ItemsView fileItems) {
        // Files and folders are merged, and each item is classified by whether its source id is
        // local.
        ArrayList<SelectedItems.ItemInfo> items = new ArrayList<>();
        items.addAll(fileItems.getSelectedItems().getFileItems());
        items.addAll(fileItems.getSelectedItems().getFolderItems());
        boolean hasCloudFiles = false;
        boolean hasLocalFiles = false;
        for (SelectedItems.ItemInfo item : items) {
            if (LocalFileUtils.isLocalFileId(item.getSourceId())) {
                hasLocalFiles = true;
            } else {
                hasCloudFiles = true;
            }
            // Once both kinds have been seen the answer must be ALL, so the scan stops early.
            if (hasCloudFiles && hasLocalFiles) {
                break;
            }
        }
        if (hasCloudFiles && hasLocalFiles) {
            return LocalFileUtils.FilesLocation.ALL;
        } else if (hasLocalFiles) {
            return LocalFileUtils.FilesLocation.LOCAL;
        } else {
            // An empty selection also lands here and is treated as CLOUD.
            return LocalFileUtils.FilesLocation.CLOUD;
        }
    }

    public static String fixContentType(String sourceId, String mediaType) {
        // Only a SoundCloud source id with a media type of exactly "mpeg" becomes "audio/mpeg";
        // any other value is returned unchanged.
        return CloudFile.isSoundCloudSourceId(sourceId)  && StringUtils.equals("mpeg", mediaType) ? "audio/" + mediaType : mediaType;
    }

    public static String contentTypeToString(MediaType contentType) {
        // Parameters are dropped; for example, "text/html; charset=utf-8" yields "text/html".
        return contentType.type() + "/" + contentType.subtype();
    }

}
