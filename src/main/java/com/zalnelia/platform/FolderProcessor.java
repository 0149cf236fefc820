/*
 * Keeps the folders stored in the content provider in step with folder objects from the cloud
 * client, and reads them back as CloudFolder objects or cursors. Writes are queued on a
 * BatchOperation, mostly through FolderOperations, and then executed. The insert/update, trim and
 * delete paths add, in the batch callback, the contents, subfolder or search URIs of the parents
 * they touched, and the insert/update paths first match incoming folders to stored rows by source
 * id. Reads query the playlists table, or the search playlists table for search results, through
 * the content resolver, and build each folder from a row with cloudFolderFromCursor. Id and
 * parent-id lookups pass through checkParentId so the app-root alias resolves to the user's
 * playlists folder, and freshness checks compare stored sync timestamps with a 24-hour window.
 */
package com.zalnelia.platform;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zalnelia.client.CloudFolder;
import com.zalnelia.client.CloudObject;
import com.zalnelia.client.CloudObjectList;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.executor.Executor;
import com.zalnelia.provider.CloudContract;
import com.zalnelia.provider.CloudProvider;
import com.zalnelia.provider.tables.ContentsTable;
import com.zalnelia.provider.tables.PlayListsTable;
import com.zalnelia.provider.tables.SearchTable;
import com.zalnelia.provider.tables.TracksTable;
import com.zalnelia.syncadapter.SyncService;
import com.zalnelia.utils.ArrayUtils;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods and one constant, so calls keep no state between them; each write
 * method builds and executes its own BatchOperation.
 */
public class FolderProcessor {

    //24 hours
    private static final long SYNC_DELTA_TIME = 1000L * 60L * 60L * 24L;

    /**
     * Wraps one folder in a list and goes through the three-flag overload; updateChildren lands
     * there in the parameter named updatePaging, which is forwarded as updateChildren, so the
     * folder goes to the non-search table with no search update, no deletion of leftovers and no
     * callback.
     */
    public static void updateFolder(final CloudFolder newFolder, final boolean updateChildren, final boolean updateFiles) {
        final List<CloudFolder> newFolders = new ArrayList<>(1);
        newFolders.add(newFolder);

        updateFolders(newFolders, updateChildren, updateFiles);
    }

    /**
     * Fixes fromSearch, searchUpdate and deleteMissingFolderContentsBySourceId to false and the
     * callback to null; updatePaging is passed on in the updateChildren position.
     */
    public static void updateFolders(final Collection<CloudFolder> newFolders, final boolean updatePaging, final boolean updateFiles) {
        updateFolders(newFolders, false, false, updatePaging, updateFiles, false, null);
    }

    /**
     * Same single-folder path with fromSearch chosen by the caller, no leftover deletion and no
     * callback.
     */
    public static void updateFolder(final CloudFolder newFolder, final boolean fromSearch, final boolean updateChildren, final boolean updateFiles) {
        updateFolder(newFolder, fromSearch, updateChildren, updateFiles, false, null);
    }

    public static void updateFolder(final CloudFolder newFolder, final boolean fromSearch, final boolean updateChildren, final boolean updateFiles,
                                    final boolean deleteMissingFolderContentsBySourceId,
                                    final BatchOperation.OnResultCallback onResultCallback) {
        // A one-element list lets the single-folder overloads share the batch logic and URI
        // collection of updateFolders.
        final List<CloudFolder> newFolders = new ArrayList<>(1);
        newFolders.add(newFolder);

        updateFolders(newFolders, fromSearch, false, updateChildren, updateFiles, deleteMissingFolderContentsBySourceId, onResultCallback);
    }

