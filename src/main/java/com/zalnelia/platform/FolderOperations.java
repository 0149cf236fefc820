/*
 * Turns cloud folder objects and path-based requests into ContentProvider operations on the local
 * playlists and tracks tables, and on the search table for search results. Most methods only
 * append operations to a caller-owned BatchOperation, so nothing changes until the caller executes
 * that batch. newFolder, updateFolderDownloadStatus, updateFolderStatus and the count-fixing
 * method instead build and execute their own batch. The getUri overloads pick the target uri, and
 * updateFolder queues the private move or delete operations before its own update, so those run
 * first. Folder trees are matched by path prefix with SQL LIKE.
 */
package com.zalnelia.platform;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObject;
import com.zalnelia.download.Helpers;
import com.zalnelia.provider.CloudContract;
import com.zalnelia.provider.CloudProvider;
import com.zalnelia.provider.tables.ContentsTable;
import com.zalnelia.provider.tables.PlayListsTable;
import com.zalnelia.provider.tables.SearchTable;
import com.zalnelia.provider.tables.TracksTable;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

/**
 * Helper class for inserting/updating/deleting folders.
 */
public class FolderOperations {

    /**
     * Selects rows strictly below a folder: with the argument '/music' the pattern is '/music/%',
     * which matches '/music/a.mp3' and deeper rows but not '/music' itself.
     */
    public static final String WHERE_CHILDREN_FILES = "path LIKE ? || '/%'";

    /**
     * Like WHERE_CHILDREN_FILES, but the second placeholder also matches the folder's own path
     * exactly, so both arguments must be the same path.
     */
    public static final String WHERE_CHILDREN_FOLDERS = "path LIKE ? || '/%' OR path LIKE ?";

    /**
     * The test is reversed: the argument is matched against each row's path, so it selects rows
     * whose path is an ancestor of the given path or equal to it. For example, '/a/b/c' matches
     * rows with path '/a', '/a/b' and '/a/b/c'.
     */
    public static final String WHERE_PARENT = "? LIKE path || '/%'  OR ? LIKE path";

    /**
     * Never targets the search table; a null parentId means the top-level playlists uri.
     */
    public static Uri getUri(String parentId) {
        return getUri(false, parentId);
    }

    /**
     * fromSearch takes precedence and ignores parentId. Otherwise a null parentId gives the whole
     * playlists table and any other value gives the subfolders uri of that parent.
     */
    public static Uri getUri(boolean fromSearch, String parentId) {
        if (fromSearch) {
            return SearchTable.CONTENT_SEARCH_PLAYLISTS_URI();
        }
        return parentId == null
                ? PlayListsTable.CONTENT_URI()
                : PlayListsTable.FOLDER_SUBFOLDERS_URI(parentId);
    }

    /**
     * Row-level variant: sourceId picks the single folder, either in the top-level table (null
     * parentId) or under its parent.
     */
    public static Uri getUri(String parentId, String sourceId) {
        return parentId == null
                ? PlayListsTable.CONTENT_URI(sourceId)
                : PlayListsTable.FOLDER_SUBFOLDER_URI(parentId, sourceId);
    }

    /**
     * Search rows are addressed by sourceId alone, without parentId.
     */
    public static Uri getUri(boolean fromSearch, String parentId, String sourceId) {
        return fromSearch ? SearchTable.CONTENT_SEARCH_PLAYLISTS_URI(sourceId) : getUri(parentId, sourceId);
    }

