/*
 * Scans a local folder and finds entries with no matching remote folder or file. It converts them
 * into CloudFolder and CloudFile records parented to the folder's cloud record. It then queues an
 * insert or update for each entry in one batch, notifying the folder's contents and subfolder URIs
 * when the batch runs.
 */
package com.zalnelia.platform;

import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObject;
import com.zalnelia.download.Helpers;
import com.zalnelia.forshared.utils.FileInfoUtils;
import com.zalnelia.provider.tables.ContentsTable;
import com.zalnelia.provider.tables.PlayListsTable;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.UserUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class LocalFilesOperation {

    /**
     * Folders match on case-insensitive name only. Files match on name plus equal byte size, or on
     * name alone when the remote mime type allows the preview size to differ. A folder never
     * matches a file. For example, local "a.mp3" of 1000 bytes matches remote "A.MP3" of 1000
     * bytes.
     */
    private static boolean isFilesEqual(File localFile, CloudObject remoteFile) {
        if (localFile.isDirectory() && remoteFile instanceof CloudFolder) {
            return localFile.getName().equalsIgnoreCase(((CloudFolder) remoteFile).getName());
        } else if (!localFile.isDirectory() && remoteFile instanceof CloudFile) {
            return (localFile.getName().equalsIgnoreCase(((CloudFile) remoteFile).getName()) && (localFile.length() == ((CloudFile) remoteFile).getSize()|| FileInfoUtils.isFilePreviewSizeCanBeDifferent(((CloudFile) remoteFile).getMimeType())));
        } else {
            return false;
        }
    }

    private static boolean existsOnServer(File localFile, Collection<? extends CloudObject> contents) {
        if (contents != null) {
            for (CloudObject c : contents) {
                if (isFilesEqual(localFile, c)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * sourceId is used directly as a filesystem path and, later, as the key for finding the parent
     * folder record.
     */
    public static void getLocalContents(String sourceId, Collection<CloudFolder> remoteFolders, Collection<CloudFile> remoteFiles) {
        File file = new File(sourceId);
        File[] localFolder = LocalFileUtils.getFolderContent(file, false, UserUtils.getAppMimeTypes());
        if (ArrayUtils.isEmpty(localFolder)) {
            return;
        }
        ArrayList<File> unrelatedResults = new ArrayList<>();
        for (File localFile : localFolder) {
            // Each local entry is compared only against remote entries of its own kind.
            if (!existsOnServer(localFile, localFile.isDirectory() ? remoteFolders : remoteFiles)) {
                // Empty local folders are left out; files are always kept.
                if (!localFile.isDirectory() || !LocalFileUtils.folderIsEmpty(localFile)) {
                    LocalFileUtils.getSourceIdForLocalFile(localFile);
                    unrelatedResults.add(localFile);
                }
            }
        }
        // This is also called with an empty list; updateLocalContents then writes nothing.
        updateLocalContents(sourceId, unrelatedResults);
    }

    private static CloudFolder cloudFolderFromFile(File file, CloudFolder parentFolder) {
        CloudFolder folder = new CloudFolder();
        folder.setSourceId(LocalFileUtils.getSourceIdForLocalFile(file));
        folder.setName(file.getName());
        folder.setParentId(parentFolder.getSourceId());
        folder.setPath(file.getAbsolutePath());
        folder.setModified(new Date(file.lastModified()));

        // Local entries get fixed values: private, owner permissions, normal status and no
        // members.
        folder.setAccess("private");

        int folderItemsCount = LocalFileUtils.getFolderItemsCount(file, true, UserUtils.getAppMimeTypes());
        // The file count is the total from the call with false minus the folder count from the
        // call with true; 7 and 2 give 5 files.
        int filesItemsCount = LocalFileUtils.getFolderItemsCount(file, false, UserUtils.getAppMimeTypes()) - folderItemsCount;

        folder.setNumChildren(folderItemsCount);
        folder.setNumFiles(filesItemsCount);
        folder.setOwnerId(UserUtils.getUserId());

        folder.setPermissions("read");

        folder.setPasswordProtected(false);
        folder.setFolderLink(null);
        folder.setStatus("normal");
        folder.setHasMembers(false);
        folder.setUserPermissions("owner");

        return folder;
    }

    private static CloudFile cloudFileFromFile(File file, CloudFolder parentFolder) {
        CloudFile resFile = new CloudFile();
        resFile.setSourceId(LocalFileUtils.getSourceIdForLocalFile(file));
        resFile.setName(file.getName());
        resFile.setSize(file.length());
        resFile.setModified(new Date(file.lastModified()));
        resFile.setPath(file.getAbsolutePath());
        resFile.setParentId(parentFolder.getSourceId());
        resFile.setOwnerId(UserUtils.getUserId());
        resFile.setMimeType(LocalFileUtils.getMimeType(file));
        resFile.setOwnerOnly(false);
        resFile.setStatus("normal");
        resFile.setVirusScanResult("not checked");
        return resFile;
    }

    private static void updateLocalContents(String sourceId, ArrayList<File> contents) {
        // The parent record is looked up by the local path first, then by the cloud path derived
        // from it; if neither exists, nothing is written.
        CloudFolder parentFolder = FolderProcessor.getCloudFolderByPath(sourceId);
        if (contents.size() > 0) {
            if (parentFolder == null) {
                String forsharedPath = Helpers.getCloudPathFromLocalPath(sourceId);
                parentFolder = FolderProcessor.getCloudFolderByPath(forsharedPath);
                if (parentFolder == null) {
                    return;
                }
            }
            final BatchOperation batch = new BatchOperation();
            for (File localContent : contents) {
                if (localContent.isDirectory()) {
                    CloudFolder cloudFolder = cloudFolderFromFile(localContent, parentFolder);
                    // Existing records are found by the source id generated from the file. Note
                    // the argument order: updateFolder takes (new, old) while updateFile takes
                    // (old, new).
                    CloudFolder old = FolderProcessor.getCloudFolder(cloudFolder.getSourceId(), false);
                    if (null != old) {
                        FolderOperations.updateFolder(cloudFolder, old, false, false, false, true, batch);
                    } else {
                        FolderOperations.insertFolder(cloudFolder, false, false, false, true, batch);
                    }
                } else {
                    CloudFile cloudFile = cloudFileFromFile(localContent, parentFolder);
                    CloudFile old = Helpers.getCloudFile(cloudFile.getSourceId());
                    if (null != old) {
                        FileOperations.updateFile(old, cloudFile, true, batch);
                    }else {
                        FileOperations.insertFile(cloudFile, true, batch);
                    }
                }
            }
            // A final copy is needed because the lambda cannot capture parentFolder, which is
            // reassigned above.
            final CloudFolder parentFolderCp = parentFolder;
            batch.execute(notifyTo -> {
                final String folderSourceId = parentFolderCp.getSourceId();
                notifyTo.add(ContentsTable.CONTENT_URI(folderSourceId));
                notifyTo.add(PlayListsTable.FOLDER_SUBFOLDERS_URI(folderSourceId));
            });
        }
    }
}