    /**
     * Decides per folder between insert and update against what the provider already stores,
     * queues all of it in one batch and then collects the URIs of the affected parents. An empty
     * collection returns at once without touching the provider.
     */
    public static void updateFolders(final Collection<CloudFolder> newFolders, final boolean fromSearch, final boolean searchUpdate,
                                     final boolean updateChildren, final boolean updateFiles,
                                     final boolean deleteMissingFolderContentsBySourceId,
                                     final BatchOperation.OnResultCallback onResultCallback) {
        if (ArrayUtils.isEmpty(newFolders)) {
            return;
        }

        // One batch carries every insert, update and content deletion of the call, so they are
        // executed together.
        final BatchOperation batchOperation = new BatchOperation();

        final HashSet<String> parentIds = new HashSet<>();
        // One query fetches every stored folder whose source id matches a new folder, from the
        // search table when fromSearch is set and from the playlists table otherwise; the result
        // is keyed by source id for lookups in the loop.
        final List<CloudFolder> existingFoldersList = getCloudFolders(ArrayUtils.convert(newFolders, CloudObject::getSourceId), fromSearch);
        final CloudObjectList<CloudFolder> existingFolders = new CloudObjectList<>(existingFoldersList);
        // The category is read from the first folder only, so the category URI added later
        // reflects that folder alone; it is captured here because the callback runs after the
        // loop.
        final Integer globalCategory = fromSearch ? newFolders.iterator().next().getGlobalCategory() : null;
        for (final CloudFolder newFolder : newFolders) {
            final String parentId = newFolder.getParentId();
            if (parentId != null) {
                parentIds.add(parentId);
            }
            final CloudFolder existingFolder = existingFolders.get(newFolder.getSourceId());
            // Search rows: with searchUpdate an existing row is updated in place; otherwise a row
            // is inserted when none is stored or isSearchParamsEqual says its search parameters
            // differ. Example: searchUpdate false and a stored folder for which
            // isSearchParamsEqual returns true gives no operation for that folder.
            if (fromSearch) {
                if (searchUpdate && existingFolder != null) {
                    FolderOperations.updateFolder(newFolder, existingFolder, updateChildren, updateFiles, updateFiles, true, batchOperation);
                } else if (existingFolder == null || !existingFolder.isSearchParamsEqual(newFolder)) {
                    FolderOperations.insertFolder(newFolder, updateChildren, false, false, true, batchOperation);
                }
            } else if (existingFolder != null) {
                // Outside search every folder is either updated against its stored row or
                // inserted; updateFiles is passed twice, filling two flags of
                // FolderOperations.updateFolder.
                FolderOperations.updateFolder(newFolder, existingFolder, updateChildren, updateFiles, updateFiles, true, batchOperation);
            } else {
                FolderOperations.insertFolder(newFolder, updateChildren, false, false, true, batchOperation);
            }

            // Drops each matched stored folder from the keyed list, so only queried folders that
            // no new folder matched remain for the deletion step below.
            Executor.doIfExists(existingFolder, cloudFolder -> existingFolders.remove(cloudFolder.getSourceId()));
        }
        // With the flag set, every leftover source id has its contents deleted by FolderOperations
        // in the same batch as the inserts and updates.
        if (deleteMissingFolderContentsBySourceId && existingFolders.size() > 0) {
            ArrayUtils.forEach(existingFolders.keySet(), sourceId -> FolderOperations.deleteFolderContentsFromBaseBySourceId(sourceId, batchOperation));
        }

        // The callback fills the URI collection the batch passes in: search mode adds the global
        // search URI, the category URI when one was captured and each parent's search playlists
        // URI; otherwise each parent's contents and subfolder URIs. The optional callback then
        // receives a new empty set.
        batchOperation.execute(uris -> {

            if (fromSearch) {
                uris.add(SearchTable.CONTENT_GLOBAL_SEARCH_URI());
                if (globalCategory != null) {
                    uris.add(SearchTable.CONTENT_SEARCH_CATEGORY_URI(globalCategory));
                }

                for (final String parentId : parentIds) {
                    uris.add(SearchTable.CONTENT_SEARCH_PLAYLISTS_URI(parentId));
                }
            } else {
                for (final String parentId : parentIds) {
                    uris.add(ContentsTable.CONTENT_URI(parentId));
                    uris.add(PlayListsTable.FOLDER_SUBFOLDERS_URI(parentId));
                }
            }

            if (onResultCallback != null) {
                onResultCallback.onResult(new HashSet<>());
            }
        });
    }

    /**
     * Like the non-search path of updateFolders, except that a stored folder keeps its stored
     * name: when names differ the incoming object is renamed to the stored name before the update,
     * so the caller's CloudFolder changes too. Example: stored Road, incoming Road trip gives an
     * update carrying Road. A null or empty list returns at once.
     */
    public static void updateFoldersWithSkipName(final List<CloudFolder> folders, final boolean updateChildren, final boolean updateFiles) {
        if (ArrayUtils.isEmpty(folders)) {
            return;
        }

        final BatchOperation batchOperation = new BatchOperation();

        final HashSet<String> parentIds = new HashSet<>(1);

        final ArrayList<String> ids = new ArrayList<>(folders.size());

        // Source ids are gathered first so the stored folders come back in one query.
        for (final CloudFolder folder : folders) {
            ids.add(folder.getSourceId());
        }
        final List<CloudFolder> existingFoldersList = getCloudFolders(ids, false);

        final CloudObjectList<CloudFolder> existingFolders = new CloudObjectList<>(existingFoldersList);
        for (final CloudFolder folder : folders) {
            final String parentId = folder.getParentId();
            if (parentId != null) {
                parentIds.add(parentId);
            }
            final CloudFolder existingFolder = existingFolders.get(folder.getSourceId());
            if (existingFolder != null) {
                if (!StringUtils.equals(existingFolder.getName(), folder.getName())) {
                    folder.setName(existingFolder.getName());
                }

                FolderOperations.updateFolder(folder, existingFolder, updateChildren, updateFiles, updateFiles, true, batchOperation);
            } else {
                FolderOperations.insertFolder(folder, updateChildren, false, false, true, batchOperation);
            }
        }

        // Only the contents and subfolder URIs of each collected parent are added.
        batchOperation.execute(uris -> {
            for (final String parentId : parentIds) {
                uris.add(ContentsTable.CONTENT_URI(parentId));
                uris.add(PlayListsTable.FOLDER_SUBFOLDERS_URI(parentId));
            }
        });
    }