    // Prepare the folder to insert to local database.
    public static void insertFolder(CloudFolder folder,
                                    boolean markSynchronized,
                                    boolean markChildrenSynchronized,
                                    boolean markSubfilesSynchronized,
                                    boolean startGroup,
                                    BatchOperation batch) {

        // Build the row to insert.
        ContentValues values = new ContentValues();
        // Every descriptive column comes from the folder object. The three synchronized stamps are
        // added below only when their flags are set; otherwise they are omitted from the row.
        values.put("source_id", folder.getSourceId());
        values.put("name", folder.getName());
        values.put("parent_id", folder.getParentId());
        values.put("path", folder.getPath());

        Date modified = folder.getModified();
        // A missing modified date is stored as SQL NULL rather than 0.
        values.put("modified", modified != null ? modified.getTime() : null);
        values.put("access", folder.getAccess());
        values.put("num_children", folder.getNumChildren());

        values.put("num_files", folder.getNumFiles());
        values.put("owner_id", folder.getOwnerId());
        values.put("password_protected", folder.isPasswordProtected());
        values.put("folder_link", folder.getFolderLink());
        values.put("status", folder.getStatus());

        values.put("has_members", folder.hasMembers());
        values.put("user_permissions", folder.getUserPermissions());

        // transaction_date records when this operation was built, not when the batch runs.
        values.put("transaction_date", System.currentTimeMillis());
        // The global search columns are written only for search rows. search_type is
        // SEARCH_TYPE_LOCAL when either the folder or its parent carries a local search source id,
        // and SEARCH_TYPE_CLOUD otherwise.
        if (folder.isFromSearch()) {
            values.put("global_request_uuid", folder.globalRequestUuid);
            values.put("global_category", folder.globalCategory);
            values.put("global_query", folder.globalQuery);
            values.put("search_type", CloudFolder.isLocalSearchSourceId(folder.getSourceId())
                                      || CloudFolder.isLocalSearchSourceId(folder.getParentId())
                                      ? SearchTable.SEARCH_TYPE_LOCAL
                                      : SearchTable.SEARCH_TYPE_CLOUD);
        }
        if (markSynchronized) {
            values.put("synchronized", System.currentTimeMillis());
        }
        if (markChildrenSynchronized) {
            values.put("children_synchronized", System.currentTimeMillis());
        }
        if (markSubfilesSynchronized) {
            values.put("subfiles_synchronized", System.currentTimeMillis());
        }

        // Only parentId and the search flag select the uri; the insert needs no sourceId in it.
        // For example, a non-search folder with parent 'p1' goes to FOLDER_SUBFOLDERS_URI('p1').
        Uri uri = getUri(folder.isFromSearch(), folder.getParentId());

        // startGroup is only passed on to OperationsHelper.buildUri; unlike the update methods,
        // this does not call resetTransaction.
        ContentProviderOperation operation = ContentProviderOperation.newInsert(
                OperationsHelper.buildUri(uri, startGroup))
                                                                     .withValues(values)
                                                                     .build();
        // The insert runs only when the caller executes batch.
        batch.add(operation);
    }

    /**
     * Same as the four-argument form with no callback.
     */
    public static boolean newFolder(String name, String parentId, String sourceId) {
        return newFolder(name, parentId, sourceId, null);
    }

    // Create the folder in local database.
    public static boolean newFolder(String name, String parentId, String sourceId,
                                    BatchOperation.OnResultCallback callback) {
        // determine the full path
        CloudFolder parentFolder = FolderProcessor.findFolder(parentId);
        // Without a local parent row there is no path to derive, so nothing is written and false
        // is returned.
        if (parentFolder != null) {
            ContentValues values = new ContentValues();

            // An empty sourceId leaves source_id out of the row.
            if (!StringUtils.isEmpty(sourceId)) {
                values.put("source_id", sourceId);
            }

            // If we are processing remote "Liked Tracks" playlist we shouldn't overwrite name with local one
            if (!UserUtils.isLikedTracksPlaylist(sourceId)) {
                values.put("name", name);
            }

            values.put("parent_id", parentId);
            // The new folder is owned by the current user rather than by the parent's owner.
            values.put("owner_id", UserUtils.getUserId());

            String parentPath = parentFolder.getPath();
            // If the parent has no path, the row is inserted without a path column.
            if (parentPath != null) {
                // The child path is built from the parent path and the new name.
                String path = Helpers.getFullPath(parentPath, name);
                values.put("path", path);
            }
            values.put("synchronized", System.currentTimeMillis());
            Uri uri = PlayListsTable.FOLDER_SUBFOLDERS_URI(parentId, true);

            values.put("status", "normal");

            // This method owns and executes its own batch, separate from any caller batch.
            BatchOperation batch = new BatchOperation();
            batch.addInsert(uri, values, null, null);
            // After execution, the parent's counts are recomputed without notification and the
            // parent's contents uri is added to the reported uris. The list is then handed to the
            // optional callback.
            batch.execute(uris -> {
                fixNumFilesAndChildren(parentId, false);
                uris.add(ContentsTable.CONTENT_URI(parentId));
                if (callback != null) {
                    callback.onResult(uris);
                }
            });
            // true only means the insert was submitted to batch.execute; it is not taken from the
            // insert's result.
            return true;
        }
        return false;
    }

