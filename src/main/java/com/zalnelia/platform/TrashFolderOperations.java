/*
 * Builds content provider operations for trashed folders and queues them on a BatchOperation
 * supplied by the caller, which TrashFolderProcessor then runs. insertFolder and updateFolder
 * write the same CloudFolder columns with a fresh transaction_date. delete removes one folder by
 * source id, and trimFolders removes every folder whose id is not in a given list. Each uri is
 * wrapped by OperationsHelper.buildUri with the commit-to-server flag, and updateFolder also calls
 * OperationsHelper.resetTransaction on the plain row uri when that flag is set.
 */
package com.zalnelia.platform;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import com.zalnelia.client.CloudFolder;
import com.zalnelia.utils.StringUtils;

import java.util.Date;

@Deprecated
public class TrashFolderOperations {
    //<editor-fold desc="Helpers">
    private static Uri getUri() {
        return null;
    }

    private static Uri getUri(String sourceId) {
        return null;
    }
    //</editor-fold>

    //<editor-fold desc="Atomic operations with trash folders">
    public static void insertFolder(final CloudFolder cloudFolder,
                                    boolean flagCommitToServer,
                                    BatchOperation batchOperation) {
        ContentValues values = new ContentValues();
        values.put("source_id", cloudFolder.getSourceId());
        values.put("name", cloudFolder.getName());
        values.put("parent_id", cloudFolder.getParentId());
        values.put("path", cloudFolder.getPath());
        final Date modified = cloudFolder.getModified();
        // A missing modified date is stored as null instead of being dereferenced.
        values.put("modified", modified != null ? modified.getTime() : null);
        values.put("access", cloudFolder.getAccess());
        values.put("num_children", cloudFolder.getNumChildren());
        values.put("num_files", cloudFolder.getNumFiles());
        values.put("owner_id", cloudFolder.getOwnerId());
        values.put("password_protected", cloudFolder.isPasswordProtected());
        values.put("folder_link", cloudFolder.getFolderLink());
        values.put("status", cloudFolder.getStatus());
        values.put("has_members", cloudFolder.hasMembers());
        values.put("user_permissions", cloudFolder.getUserPermissions());
        // Taken from the local clock when the operation is built, not when the batch runs.
        values.put("transaction_date", System.currentTimeMillis());

        batchOperation.add(ContentProviderOperation.newInsert(
                OperationsHelper.buildUri(getUri(), flagCommitToServer)).withValues(values).build());
    }

    public static void updateFolder(final CloudFolder cloudFolder,
                                    boolean flagCommitToServer,
                                    BatchOperation batchOperation) {
        ContentValues values = new ContentValues();
        values.put("source_id", cloudFolder.getSourceId());
        values.put("name", cloudFolder.getName());
        values.put("parent_id", cloudFolder.getParentId());
        values.put("path", cloudFolder.getPath());
        values.put("modified", cloudFolder.getModified() == null ? null : cloudFolder.getModified().getTime());
        values.put("access", cloudFolder.getAccess());
        values.put("num_children", cloudFolder.getNumChildren());
        values.put("num_files", cloudFolder.getNumFiles());
        values.put("owner_id", cloudFolder.getOwnerId());
        values.put("password_protected", cloudFolder.isPasswordProtected());
        values.put("folder_link", cloudFolder.getFolderLink());
        values.put("status", cloudFolder.getStatus());
        values.put("transaction_date", System.currentTimeMillis());
        values.put("has_members", cloudFolder.hasMembers());
        values.put("user_permissions", cloudFolder.getUserPermissions());

        // The uri is kept unwrapped so the same row uri can serve both the update and
        // resetTransaction.
        final Uri uri = getUri(cloudFolder.getSourceId());
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                OperationsHelper.buildUri(uri, flagCommitToServer)).withValues(values);
        // resetTransaction runs now, while the operation is only being built, so it takes effect
        // before the queued update is applied.
        if (flagCommitToServer) {
            OperationsHelper.resetTransaction(uri);
        }
        batchOperation.add(builder.build());
    }

    public static void delete(final String sourceId,
                              boolean flagCommitToServer,
                              BatchOperation batchOperation) {
        // The delete is only queued; the row stays until the batch executes.
        batchOperation.add(ContentProviderOperation.newDelete(
                OperationsHelper.buildUri(getUri(sourceId), flagCommitToServer)).build());
    }

    public static boolean folderExists(String sourceId) {
        return false;
    }

    public static void trimFolders(final String[] sourceIds,
                                   final boolean flagCommitToServer,
                                   final BatchOperation batchOperation) {
        String selection = null;
        // With no ids the selection stays null, so the delete has no source id filter.
        if (sourceIds != null && sourceIds.length > 0) {
            String singleValue = StringUtils.join(",", sourceIds);
            // Ids are expected already quoted, so 'x' and 'y' give source_id NOT IN ('x','y').
            selection = "source_id NOT IN (" + singleValue + ")";
        }
        batchOperation.add(ContentProviderOperation.newDelete(
                OperationsHelper.buildUri(getUri(), flagCommitToServer)).withSelection(selection, null).build());
    }

    public static void insertOrUpdate(final CloudFolder cloudFolder,
                                      boolean flagCommitToServer,
                                      BatchOperation batchOperation) {
        // The result of folderExists decides between update and insert.
        boolean exist = folderExists(cloudFolder.getSourceId());
        if (exist) {
            updateFolder(cloudFolder, flagCommitToServer, batchOperation);
        } else {
            insertFolder(cloudFolder, flagCommitToServer, batchOperation);
        }
    }
    //</editor-fold>
}
