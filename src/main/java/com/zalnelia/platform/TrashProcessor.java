/*
 * Tracks which folders and files sit in the trash table, and deletes library files tied to a
 * source. insertToTrash and removeFromTrash queue their row changes into one BatchOperation and
 * run it once. Its completion callback adds the trash and library content URIs to the list it is
 * given, then runs the caller's callback. Both methods are synchronized on the class, so only one
 * of them runs at a time. getTrashData reads the provider directly, so it sees only rows from
 * batches that have already run.
 */
package com.zalnelia.platform;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObject;
import com.zalnelia.client.CloudTrashData;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.provider.tables.TracksTable;
import com.zalnelia.provider.tables.TrashTable;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TrashProcessor
{
    /**
     * The folder row's data is folderId and its info is sourceId; this is the same argument order
     * cloudTrashDataFromCursor uses. An existing folder row is updated rather than duplicated.
     * Each file in contentsUri gets a row keyed by its source id, with folderId as info. A file
     * that already has a trash row is skipped, so it keeps the info value it had before.
     */
    public static synchronized void insertToTrash(final String folderId, final String sourceId, final Uri contentsUri, Runnable callback)
    {
        BatchOperation batch = new BatchOperation();
        CloudTrashData folderData = new CloudTrashData(folderId, sourceId);
        if (getTrashData(folderId) != null) {
            TrashOperation.updateTrashData(folderData, true, batch);
        }
        else {
            TrashOperation.insertTrashData(folderData, true, batch);
        }
        if (contentsUri != null) {
            ContentsCursor filesCursor = FileProcessor.getContentsCursor(contentsUri, null, null);
            final List<CloudFile> files = FileProcessor.cloudFilesFromCursor(filesCursor);
            ArrayUtils.forEach(ArrayUtils.convert(files, CloudObject::getSourceId), fileId -> {
                CloudTrashData fileData = new CloudTrashData(fileId, folderId);
                if (getTrashData(fileId) == null) {
                    TrashOperation.insertTrashData(fileData, true, batch);
                }
            });
        }
        // Runs only after every insert and update has been queued, so they all go out as one
        // batch.
        batch.execute(uris -> {
            uris.add(TrashTable.CONTENT_URI());
            uris.add(TracksTable.CONTENT_LIBRARY_URI());
            if (callback != null) { callback.run(); }
        });
    }

    /**
     * Queues deletion of the folder's row, then of each file row from contentsUri. Each file
     * deletion also passes folderId.
     */
    public static synchronized void removeFromTrash(final String folderId, final Uri contentsUri, final Runnable callback)
    {
        BatchOperation batch = new BatchOperation();
        TrashOperation.deleteTrashData(folderId, true, batch);
        if (contentsUri != null) {
            ContentsCursor filesCursor = FileProcessor.getContentsCursor(contentsUri, null, null);
            final List<CloudFile> files = FileProcessor.cloudFilesFromCursor(filesCursor);
            ArrayUtils.forEach(ArrayUtils.convert(files, CloudObject::getSourceId), fileId -> {
                TrashOperation.deleteTrashData(fileId, folderId, true, batch);
            });
        }
        batch.execute(uris -> {
            uris.add(TrashTable.CONTENT_URI());
            uris.add(TracksTable.CONTENT_LIBRARY_URI());
            if (callback != null) { callback.run(); }
        });
    }

    /**
     * Collects the library files, sends the liked-track ones to the caller, and deletes them. With
     * contentsUri, the source ids of its files are deduplicated into a set and looked up. Without
     * it, only sourceId itself is looked up. linked is an output list the caller owns, and it must
     * accept addAll.
     */
    public static void deleteLinkedLibraryItems(String sourceId, final Uri contentsUri, final List<CloudFile> linked)
    {
        // collect the files to delete
        List<CloudFile> cloudFiles;
        if (contentsUri != null) {
            Set<String> sourceIds = ArrayUtils.toHashSet(ArrayUtils.convert(
                    FileProcessor.cloudFilesFromCursor(FileProcessor.getContentsCursor(contentsUri, null, null)),
                    CloudObject::getSourceId));
            cloudFiles = FileProcessor.getCloudFiles(sourceIds, false);
        }
        else {
            List<String> sourceIds = ArrayUtils.toArrayList(sourceId);
            cloudFiles = FileProcessor.getCloudFiles(sourceIds, false);
        }

        // no children so we're done
        if (cloudFiles.isEmpty()) { return; }

        // only delete files outside the local files folder
        final List<CloudFile> libraryFiles = ArrayUtils.filteredArray(cloudFiles,
                c -> !StringUtils.equals(c.getParentId(), "local_files"));
        // Collected before the deletions, and a set merges repeated ids. For example, three files
        // in folder A and one in B give {A, B}, so the counts are fixed twice.
        Set<String> affectedFolderIds = ArrayUtils.toHashSet(ArrayUtils.convert(libraryFiles, CloudFile::getParentId));
        linked.addAll(ArrayUtils.filteredArray(libraryFiles,
                c -> StringUtils.equals(c.getParentId(), UserUtils.getLikedTracksFolderId())));

        // delete children from base library
        BatchOperation batch = new BatchOperation();
        ArrayUtils.forEach(libraryFiles, c -> FileOperations.deleteFileFromBase(c, true, batch));

        batch.execute(uris -> {
            ArrayUtils.forEach(affectedFolderIds, s -> {
                FolderOperations.fixNumFilesAndChildren(s, false);
            });
            // Checked after the folder counts are recomputed, so a liked-tracks folder left with
            // no files is removed.
            CloudFolder likes = FolderProcessor.getCloudFolder(UserUtils.getLikedTracksFolderId());
            if (likes != null && likes.getNumFiles() == 0) {
                FolderProcessor.deleteFolder(likes);
            }
        });
    }


    /*
        TRASHDATA SELECTORS
     */

    public static CloudTrashData getTrashData(String sourceId) {
        // Returns the first row whose data column equals sourceId. It returns null when the query
        // gives no cursor or no rows.
        CloudTrashData data = null;
        Uri.Builder uriBuilder = TrashTable.CONTENT_URI().buildUpon();
        Uri uri = uriBuilder.build();
        ContentResolver cr = PackageUtils.getContentResolver();
        Cursor cursor = cr.query(uri, null, "data=?", new String[]{sourceId}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    data = cloudTrashDataFromCursor(cursor);
                }
            }
            finally {
                // Closed in finally, so the cursor is released even if reading the row throws.
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Reads the row at the cursor's current position. getColumnIndexOrThrow throws
     * IllegalArgumentException if the data or info column is missing.
     */
    public static CloudTrashData cloudTrashDataFromCursor(Cursor cursor) {
        return new CloudTrashData(
                cursor.getString(cursor.getColumnIndexOrThrow("data")),
                cursor.getString(cursor.getColumnIndexOrThrow("info")));
    }

    // returns empty list by default
    public static List<CloudTrashData> cloudTrashDatasFromCursor(Cursor cursor)
    {
        // Starts at moveToFirst, so the cursor's earlier position is ignored. The cursor is not
        // closed here; the caller still owns it.
        List<CloudTrashData> datas = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do { datas.add(cloudTrashDataFromCursor(cursor)); } while (cursor.moveToNext());
        }
        return datas;
    }
}
