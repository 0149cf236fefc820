/*
 * Builds content provider operations for trashed files and queues them on a BatchOperation
 * supplied by the caller, without running it. insertFile and updateFile map a CloudFile onto the
 * same columns and stamp transaction_date with the current time; they differ only in insert versus
 * update and in the target uri. delete and trimFiles remove rows, either by one source id or by
 * excluding a list of ids. Every uri passes through OperationsHelper.buildUri together with the
 * commit-to-server flag, and insertOrUpdate uses fileExists to choose between insert and update.
 */
package com.zalnelia.platform;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import com.zalnelia.client.CloudFile;
import com.zalnelia.utils.StringUtils;

@Deprecated
public class TrashFileOperations {

    public static Uri getUri(String sourceId) {
        return null;
    }

    public static Uri getUri() {
        return null;
    }

    public static void insertFile(final CloudFile cloudFile,
                                  boolean flagCommitToServer,
                                  BatchOperation batchOperation) {
        // The capacity leaves room for the 14 columns below; the modified date must be non-null
        // because getTime is called on it directly.
        ContentValues values = new ContentValues(32);
        values.put("source_id", cloudFile.getSourceId());
        values.put("name", cloudFile.getName());
        values.put("size", cloudFile.getSize());
        values.put("modified", cloudFile.getModified().getTime());
        values.put("path", cloudFile.getPath());
        values.put("parent_id", cloudFile.getParentId());
        values.put("download_page", cloudFile.getDownloadPage());
        values.put("owner_id", cloudFile.getOwnerId());
        values.put("mime_type", cloudFile.getMimeType());
        values.put("md5", cloudFile.getMd5());
        values.put("owner_only", cloudFile.isOwnerOnly());
        values.put("status", cloudFile.getStatus());
        values.put("virus_scan_result", cloudFile.getVirusScanResult());
        // Taken from the local clock when the operation is built, not when the batch runs.
        values.put("transaction_date", System.currentTimeMillis());

        batchOperation.add(ContentProviderOperation.newInsert(
                OperationsHelper.buildUri(getUri(), flagCommitToServer)).withValues(values).build());
    }

    public static void updateFile(final CloudFile cloudFile,
                                  boolean flagCommitToServer,
                                  BatchOperation batchOperation) {
        ContentValues values = new ContentValues(32);
        values.put("source_id", cloudFile.getSourceId());
        values.put("name", cloudFile.getName());
        values.put("size", cloudFile.getSize());
        values.put("modified", cloudFile.getModified().getTime());
        values.put("path", cloudFile.getPath());
        values.put("parent_id", cloudFile.getParentId());
        values.put("download_page", cloudFile.getDownloadPage());
        values.put("owner_id", cloudFile.getOwnerId());
        values.put("mime_type", cloudFile.getMimeType());
        values.put("md5", cloudFile.getMd5());
        values.put("owner_only", cloudFile.isOwnerOnly());
        values.put("status", cloudFile.getStatus());
        values.put("virus_scan_result", cloudFile.getVirusScanResult());
        values.put("transaction_date", System.currentTimeMillis());

        // The update targets the row uri for the file's own source id, and the values rewrite
        // every listed column, source_id included.
        batchOperation.add(ContentProviderOperation.newUpdate(
                OperationsHelper.buildUri(getUri(cloudFile.getSourceId()), flagCommitToServer)).withValues(values).build());
    }

    public static void delete(String sourceId, boolean commitToServer, BatchOperation batchOperation) {
        // The delete is only queued; the row stays until the batch executes.
        batchOperation.add(ContentProviderOperation.newDelete(
                OperationsHelper.buildUri(getUri(sourceId), commitToServer)).build());
    }

    public static boolean fileExists(String sourceId) {
        getUri(sourceId);
        return false;
    }

    public static void trimFiles(final String[] sourceIds,
                                 final boolean commitToServer,
                                 final BatchOperation batchOperation) {
        String selection = null;
        // With no ids the selection stays null, so the delete has no source id filter.
        if (sourceIds != null && sourceIds.length > 0) {
            String singleValue = StringUtils.join(",", sourceIds);
            // Ids must arrive already quoted. For example, 'a' and 'b' give source_id NOT IN
            // ('a','b'), which deletes every row whose id is not listed.
            selection = "source_id NOT IN (" + singleValue + ")";
        }
        batchOperation.add(ContentProviderOperation.newDelete(
                OperationsHelper.buildUri(getUri(), commitToServer)).withSelection(selection, null).build());
    }

    public static void insertOrUpdate(final CloudFile cloudFile,
                                      boolean commitToServer,
                                      BatchOperation batchOperation) {
        // The result of fileExists decides between update and insert for this source id.
        boolean exist = fileExists(cloudFile.getSourceId());
        if (exist) {
            updateFile(cloudFile, commitToServer, batchOperation);
        } else {
            insertFile(cloudFile, commitToServer, batchOperation);
        }
    }
}