    /**
     * Writes the three sync timestamps of one folder through FolderOperations in a batch of its
     * own; the callback clears the URI collection it receives, so this write adds no URIs.
     */
    public static void updateFolderSyncDate(final CloudFolder folder,
                                            final @SuppressWarnings("SameParameterValue") Long synchronizedDate,
                                            final Long subFolderSynchronized,
                                            final Long subFileSynchronized) {
        final BatchOperation batchOperation = new BatchOperation();
        FolderOperations.updateFolderSyncDate(folder,
                synchronizedDate,
                subFolderSynchronized,
                subFileSynchronized,
                true,
                batchOperation);
        batchOperation.execute(uris -> uris.clear());
    }

    /**
     * Each of the three checks feeds one stored timestamp into needUpdate: the folder row itself,
     * its child folders and its files.
     */
    public static boolean needUpdateFolder(final CloudFolder folder) {
        return needUpdate(folder.getLastSynchronized());
    }

    public static boolean needUpdateChildren(final CloudFolder folder) {
        return needUpdate(folder.getSubFoldersSynchronized());
    }

    public static boolean needUpdateFiles(final CloudFolder folder) {
        return needUpdate(folder.getSubFilesSynchronized());
    }

    /**
     * A timestamp of zero means never synced and always needs an update; otherwise the distance
     * from now must exceed SYNC_DELTA_TIME, and Math.abs makes a timestamp ahead of the clock
     * count as stale too. Example: synced 25 hours ago gives 90000000 ms, above 86400000, so true;
     * synced 2 hours ago gives false.
     */
    private static boolean needUpdate(final long lastSyncTime) {
        return lastSyncTime == 0L || Math.abs(System.currentTimeMillis() - lastSyncTime) > SYNC_DELTA_TIME;
    }

    /**
     * Null input is ignored. Otherwise one delete removes the playlists rows whose source_id
     * equals the folder's, and the callback adds the parent's contents and subfolder URIs using
     * the parent id as stored on the object, without the mapping of checkParentId.
     */
    public static void deleteFolder(final CloudFolder folder) {
        if (folder == null) {
            return;
        }
        final BatchOperation batchOperation = new BatchOperation();

        final String selection = "source_id=?";
        final ContentProviderOperation op = ContentProviderOperation.newDelete(OperationsHelper.buildUri(PlayListsTable.CONTENT_URI(), true))
                .withSelection(selection, new String[]{folder.getSourceId()})
                .build();
        batchOperation.add(op);

        batchOperation.execute(uris -> {
            uris.add(ContentsTable.CONTENT_URI(folder.getParentId()));
            uris.add(PlayListsTable.FOLDER_SUBFOLDERS_URI(folder.getParentId()));
        });
    }

    /**
     * Asks FolderOperations to trim the parent's stored children against the source ids of the
     * folders that still exist; that id list stays null when the collection is null or empty. With
     * a null parentSourceId no trim is queued, yet the batch still runs and the callback still
     * adds URIs for the parents of the given folders.
     */
    public static void trimFolders(final Collection<CloudFolder> existingFolders, final String parentSourceId) {
        final Set<String> parentIds = new HashSet<>(1);
        if (parentSourceId != null) {
            parentIds.add(parentSourceId);
        }
        List<String> existingSourceIds = null;
        if (existingFolders != null && existingFolders.size() > 0) {
            existingSourceIds = new ArrayList<>(existingFolders.size());
            for (final CloudFolder folder : existingFolders) {
                final String parentId = folder.getParentId();
                if (parentId != null) {
                    parentIds.add(parentId);
                }
                existingSourceIds.add(folder.getSourceId());
            }
        }

        final BatchOperation batchOperation = new BatchOperation();

        if (parentSourceId != null) {
            FolderOperations.trimFolder(parentSourceId, existingSourceIds, batchOperation);
        }

        batchOperation.execute(uris -> {
            for (final String parentId : parentIds) {
                uris.add(ContentsTable.CONTENT_URI(parentId));
                uris.add(PlayListsTable.FOLDER_SUBFOLDERS_URI(parentId));
            }
            // When exactly one existing folder is passed, its own contents and subfolder URIs are
            // added besides those of the parents.
            if (existingFolders != null && existingFolders.size() == 1) {
                final CloudFolder folder = existingFolders.iterator().next();
                uris.add(ContentsTable.CONTENT_URI(folder.getSourceId()));
                uris.add(PlayListsTable.FOLDER_SUBFOLDERS_URI(folder.getSourceId()));
            }
        });
    }

    /**
     * Reads every playlists row whose state is neither idle nor deleted, through a URI flagged as
     * coming from the sync adapter; a null cursor yields an empty list, and the cursor is closed
     * even if building a folder throws.
     */
    public static List<CloudFolder> getDirtyFolders() {
        final List<CloudFolder> folders = new ArrayList<>(16);
        final android.database.Cursor dirtFolderCursor = PackageUtils.getContentResolver().query(DirtyQuery.CONTENT_URI(),
                DirtyQuery.PROJECTION,
                DirtyQuery.SELECTION(),
                null,
                null);
        if (dirtFolderCursor != null) {
            try {
                while (dirtFolderCursor.moveToNext()) {
                    folders.add(cloudFolderFromCursor(dirtFolderCursor));
                }
            } finally {
                dirtFolderCursor.close();
            }
        }
        return folders;
    }