    public static void updateFolder(CloudFolder folder, CloudFolder oldFolder,
                                    boolean updateSynchronized, boolean updateChildrenSynchronized,
                                    boolean updateSubfilesSynchronized,
                                    boolean startTransaction, BatchOperation batch) {
        // Rewrites every descriptive column from folder; the sync columns below depend on the
        // flags and on oldFolder.
        ContentValues values = new ContentValues();
        values.put("source_id", folder.getSourceId());
        values.put("name", folder.getName());
        values.put("parent_id", folder.getParentId());
        values.put("path", folder.getPath());
        values.put("modified", folder.getModified() == null ? null : folder.getModified().getTime());
        values.put("access", folder.getAccess());
        values.put("num_children", folder.getNumChildren());

        values.put("num_files", folder.getNumFiles());
        values.put("owner_id", folder.getOwnerId());
        values.put("password_protected", folder.isPasswordProtected());
        values.put("folder_link", folder.getFolderLink());

        values.put("status", folder.getStatus());
        values.put("transaction_date", System.currentTimeMillis());

        values.put("has_members", folder.hasMembers());
        values.put("user_permissions", folder.getUserPermissions());

        // synchronized is set to now when the flag is set, otherwise to the old row's value. With
        // no oldFolder and no flag, the column is not written.
        if (updateSynchronized) {
            values.put("synchronized", System.currentTimeMillis());
        } else if (oldFolder != null) {
            values.put("synchronized", oldFolder.getLastSynchronized());
        }

        // Here the flag writes 0, not the current time. With the flag false, an oldFolder's stored
        // value is copied back; with no oldFolder, the current time is written.
        if (updateChildrenSynchronized) {
            values.put("children_synchronized", 0L);
        } else if (oldFolder != null) {
            values.put("children_synchronized", oldFolder.getSubFoldersSynchronized());
        } else {
            values.put("children_synchronized", System.currentTimeMillis());
        }

        // Same three-way rule as children_synchronized.
        if (updateSubfilesSynchronized) {
            values.put("subfiles_synchronized", 0L);
        } else if (oldFolder != null) {
            values.put("subfiles_synchronized", oldFolder.getSubFilesSynchronized());
        } else {
            values.put("subfiles_synchronized", System.currentTimeMillis());
        }

        String newPath = folder.getPath();
        String oldPath = oldFolder != null ? oldFolder.getPath() : null;

        // If both paths are set and differ, contents are moved; if both are set and equal, nothing
        // happens. If the new path is null and an old path exists, the old contents are deleted;
        // if there is no old path, nothing happens. For example, old '/a' and new '/b' queues the
        // move operations ahead of this update.
        if (newPath != null && oldPath != null) {
            if (!newPath.equals(oldPath)) { // folder has been moved, change path in local folder hierarchy and files
                moveFolderContents(oldPath, newPath, batch);
            }
        } else if (oldPath != null) { // no new path, remove local contents
            deleteFolderContents(oldPath, batch);
        }

        // The search uri is used if either the old or the new folder came from search; && binds
        // before ||.
        Uri uri = getUri(oldFolder != null && oldFolder.isFromSearch() || folder.isFromSearch(),
                         folder.getParentId(), folder.getSourceId());
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(OperationsHelper.buildUri(uri, startTransaction))
                .withValues(values);

        // resetTransaction runs immediately while the operation is built, not when the batch
        // executes.
        if (startTransaction) {
            OperationsHelper.resetTransaction(uri);
        }

        batch.add(builder.build());
    }

    public static void updateFolderSyncDate(CloudFolder folder, Long syncDate,
                                            Long subFolderSyncDate, Long subFileSyncDate,
                                            boolean startGroup, BatchOperation batch) {
        // With all three dates null, no operation is added.
        if (syncDate == null && subFileSyncDate == null && subFolderSyncDate == null) {
            return;
        }

        // Only non-null dates are written. For example, syncDate 1000 with the others null updates
        // only synchronized and leaves the two children columns as they were.
        ContentValues values = new ContentValues();
        if (syncDate != null) {
            values.put("synchronized", syncDate);
        }
        if (subFolderSyncDate != null) {
            values.put("children_synchronized", subFolderSyncDate);
        }
        if (subFileSyncDate != null) {
            values.put("subfiles_synchronized", subFileSyncDate);
        }

        // Unlike updateFolder, only the folder's own search flag chooses the uri.
        Uri uri = getUri(folder.isFromSearch(), folder.getParentId(), folder.getSourceId());
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(OperationsHelper.buildUri(uri, startGroup))
                .withValues(values);

        if (startGroup) {
            OperationsHelper.resetTransaction(uri);
        }

        batch.add(builder.build());
    }

