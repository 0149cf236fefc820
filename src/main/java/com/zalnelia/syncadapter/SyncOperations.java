/*
 * Static helpers that pull files and folders from the cloud API, turn the SDK models into
 * CloudFile and CloudFolder objects, and hand them to FileProcessor or FolderProcessor. The
 * folder-content methods first resolve the parent through FolderProcessor, and an unknown parent
 * yields an empty list. They then either page through the server in batches of 100 or read the
 * children from local storage. Local storage is used for virtual source ids, or when storeToDb is
 * set and the stored data is still fresh.
 */
package com.zalnelia.syncadapter;

import com.lanvilor.sdk.apis.SearchRequestBuilder;
import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.models.Sdk4File;
import com.lanvilor.sdk.models.Sdk4Folder;
import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObject;
import com.zalnelia.forshared.Api;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.platform.FolderProcessor;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SyncOperations {
    private static final String TAG = "SyncOperations";

    public static CloudFile getFile(String sourceId, boolean isFromSearch) throws ForsharedSdkException {
        CloudFile file = CloudFile.from4shFile(Api.getInstance().files().get(sourceId, true), isFromSearch);
        FileProcessor.updateFile(file, isFromSearch, true, false, true, false);
        return file;
    }

    public static List<CloudFile> getFilesFromSearch(
            String searchQuery,
            SearchRequestBuilder.CategorySearch categorySearch,
            SearchRequestBuilder.CategorySearchExParam[] searchExParams,
            int offset, int count) throws ForsharedSdkException {
        // Search results are marked as coming from search but, unlike getFile, are not passed
        // through FileProcessor.
        return CloudFile.from4shFiles(Api.getInstance().search().searchCategory(searchQuery, categorySearch, searchExParams, offset, count), true);
    }

    public static List<CloudFile> getFiles(String folderSourceId, boolean storeToDb) throws ForsharedSdkException {
        CloudFolder cFolder = FolderProcessor.getCloudFolder(folderSourceId, false);
        if (cFolder != null) {
            List<CloudFile> files = new ArrayList<>(cFolder.getNumFiles());
            // For a non-virtual id with storeToDb false the server is always asked; with storeToDb
            // true, only when FolderProcessor reports the stored files as stale.
            if (!CloudObject.isVirtualSourceId(folderSourceId)
                    && (!storeToDb || FolderProcessor.needUpdateFiles(cFolder))) {
                Sdk4File[] sdkFiles;
                List<CloudFile> newFiles;
                int batchSize = 100;
                // offset advances by the number of files actually returned. Example: 250 files
                // give pages at 0, 100 and 200, and a last page of 50 ends the loop at 250. The
                // empty-page break stops the loop when the server returns fewer files than the
                // folder count, since offset would otherwise never change.
                for (int offset = 0; offset < cFolder.getNumFiles(); offset += sdkFiles.length) {
                    sdkFiles = Api.getInstance().folders().getFiles(folderSourceId, false, offset, batchSize, null);
                    if (sdkFiles.length == 0) break;
                    newFiles = CloudFile.from4shFiles(sdkFiles, false);
                    FileProcessor.updateFiles(newFiles, false, true, false, true, false);
                    files.addAll(newFiles);
                }
                if (storeToDb) {
                    // The time goes in the last slot here, while getFolders puts it in the third
                    // slot for children.
                    FolderProcessor.updateFolderSyncDate(cFolder, null, null, System.currentTimeMillis());
                }
            } else {
                // Files already stored under this folder, returned without contacting the server.
                files.addAll(FileProcessor.getCloudFilesByParentId(cFolder));
            }
            return files;
        } else {
            return new ArrayList<>();
        }
    }

    public static CloudFolder getFolder(String sourceId, boolean storeToDb) throws ForsharedSdkException {
        CloudFolder folder = CloudFolder.fromSdkFolder(Api.getInstance().folders().get(sourceId));
        FolderProcessor.updateFolder(folder, storeToDb, false);
        return folder;
    }

    public static List<CloudFolder> getFolders(String folderSourceId, boolean storeToDb, boolean fillStack, boolean trim) throws ForsharedSdkException {
        CloudFolder cFolder = FolderProcessor.getCloudFolder(folderSourceId, false);
        if (cFolder != null) {
            List<CloudFolder> folders = new ArrayList<>(cFolder.getNumChildren());
            if (!CloudObject.isVirtualSourceId(folderSourceId)
                    && (!storeToDb || FolderProcessor.needUpdateChildren(cFolder))) {
                Sdk4Folder[] sdkFolders;
                int batchSize = 100;
                List<CloudFolder> subfolders;
                for (int offset = 0; offset < cFolder.getNumChildren(); offset += sdkFolders.length) {
                    sdkFolders = Api.getInstance().folders().getChildren(folderSourceId, false, offset, batchSize, null);
                    if (sdkFolders.length == 0) break;
                    subfolders = CloudFolder.fromSdkFolders(sdkFolders);
                    // fillStack decides whether each page is also passed to
                    // FolderProcessor.updateFolders; the page is added to the result either way.
                    if (fillStack) {
                        FolderProcessor.updateFolders(subfolders, storeToDb, false);
                    }
                    folders.addAll(subfolders);
                }
                if (storeToDb) {
                    FolderProcessor.updateFolderSyncDate(cFolder, null, System.currentTimeMillis(), null);
                }
                if (trim) {
                    // The fetched list goes to trimFolders for this parent, and an unknown parent
                    // is trimmed with null instead; the local branch never trims.
                    FolderProcessor.trimFolders(folders, folderSourceId);
                }
            } else {
                List<CloudFolder> newFolders = FolderProcessor.getCloudFoldersByParentId(folderSourceId);
                if (!newFolders.isEmpty()) {
                    folders.addAll(newFolders);
                }
            }
            return folders;
        } else {
            if (trim) {
                FolderProcessor.trimFolders(null, folderSourceId);
            }
            return new ArrayList<>();
        }
    }
    public static List<CloudFolder> getFolders(String folderSourceId, boolean storeToDb) throws ForsharedSdkException {
        // Defaults: each page goes through updateFolders and the result is trimmed.
        return getFolders(folderSourceId, storeToDb, true, true);
    }

    public static CloudFolder getFolderByName(String parentId, String name, boolean storeToDb) throws ForsharedSdkException {
        CloudFolder parentCFolder = FolderProcessor.getCloudFolder(parentId, false);
        // A stored child is used only when storing to the database and the parent's children are
        // fresh; otherwise, or when no stored child has that name, the server is asked.
        if (storeToDb && parentCFolder != null && !FolderProcessor.needUpdateChildren(parentCFolder)) {
            CloudFolder folder = FolderProcessor.getCloudFolderByName(parentId, name);
            if (folder != null) return folder;
        }
        if (!CloudObject.isVirtualSourceId(parentId)) {
            // Requests at most one child filtered by name and accepts it only when exactly one
            // comes back; a virtual parent with no stored match yields null.
            Sdk4Folder[] sdkFolders = Api.getInstance().folders().getChildren(parentId, false, 0, 1, name);
            if (sdkFolders.length == 1) {
                List<CloudFolder> foldersList = CloudFolder.fromSdkFolders(sdkFolders);
                if (!ArrayUtils.isEmpty(foldersList)) {
                    FolderProcessor.updateFolders(foldersList, storeToDb, false);
                    return foldersList.get(0);
                }
            }
        }
        return null;
    }

    public static CloudFolder getFolderByName(String name, CloudFolder[] foldersArray) {
        if (!StringUtils.isEmpty(name)) {
            for (CloudFolder folder : foldersArray) {
                // The match ignores case, and the first match in array order wins; an empty name
                // returns null without scanning.
                if (name.equalsIgnoreCase(folder.getName())) {
                    return folder;
                }
            }
        }
        return null;
    }
}