    /**
     * Maps the alias app_root_folder_id to the user's playlists folder id when that id is known;
     * any other value, or the alias with no stored id, comes back unchanged.
     */
    public static String checkParentId(final String parentId) {
        if (StringUtils.equals(parentId, "app_root_folder_id")) {
            final String userPlaylistsId = UserUtils.getUserPlaylistsFolderId();
            if (!StringUtils.isEmpty(userPlaylistsId)) {
                return userPlaylistsId;
            }
        }
        return parentId;
    }

    /**
     * The path match is case-insensitive through LOWER on both sides; only the first matching row
     * becomes a folder, and null comes back when no row matches or no cursor is returned.
     */
    public static CloudFolder getCloudFolderByPath(final String folderPath) {
        final Cursor cursor = PackageUtils.getContentResolver().query(DataQuery.CONTENT_URI(),
                DataQuery.PROJECTION,
                DataQuery.FOLDER_BY_PATH_SELECTION,
                new String[]{folderPath},
                null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cloudFolderFromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Finds a child by name under a parent, with the parent alias mapped by checkParentId and the
     * name compared case-insensitively; the first matching row wins.
     */
    public static CloudFolder getCloudFolderByName(final String parentId, final String folderName) {
        final Cursor cursor = PackageUtils.getContentResolver().query(DataQuery.CONTENT_URI(),
                DataQuery.PROJECTION,
                DataQuery.FOLDER_BY_NAME_SELECTION,
                new String[]{checkParentId(parentId), folderName},
                null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cloudFolderFromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    public static int checkViewMode(final CloudFolder folder) {
        // View mode 0 means none chosen yet; any other stored value is returned untouched.
        if (folder.getViewMode() == 0) {
            // For these two app variants the mode follows the content: the count of image or video
            // files whose parent_id is the folder is divided by children plus files, giving 2 at
            // 0.8 or more and 1 below. Example: 6 children and 4 files with 8 media files gives
            // 0.8, so 2; with 7 it is 0.7, so 1. With no children or files, or no cursor row, the
            // mode stays 0.
            if (PackageUtils.isApp_1() || PackageUtils.isApp_2()) {
                long countOfBoth = folder.getNumChildren() + folder.getNumFiles();
                if (countOfBoth > 0) {
                    final Cursor cursor = PackageUtils.getContentResolver().query(DataQuery.FOLDER_PREFERABLE_MIME_TYPE(),
                            DataQuery.PROJECTION_COUNT,
                            DataQuery.MIME_TYPE_IS_IMAGE_OR_VIDEO,
                            new String[]{folder.getSourceId()},
                            null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                final double percentOfImagesVideos = cursor.getDouble(0) / countOfBoth;
                                folder.setViewMode(percentOfImagesVideos >= 0.8 ? 2 : 1);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            } else {
                // Every other app variant takes mode 1 whenever none is stored.
                folder.setViewMode(1);
            }
        }
        return folder.getViewMode();
    }

    /**
     * Reads the source id and search flag off the folder and counts through the string overload.
     */
    public static int getNumFiles(final CloudFolder folder, final String mimeType) {
        return getNumFiles(folder.getSourceId(), folder.isFromSearch(), mimeType);
    }

    /**
     * Counts the tracks-only contents of the folder for the given MIME type, leaving out rows in
     * the deleting state; the result is the cursor's row count, and 0 when no cursor comes back.
     */
    public static int getNumFiles(final String folderSourceId, final boolean isFromSearch, final String mimeType) {
        final Cursor cursor = PackageUtils.getContentResolver().query(ContentsTable.CONTENT_URI(folderSourceId,
                isFromSearch,
                PlayListsTable.PlayListContentType.TRACKS_ONLY,
                mimeType),
                null,
                ContentsTable.SELECTION_STATE_NOT_DELETING,
                null,
                null);
        if (cursor != null) {
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Counts the child playlists of the folder in its search or non-search table, leaving out rows
     * that are deleting or posting; 0 when no cursor comes back.
     */
    public static int getNumChildren(final CloudFolder folder) {
        final Cursor cursor = PackageUtils.getContentResolver().query(ContentsTable.CONTENT_URI(folder.getSourceId(),
                folder.isFromSearch(),
                PlayListsTable.PlayListContentType.PLAY_LISTS_ONLY,
                null),
                null,
                ContentsTable.SELECTION_STATE_NOT_DELETING_NOT_POSTING,
                null,
                null);
        if (cursor != null) {
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Returns {@link CloudFolder} as Cursor instead of POJO.
     */
    public static ContentsCursor getCloudFolderAsCursor(final String folderSourceId,
                                                        final String folderParentId,
                                                        final boolean isFromSearch) {
        // Without a parent the folder row is read straight from the search playlists table or the
        // playlists table; with a parent it is read from the parent's playlists-only contents,
        // filtered to the folder's own source id.
        final Uri uri;
        if (StringUtils.isEmpty(folderParentId)) {
            if (isFromSearch) {
                uri = SearchTable.CONTENT_SEARCH_PLAYLISTS_URI();
            } else {
                uri = DataQuery.CONTENT_URI();
            }
        } else {
            uri = ContentsTable.CONTENT_URI(folderParentId, isFromSearch, PlayListsTable.PlayListContentType.PLAY_LISTS_ONLY, null);
        }
        final Cursor cursor = PackageUtils.getContentResolver().query(uri, null,
                DataQuery.SOURCE_ID_SELECTION, new String[]{folderSourceId}, null);

        // The cursor goes to the caller positioned on its first row and still open, so the caller
        // must close it; an empty cursor is closed here and null is returned.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final ContentsCursor contentsCursor = new ContentsCursor(cursor);
                contentsCursor.moveToFirst();
                return contentsCursor;
            } else {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns {@link CloudFolder} as Cursor instead of POJO.
     */
    public static ContentsCursor getCloudFolderAsCursor(final CloudFolder folder) {
        return getCloudFolderAsCursor(folder.getSourceId(), folder.getParentId(), folder.isFromSearch());
    }

    public static void fixNumFilesAndChildren(final CloudFolder folder) {
        // Only virtual source ids are recounted, with the file count limited to the app's MIME
        // types and both counts taken from local contents; other folders keep the numbers they
        // carry.
        if (CloudObject.isVirtualSourceId(folder.getSourceId())) {
            final int numFiles = getNumFiles(folder, UserUtils.getAppMimeTypes());
            folder.setNumFiles(numFiles);
            final int numChildren = getNumChildren(folder);
            folder.setNumChildren(numChildren);
        }
    }

    public static CloudFolder findFolder(final String sourceId) {
        // FOLDER_TYPE_HISTORY is the history folder. It is built in memory instead of being read
        // from the database.
        if (CloudFolder.getTopFolderType(sourceId) != CloudFolder.FOLDER_TYPE_HISTORY) {
            return getCloudFolder(sourceId, false);
        }
        return CloudFolder.createHistoryFolder();
    }

    /**
     * Reads the stored folder and also asks SyncService to sync its contents.
     */
    public static CloudFolder getCloudFolderAndSyncContents(final String sourceId) {
        return getCloudFolder(sourceId, true);
    }

    /**
     * The id passes through checkParentId, so the app-root alias resolves to the playlists folder.
     * With needSync a sync is requested whether or not a row is found: by the stored source id on
     * a hit, by the given id on a miss. An empty id returns null without querying or syncing.
     */
    public static CloudFolder getCloudFolder(final String sourceId, final boolean needSync) {
        if (!StringUtils.isEmpty(sourceId)) {
            final Cursor cursor = PackageUtils.getContentResolver().query(DataQuery.CONTENT_URI(),
                    DataQuery.PROJECTION,
                    DataQuery.SOURCE_ID_SELECTION,
                    new String[]{checkParentId(sourceId)},
                    null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        final CloudFolder folder = cloudFolderFromCursor(cursor);

                        if (needSync) {
                            syncFolderContents(folder);
                        }

                        return folder;
                    }
                } finally {
                    cursor.close();
                }
            }
            if (needSync) {
                syncFolderContents(sourceId);
            }
        }
        return null;
    }

    /**
     * Never returns null: a missing parent id, cursor or row gives an empty list.
     */
    public static List<CloudFolder> getCloudFoldersByParentId(final String parentId) {
        final List<CloudFolder> cloudFoldersList = internalGetCloudFoldersByParentId(parentId, DataQuery.CONTENT_URI());
        return cloudFoldersList != null ? cloudFoldersList : new ArrayList<>(0);
    }

    /**
     * Returns null rather than an empty list when the parent id is empty, no cursor comes back or
     * no row matches; the list is sized from the row count before filling.
     */
    private static List<CloudFolder> internalGetCloudFoldersByParentId(final String parentId, final Uri contentUri) {
        if (!StringUtils.isEmpty(parentId)) {
            final Cursor cursor = PackageUtils.getContentResolver().query(contentUri,
                    DataQuery.PROJECTION,
                    DataQuery.PARENT_ID_SELECTION,
                    new String[]{checkParentId(parentId)},
                    null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        final List<CloudFolder> folders = new ArrayList<>(cursor.getCount());
                        do {
                            folders.add(cloudFolderFromCursor(cursor));
                        } while (cursor.moveToNext());
                        return folders;
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Same query as the list version, but only the row count is taken; 0 for an empty parent id or
     * a null cursor.
     */
    private static int internalGetCloudFoldersCountByParentId(final String parentId, final Uri contentUri) {
        if (!StringUtils.isEmpty(parentId)) {
            final Cursor cursor = PackageUtils.getContentResolver().query(contentUri,
                    DataQuery.PROJECTION,
                    DataQuery.PARENT_ID_SELECTION,
                    new String[]{checkParentId(parentId)},
                    null);
            if (cursor != null) {
                try {
                    return cursor.getCount();
                } finally {
                    cursor.close();
                }
            }
        }
        return 0;
    }

    /**
     * Returns an open cursor the caller must close, or null for an empty id collection. The search
     * playlists table is read when isFromSearch is set and the playlists table otherwise; with
     * several ids the IN list text comes from CloudProvider.sourceIdsToStr.
     */
    public static android.database.Cursor getCloudFoldersCursor(final Collection<String> ids, final boolean isFromSearch) {
        if (!ArrayUtils.isEmpty(ids)) {
            final Uri contentUri;
            if (isFromSearch) {
                contentUri = SearchTable.CONTENT_SEARCH_PLAYLISTS_URI();
            } else {
                contentUri = PlayListsTable.CONTENT_URI();
            }
            // a single id is passed as a selection argument
            if (ids.size() == 1) {
                return PackageUtils.getContentResolver().query(contentUri,
                        null,
                        DataQuery.SOURCE_ID_SELECTION,
                        ArrayUtils.toArray(ids),
                        null);
            }

            final String selection = "source_id IN (" + CloudProvider.sourceIdsToStr(ids) + ")";

            return PackageUtils.getContentResolver().query(contentUri,
                    null,
                    selection,
                    null,
                    null);
        }
        return null;
    }

    /**
     * Looks the folder up in locations first, then in search results.
     */
    public static CloudFolder getCloudFolder(final String sourceId) {
        CloudFolder folder = getCloudFolder(sourceId, false, false);
        if (folder == null) {
            //no folder in locations, so let's check in search
            folder = getCloudFolder(sourceId, true, false);
        }
        return folder;
    }

    public static CloudFolder getCloudFolder(final String sourceId, final boolean isFromSearch, final boolean needSync) {
        // Wraps the id in a one-element list and returns the first folder found, or null.
        final List<CloudFolder> cloudFolders = getCloudFolders(ArrayUtils.toArrayList(sourceId), isFromSearch);
        return !ArrayUtils.isEmpty(cloudFolders) ? cloudFolders.get(0) : null;
    }

    public static List<CloudFolder> getCloudFolders(final Collection<String> ids) {
        return getCloudFolders(ids, false);
    }

    /**
     * Always returns a list, empty when the ids are empty or no cursor comes back; the cursor is
     * closed in finally even if a row fails to convert.
     */
    public static List<CloudFolder> getCloudFolders(final Collection<String> ids, final boolean isFromSearch) {
        android.database.Cursor cursor = getCloudFoldersCursor(ids, isFromSearch);
        if (cursor != null) {
            try {
                final List<CloudFolder> cloudFolderList = new ArrayList<>(cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        cloudFolderList.add(cloudFolderFromCursor(cursor));
                    } while (cursor.moveToNext());
                }
                return cloudFolderList;
            } finally {
                cursor.close();
            }
        }
        return new ArrayList<>();
    }

    public static void syncFolderContents(final CloudFolder folder) {
        syncFolderContents(folder.getSourceId());
    }

    public static void syncFolderContents(final String sourceId) {
        // Every sync request of this class ends here, handing the source id to SyncService.
        SyncService.syncFolderContents(sourceId, true);
    }

    /**
     * Query constants shared by the lookups above; a null projection asks the provider for all
     * columns.
     */
    private static final class DataQuery {

        public static final String[] PROJECTION = null;

        /**
         * A single aggregate column, read with getDouble(0) in checkViewMode.
         */
        public static final String[] PROJECTION_COUNT = {
                "count(*)"
        };

        private static final String PARENT_ID_SELECTION = "parent_id=?";

        public static final String SOURCE_ID_SELECTION = "source_id=?";

        public static final String FOLDER_BY_PATH_SELECTION = "LOWER(path)=LOWER(?)";

        public static final String FOLDER_BY_NAME_SELECTION = "parent_id=? and LOWER(name)=LOWER(?)";

        /**
         * Filled with the folder's source id as parent_id and run against the files URI, so it
         * matches files under that folder whose MIME type starts with image/ or video/.
         */
        public static final String MIME_TYPE_IS_IMAGE_OR_VIDEO = "parent_id=? and (mime_type LIKE 'image/%' or mime_type LIKE 'video/%')";

        public static Uri CONTENT_URI() {
            return PlayListsTable.CONTENT_URI();
        }

        public static Uri FOLDER_PREFERABLE_MIME_TYPE() {
            return TracksTable.CONTENT_FILES_URI();
        }
    }

    private static final class DirtyQuery {

        public static final String[] PROJECTION = null;

        /**
         * The caller_is_syncadapter=true parameter marks the query as made by the sync adapter.
         */
        public static Uri CONTENT_URI() {
            return PlayListsTable.CONTENT_URI()
                    .buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .build();
        }

        /**
         * Builds state<>A AND state<>B with the idle and deleted state values written into the
         * text, so the query needs no selection arguments.
         */
        public static String SELECTION() {
            return "state" +
                    "<>" + CloudContract.StateValues.STATE_IDLE.getValue() +
                    " AND " +
                    "state" +
                    "<>" + CloudContract.StateValues.STATE_DELETED.getValue();
        }
    }

    /**
     * Maps the current row of a folder cursor to a CloudFolder without moving the cursor; the
     * caller positions and closes it. Columns read with a fallback get null for state_extra and
     * the global text fields, 0 for password_protected and has_members, and -1 for
     * global_category; the two flags count as true only at 1.
     */
    public static CloudFolder cloudFolderFromCursor(final android.database.Cursor cursor) {
        final ContentsCursor contentsCursor = new ContentsCursor(cursor);
        contentsCursor.skipLeakCheck(); // this cursor is not a leak candidate
        final CloudFolder folder = new CloudFolder(contentsCursor.getString("source_id"),
                contentsCursor.getInt("state"),
                contentsCursor.getString("state_extra", null),
                contentsCursor.getString("name"),
                contentsCursor.getString("parent_id"),
                contentsCursor.getString("path"),
                new Date(contentsCursor.getLong("modified")),
                contentsCursor.getString("access"),
                contentsCursor.getInt("num_children"),
                contentsCursor.getInt("num_files"),
                contentsCursor.getString("owner_id"),
                "",
                contentsCursor.getInt("password_protected", 0) == 1,
                contentsCursor.getString("folder_link"),
                contentsCursor.getString("status"),
                contentsCursor.getInt("has_members", 0) == 1,
                contentsCursor.getString("user_permissions"));
        // view_type holds the mode that checkViewMode keeps when non-zero.
        folder.setViewMode(contentsCursor.getInt("view_type"));

        //synchronization timestamps
        folder.setLastSynchronized(contentsCursor.getLong("synchronized"));
        folder.setSubFolderSynchronized(contentsCursor.getLong("children_synchronized"));
        folder.setSubFilesSynchronized(contentsCursor.getLong("subfiles_synchronized"));

        //mark downloading status mask
        final int downloadStatus = contentsCursor.getInt("download_status_mask");
        folder.setDownloadStatus(downloadStatus);

        //search meta information
        folder.setGlobalRequestUuid(contentsCursor.getString("global_request_uuid", null));
        folder.setGlobalCategory(contentsCursor.getInt("global_category", -1));
        folder.setGlobalQuery(contentsCursor.getString("global_query", null));

        return folder;
    }

    /**
     * Folders under parentId with exactly the given download status mask, keyed by source id so a
     * repeated id keeps the last row; array order follows the HashMap, not the query.
     */
    public static CloudFolder[] listFolders(final String parentId, final int downloadStatus) {
        final Map<String, CloudFolder> folderMap = new HashMap<>();
        final String[] selectionArgs = new String[]{parentId, String.valueOf(downloadStatus)};
        final android.database.Cursor cursor = PackageUtils.getContentResolver().query(DataQuery.CONTENT_URI(),
                DataQuery.PROJECTION,
                "parent_id=? AND download_status_mask=?",
                selectionArgs,
                null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final CloudFolder folder = cloudFolderFromCursor(cursor);
                    folderMap.put(folder.getSourceId(), folder);
                }
            } finally {
                cursor.close();
            }
        }
        final CloudFolder[] cloudFolders = new CloudFolder[folderMap.size()];
        folderMap.values().toArray(cloudFolders);
        return cloudFolders;
    }

    /**
     * Collects distinct source ids of folders whose download status mask is one of the three
     * listed values; order is that of the HashSet.
     */
    public static String[] listFavouriteFoldersSourceIds() {
        final Set<String> sourceIds = new HashSet<>();
        final android.database.Cursor cursor = PackageUtils.getContentResolver().query(DataQuery.CONTENT_URI(),
                new String[]{"source_id"},
                "download_status_mask in (201, 299, 200)",
                null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    sourceIds.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        final String[] cloudFolders = new String[sourceIds.size()];
        sourceIds.toArray(cloudFolders);
        return cloudFolders;
    }

    /**
     * Updates view_type on the matching playlists row in a batch of its own; the empty callback
     * adds no URIs.
     */
    public static void updateFolderViewMode(final String sourceId, final int viewMode) {
        final ContentValues values = new ContentValues();
        values.put("view_type", viewMode);

        final BatchOperation batchOperation = new BatchOperation();
        batchOperation.addUpdate(PlayListsTable.CONTENT_URI(), values, "source_id=?", new String[]{sourceId});
        batchOperation.execute(uris -> {
        });
    }

    /**
     * Writes num_children to the search playlists table or the playlists table depending on
     * fromSearch, adding no URIs; updateFolderNumFiles below does the same for num_files.
     */
    public static void updateFolderNumChildren(final String sourceId, final int numChildren, boolean fromSearch) {
        final ContentValues values = new ContentValues();
        values.put("num_children", numChildren);

        final BatchOperation batchOperation = new BatchOperation();
        batchOperation.addUpdate(fromSearch ? SearchTable.CONTENT_SEARCH_PLAYLISTS_URI() : PlayListsTable.CONTENT_URI(),
                values,
                "source_id=?",
                new String[]{sourceId});
        batchOperation.execute(uris -> {
        });
    }

    public static void updateFolderNumFiles(final String sourceId, final int numFiles, boolean fromSearch) {
        final ContentValues values = new ContentValues();
        values.put("num_files", numFiles);

        final BatchOperation batchOperation = new BatchOperation();
        batchOperation.addUpdate(fromSearch ? SearchTable.CONTENT_SEARCH_PLAYLISTS_URI() : PlayListsTable.CONTENT_URI(),
                values,
                "source_id=?",
                new String[]{sourceId});
        batchOperation.execute(uris -> {
        });
    }

    /**
     * Builds in-memory top-level folders by type; an unknown type returns null.
     */
    public static CloudFolder createTopFolder(final int type) {
        switch (type) {
            case CloudFolder.FOLDER_TYPE_TOP:
                return CloudFolder.createTopFolder();
            case CloudFolder.FOLDER_TYPE_USER_ROOT:
            // FOLDER_TYPE_USER_ROOT and FOLDER_TYPE_APP_ROOT both give the app root folder,
            // re-pointed at the user's playlists folder id.
            case CloudFolder.FOLDER_TYPE_APP_ROOT:
                final CloudFolder folder = CloudFolder.createAppRootFolder();
                folder.setSourceId(UserUtils.getUserPlaylistsFolderId());
                return folder;
            case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_PLAYLISTS:
                return CloudFolder.createTopPlaylistsFolder();
            case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_ALBUMS:
                return CloudFolder.createTopAlbumsFolder();
            case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_RADIO:
                return CloudFolder.createRadioFolder();
            case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_ARTISTS:
                return CloudFolder.createTopArtistsFolder();
            case CloudFolder.FOLDER_TYPE_DISCOVERY_GENRES:
                return CloudFolder.createGanresFolder();
            case CloudFolder.FOLDER_TYPE_LIBRARY_CATEGORIES:
                return CloudFolder.createCategoriesFolder();
            case CloudFolder.FOLDER_TYPE_DISCOVERY_MOODS:
                return CloudFolder.createMoodsFolder();
            case CloudFolder.FOLDER_TYPE_SEARCH:
                return CloudFolder.createSearchFolder();
            case CloudFolder.FOLDER_TYPE_DISCOVERY_TOP_HITS:
                return CloudFolder.createTopHitsFolder();
            case CloudFolder.FOLDER_TYPE_MY_DEVICE:
                return CloudFolder.createMyDeviceFolder();
            default:
                return null;
        }
    }

    /**
     * Finds a free name under the parent by appending _2, _3 and so on to the original name until
     * no folder with status normal holds it. Example: with Mix and Mix_2 taken, the result is
     * Mix_3. A match with any other status counts as free, and since the lookup ignores case, mix
     * also blocks Mix.
     */
    public static String makeFolderName(String name, String parentId) {
        String newName = name;
        int i = 2;
        CloudFolder folder = getCloudFolderByName(parentId, newName);
        while (folder != null && "normal".equals(folder.getStatus())) {
            newName = String.format("%s_%d", name, i);
            folder = getCloudFolderByName(parentId, newName);
            i++;
        }
        return newName;
    }

    /**
     * Looks the liked-tracks folder up in locations, then in search, and counts it only when its
     * status is normal.
     */
    public static boolean isFavouritePlaylistExists() {
        CloudFolder folder = getCloudFolder(UserUtils.getLikedTracksFolderId());
        return folder != null && "normal".equals(folder.getStatus());
    }

    /**
     * Counts content rows in the user's playlists folder that pass the content_type filter and
     * have status normal; -1 means no cursor came back, which differs from a real count of 0.
     */
    public static int getAllPlaylistsInRootCount() {
        int result = -1;
        Uri searchUri = ContentsTable.CONTENT_URI(UserUtils.getUserPlaylistsFolderId());
        Cursor cursor = PackageUtils.getContentResolver().query(searchUri,
                null, "content_type=0 AND status='normal'", null, null);

        if (cursor != null) {
            try {
                result = cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    public static int getPlaylistsOfArtistCount(String artistId, boolean isFromSearch) {
        // Both artist counts use the parent-id count helper with a type-specific URI; an empty
        // artist id gives 0.
        return internalGetCloudFoldersCountByParentId(artistId, PlayListsTable.CONTENT_PLAYLISTS_TYPE_URI(isFromSearch));
    }

    public static int getAlbumsOfArtistCount(String artistId, boolean isFromSearch) {
        return internalGetCloudFoldersCountByParentId(artistId, PlayListsTable.CONTENT_ALBUMS_TYPE_URI(isFromSearch));
    }

    /**
     * Check if folder lives under the history folder
     *
     * @param folder cloud folder
     * @return <code>true</code> if folder belongs to the history folder,
     *         <code>false</code> otherwise
     */
    public static boolean isInHistory(final CloudFolder folder) {
        if (StringUtils.isEmpty(folder.getParentId())) {
            return false;
        }

        // The walk starts at the parent, so the folder's own id is never compared with the history
        // id.
        return isSourceIdInParents(folder.getParentId(), "parent_history");
    }

    /**
     * Climbs one parent per call through findFolder until it reaches parentSourceId, returning
     * true, or meets a folder that is missing or has no parent, returning false. Example: a folder
     * with parent A, where A's parent is parent_history, gives true after one lookup of A.
     */
    private static boolean isSourceIdInParents(final String folderSourceId,
                                               final String parentSourceId) {
        if (StringUtils.equals(folderSourceId, parentSourceId)) {
            return true;
        }

        final CloudFolder folder = findFolder(folderSourceId);
        if (folder == null || StringUtils.isEmpty(folder.getParentId())) {
            return false;
        }

        return isSourceIdInParents(folder.getParentId(), parentSourceId);
    }
}