    // changes state of the folder
    public static void updateFolderState(String sourceId, String parentId,
                                         CloudContract.StateValues stateValue, BatchOperation batch) {
        // The parameters come in the order sourceId, parentId, but getUri takes them reversed. The
        // operation always starts a group and never targets the search table.
        ContentValues values = new ContentValues();
        values.put("transaction_date", System.currentTimeMillis());
        values.put("state", stateValue.getValue());

        Uri uri = getUri(parentId, sourceId);
        ContentProviderOperation operation = ContentProviderOperation
                .newUpdate(OperationsHelper.buildUri(uri, true))
                .withValues(values)
                .build();

        batch.add(operation);
    }

    // changes state of all children files
    public static void updateChildrenFilesState(String path, CloudContract.StateValues stateValue,
                                                BatchOperation batch) {
        // An empty path would make the pattern '/%' and match every absolute path, so no operation
        // is added.
        if (StringUtils.isEmpty(path)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("state", stateValue.getValue());
        // This works on the tracks table, while the folder variant below works on the playlists
        // table. The folder variant's selection also matches the folder's own path.
        ContentProviderOperation operation = ContentProviderOperation
                .newUpdate(OperationsHelper.buildUri(TracksTable.CONTENT_URI(false), true))
                .withValues(values)
                .withSelection(WHERE_CHILDREN_FILES, new String[]{path})
                .build();
        batch.add(operation);
    }

    // changes state of all children folders
    public static void updateChildrenFoldersState(String path, CloudContract.StateValues stateValue,
                                                  BatchOperation batch) {
        // Same empty-path guard as for files.
        if (StringUtils.isEmpty(path)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("state", stateValue.getValue());
        // Both placeholders take path: one matches descendants, the other the folder itself.
        ContentProviderOperation operation = ContentProviderOperation
                .newUpdate(OperationsHelper.buildUri(PlayListsTable.CONTENT_URI(), true))
                .withValues(values)
                .withSelection(WHERE_CHILDREN_FOLDERS, new String[]{path, path})
                .build();
        batch.add(operation);
    }

    /**
     * Executes at once in its own batch with no callback, instead of joining a caller batch; only
     * download_status_mask changes.
     */
    public static void updateFolderDownloadStatus(CloudFolder folder) {
        final ContentValues values = new ContentValues();
        values.put("download_status_mask", folder.getDownloadStatus());

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(OperationsHelper.buildUri(getUri(folder.getParentId(), folder.getSourceId()), true))
                .withValues(values);

        BatchOperation batch = new BatchOperation();
        batch.add(builder.build());
        batch.execute(null);
    }

    /**
     * Same immediate pattern as updateFolderDownloadStatus, writing only status; the search uri is
     * never used here.
     */
    public static void updateFolderStatus(CloudFolder folder, final String status) {
        final ContentValues values = new ContentValues();
        values.put("status", status);

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(OperationsHelper.buildUri(getUri(folder.getParentId(), folder.getSourceId()), true))
                .withValues(values);

        BatchOperation batch = new BatchOperation();
        batch.add(builder.build());
        batch.execute(null);
    }

    /**
     * Addresses the row by parent and id only, so even a folder from search is deleted through the
     * playlists uri.
     */
    public static void deleteFolder(CloudFolder folder, boolean startGroup, BatchOperation batch) {
        deleteFolderFromBase(folder.getParentId(), folder.getSourceId(), startGroup, batch);
    }

    // remove folder from local database.
    public static void deleteFolderFromBase(String parentId, String sourceId,
                                            boolean startGroup, BatchOperation batch) {
        // Deletes only the folder row; its tracks and subfolders need deleteFolderContents.
        ContentProviderOperation operation = ContentProviderOperation
                .newDelete(OperationsHelper.buildUri(getUri(parentId, sourceId), startGroup))
                .build();
        batch.add(operation);
    }

    // removes the contents of all sub folders of folder parentId,
    // except subfolders with sourceId included in argument subFoldersToRetain
    public static void trimFolder(String parentId, Collection<String> subFoldersToRetain, BatchOperation batch) {
        // The children are queried at once; only the delete operations wait for batch execution.
        trimFolderContents(parentId, subFoldersToRetain, batch);
    }

    // finishes transaction
    public static void setTransactionFinished(String sourceId, String parentId, int statusNumber,
                                              String message, BatchOperation batch) {
        Uri folderUri = getUri(parentId, sourceId);
        // 0 marks success. Any other value, including a negative one, is passed along with message
        // as a failure.
        if (statusNumber == 0) {
            OperationsHelper.successTransaction(folderUri, batch);
        } else {
            OperationsHelper.failTransaction(folderUri, statusNumber, message, batch);
        }
    }

    private static void moveFolderContents(String oldPath, String newPath, BatchOperation batch) {
        // Database paths are translated to file-system paths before the files are moved on disk.
        String oldLocalPath = Helpers.getLocalPath(oldPath);
        String newLocalPath = Helpers.getLocalPath(newPath);
        try {
            Helpers.moveDirectoryContents(oldLocalPath, newLocalPath);
        } catch (IOException e) {
            // the paths in the database are updated anyway
        } finally {
            // update path in local folders and files
            ContentValues emptyValues = new ContentValues();
            // An update operation's ContentValues must not be empty, so a placeholder column is
            // sent. The rename itself is requested through the update_path_from and update_path_to
            // query parameters.
            emptyValues.put("empty", "");

            ContentProviderOperation operation = ContentProviderOperation
                    .newUpdate(OperationsHelper.buildUri(PlayListsTable.CONTENT_URI().buildUpon()
                                                                       .appendQueryParameter("update_path_from",
                                                                                             oldPath)
                                                                       .appendQueryParameter("update_path_to",
                                                                                             newPath)
                                                                       .build(),
                                                               true))
                    .withSelection("path LIKE " + CloudProvider
                            .quoteSQLString(oldPath + "%"), null)
                    .withValues(emptyValues)
                    .build();
            // Playlists rows are queued first, then tracks rows with the same prefix.
            batch.add(operation);

            operation = ContentProviderOperation
                    .newUpdate(OperationsHelper.buildUri(TracksTable.CONTENT_URI(false).buildUpon()
                                                                    .appendQueryParameter("update_path_from",
                                                                                          oldPath)
                                                                    .appendQueryParameter("update_path_to",
                                                                                          newPath)
                                                                    .build(),
                                                            true))
                    .withSelection("path LIKE " + CloudProvider
                            .quoteSQLString(oldPath + "%"), null)
                    .withValues(emptyValues)
                    .build();
            batch.add(operation);

            // reset download info of completed downloads under the new path
            ContentValues values = new ContentValues();
            // Completed downloads (status 200 to 299) under the moved tree lose their media-store
            // uri and get download_control 4.
            values.put("download_mediaprovider_uri", (String) null);
            values.put("download_control", 4);

            // This selects by newPath, so it depends on the track path rewrite above running
            // earlier in the same batch. If placed before that rewrite, it would not find the
            // moved rows.
            operation = ContentProviderOperation
                    .newUpdate(OperationsHelper.buildUri(TracksTable.CONTENT_URI(false), true))
                    .withSelection("(download_status>=200 AND download_status<300)" +
                                   " AND path LIKE " +
                                   CloudProvider.quoteSQLString(newPath + "%"), null)
                    .withValues(values)
                    .build();
            batch.add(operation);
        }
    }

    /**
     * Delegates to deleteFolderContentsFromBase.
     */
    public static void deleteFolderContents(String path, BatchOperation batch) {
        deleteFolderContentsFromBase(path, batch);
    }

    public static void deleteFolderContentsFromBase(String path, BatchOperation batch) {
        // An empty path is ignored and adds no operation.
        if (StringUtils.isEmpty(path)) {
            return;
        }
        // With the trailing separator, the prefix covers only descendants. The folder row itself,
        // whose path lacks the separator, is kept, as are sibling paths that merely share the same
        // leading characters.
        path = Helpers.includeTrailPathSeparator(path);

        // Tracks are deleted before playlists rows.
        ContentProviderOperation operation = ContentProviderOperation
                .newDelete(OperationsHelper.buildUri(TracksTable.CONTENT_URI(false), true))
                .withSelection("path LIKE " + CloudProvider.quoteSQLString(path + "%"), null)
                .build();
        batch.add(operation);

        operation = ContentProviderOperation
                .newDelete(OperationsHelper.buildUri(PlayListsTable.CONTENT_URI(), true))
                .withSelection("path LIKE " + CloudProvider.quoteSQLString(path + "%"), null)
                .build();
        batch.add(operation);
    }

    public static void deleteFolderContentsFromBaseBySourceId(String sourceId, BatchOperation batch) {
        // This reaches only one level: tracks whose parent_id is sourceId, and the folder row with
        // that source_id. Subfolders and their tracks are not touched. A null sourceId becomes the
        // string "null" through String.valueOf.
        ContentProviderOperation operation = ContentProviderOperation
                .newDelete(OperationsHelper.buildUri(TracksTable.CONTENT_URI(false), true))
                .withSelection("parent_id = ?", new String[]{String.valueOf(sourceId)})
                .build();
        batch.add(operation);

        operation = ContentProviderOperation
                .newDelete(OperationsHelper.buildUri(PlayListsTable.CONTENT_URI(), true))
                .withSelection("source_id = ?", new String[]{String.valueOf(sourceId)})
                .build();
        batch.add(operation);
    }

    // Removes the contents of all sub folders of folder parentId,
    // except subfolders with sourceId included in argument subFoldersToRetain
    private static void trimFolderContents(String parentId, Collection<String> subFoldersToRetain, BatchOperation batch) {
        String[] columns = {"path", "owner_id", "source_id"};

        String selection;
        // Retained ids are spliced into a NOT IN list; an empty or null collection selects every
        // child of parentId.
        if (!ArrayUtils.isEmpty(subFoldersToRetain)) {
            selection = "parent_id=? AND source_id NOT IN (" + CloudProvider.sourceIdsToStr(subFoldersToRetain) + ")";
        } else {
            selection = "parent_id=?";
        }

        // The query runs now; its results only decide which delete operations are queued.
        Cursor cursor = PackageUtils.getContentResolver().query(PlayListsTable.CONTENT_URI(),
                                                                columns,
                                                                selection,
                                                                new String[]{
                                                                        parentId},
                                                                null);
        // A null cursor adds nothing.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int columnPath = cursor.getColumnIndexOrThrow("path");
                    int columnSourceId = cursor.getColumnIndexOrThrow("source_id");

                    do {
                        String sourceIdFolder = cursor.getString(columnSourceId); // local folders are kept
                        // Children with local file ids keep their contents. Every other
                        // non-retained child loses its tracks and subfolders, while its own row
                        // stays.
                        if (!LocalFileUtils.isLocalFileId(sourceIdFolder)) {
                            String path = cursor.getString(columnPath);
                            deleteFolderContents(path, batch);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
    }

    public static void fixNumFilesAndChildren(String sourceId, boolean notify) {
        // When the folder is not found locally, no recount happens.
        CloudFolder folder = FolderProcessor.getCloudFolder(sourceId, notify, false);
        if (folder != null) {
            fixNumFilesAndChildren(folder);
        }
    }

    public static void fixNumFilesAndChildren(CloudFolder folder) {
        // Defaults to notifying listeners of the folder's contents uri.
        fixNumFilesAndChildren(folder, true);
    }

    public static void fixNumFilesAndChildren(CloudFolder folder, boolean notify) {
        final String sourceId = folder.getSourceId();
        boolean needUpdate = false;
        if (CloudObject.isVirtualSourceId(sourceId)) { // only virtual folders
            int files = FolderProcessor.getNumFiles(folder, "*/*");
            int children = FolderProcessor.getNumChildren(folder);
            // Example: with 3 stored files and 2 children, and counts of 5 and 2, both setters run
            // and needUpdate becomes true. If both values match, no batch is built.
            if (folder.getNumFiles() != files || folder.getNumChildren() != children) {
                folder.setNumFiles(files);
                folder.setNumChildren(children);
                needUpdate = true;
            }
        } else {
            if (CloudFolder.isDeezerSourceId(sourceId)) {
                int files = FileProcessor.countFilesOfFolder(sourceId, folder.isFromSearch());
                if (folder.getNumFiles() != files) {
                    folder.setNumFiles(files);
                    needUpdate = true;
                }
            }
        }
        if (needUpdate) {
            BatchOperation batch = new BatchOperation();
            // Passing folder as both new and old keeps its path, so no move or delete is queued.
            // synchronized is stamped with now, and the children and subfiles stamps are copied
            // back unchanged.
            updateFolder(folder, folder, true, false, false, true, batch);
            // With notify false the uri list is cleared, so nothing is reported; with true, the
            // folder's contents uri is added.
            batch.execute(uris -> {
                if (notify) {
                    uris.add(ContentsTable.CONTENT_URI(sourceId));
                } else {
                    uris.clear();
                }
            });
        }
    }
}
