/*
 * Trashes and renames library items by queuing content-provider updates in a BatchOperation, then
 * requests an upload sync once the batch executes. When Helpers reports a local file for the item,
 * a single-item trash or a rename first asks for storage permission and runs only from onGranted;
 * the multi-item trash never asks. Trashing sets a row's status column to "trashed" instead of
 * deleting it. Only a copy of the row held in the search table is deleted. After a trash, an
 * ItemsTrashedEvent is posted on the UI thread for listeners.
 */
package com.zalnelia.logic;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;

import com.zalnelia.SelectedItems;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.bus.ItemsTrashedEvent;
import com.zalnelia.core.ContentsCursor;
import com.zalnelia.download.Helpers;
import com.zalnelia.executor.Executor;
import com.zalnelia.permissions.PermissionDispatcher;
import com.zalnelia.permissions.PermissionDispatcher_;
import com.zalnelia.platform.BatchOperation;
import com.zalnelia.provider.tables.ContentsTable;
import com.zalnelia.provider.tables.PlayListsTable;
import com.zalnelia.provider.tables.SearchTable;
import com.zalnelia.provider.tables.TracksTable;
import com.zalnelia.syncadapter.SyncService;
import com.zalnelia.utils.CommonUtils;

public class ContentWrapperLogic {

    /**
     * Returns at once, because the local-file check and the update both run inside
     * Executor.runInBackground. With a local file present, the rename waits for storage permission
     * and happens only in onGranted. Otherwise it runs directly on the background thread.
     */
    public static void rename(final Activity activity, final String newName, final boolean isFile,
            final boolean isFromSearch, final String parentId, final String sourceId) {

        Executor.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (Helpers.fileExistsBySourceId(sourceId)) {
                    PermissionDispatcher.getInstance().requestStoragePermissions(activity,
                            new PermissionDispatcher.SimpleCallback() {
                                @Override
                                public void onGranted() {
                                    wrapRename(newName, isFile, isFromSearch, parentId, sourceId);
                                }
                            });
                } else {
                    wrapRename(newName, isFile, isFromSearch, parentId, sourceId);
                }
            }
        });

    }

    /**
     * Unlike rename and deleteItem, this asks for no storage permission and builds the whole batch
     * on the calling thread.
     */
    public static void deleteSelection(final SelectedItems selectedItems) {
        wrapDeleteSelection(selectedItems);
    }

    private static void wrapDeleteSelection(final SelectedItems selectedItems) {
        // One batch collects the updates for every file and every folder, so a single execute call
        // covers the whole selection.
        BatchOperation batch = new BatchOperation();

        //------ remove all files
        if (!selectedItems.getFileItems().isEmpty()) {
            ContentValues values = new ContentValues();
            // Rows are marked as trashed through an update rather than removed. The same values
            // object is reused for every file row.
            values.put("status", "trashed");

            for (SelectedItems.ItemInfo info : selectedItems.getFileItems()) {
                // Selection arguments are passed as source id, then parent id, so the shared
                // selection must bind them in that order.
                batch.addUpdate(TracksTable.CONTENT_URI(false), values,
                        ContentsTable.SELECTION_BY_SOURCE_ID_AND_PARENT_ID(),
                        new String[]{info.getSourceId(), info.getParentId()});
            }
        }

        //------ remove all folders
        if (!selectedItems.getFolderItems().isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("status", "trashed");

            for (SelectedItems.ItemInfo info : selectedItems.getFolderItems()) {
                // Folder rows go to the playlists table with the same selection and argument order
                // as files.
                batch.addUpdate(PlayListsTable.CONTENT_URI(), values,
                        ContentsTable.SELECTION_BY_SOURCE_ID_AND_PARENT_ID(),
                        new String[]{info.getSourceId(), info.getParentId()});
            }
        }

        //------ finish
        batch.execute(urisToNotify -> {
            // The completion lambda adds the playlists URI and the local contents URI to the list
            // it is given for notification, then requests an upload sync.
            urisToNotify.add(PlayListsTable.CONTENT_URI());
            urisToNotify.add(ContentsTable.LOCAL_CONTENT_URI(""));

            SyncService.requestUploadSync();
        });

        // The event is queued for the UI thread after execute returns. It carries the whole
        // selection and is posted without checking how many rows matched.
        Executor.runInUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                // Notify the system, that we have trashed some files
                BusProvider.getInstance().post(new ItemsTrashedEvent(selectedItems));
            }
        });
    }

    /**
     * Here the local-file check runs on the calling thread, not in the background as in rename.
     * The trash waits for granted storage permission only when such a file exists.
     */
    public static void deleteItem(final Activity activity, final ContentsCursor contentsCursor) {
        final boolean isAFile = contentsCursor.isFile();
        final String sourceId = contentsCursor.getSourceId();
        final String parentId = contentsCursor.getParentId();
        final boolean fromSearch = contentsCursor.isFromSearchInFavOrMyFiles();
        if (Helpers.fileExistsBySourceId(sourceId)) {
            PermissionDispatcher_.getInstance_(activity).requestStoragePermissions(activity,
                    new PermissionDispatcher.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            wrapDeleteItem(isAFile, sourceId, parentId, fromSearch);
                        }
                    });
        } else {
            wrapDeleteItem(isAFile, sourceId, parentId, fromSearch);
        }
    }

    private static void wrapDeleteItem(final boolean isAFile, final String sourceId, final String parentId, final boolean fromSearch) {
        BatchOperation batch = new BatchOperation();

        // A search hit is held as its own row keyed by sourceId. That row is deleted outright,
        // while the original row is only marked trashed.
        if (fromSearch) {
            final Uri searchItemUri = SearchTable.CONTENT_SEARCH_URI(sourceId);
            batch.addDelete(searchItemUri, null, null);
        }

        ContentValues values = new ContentValues();
        values.put("status", "trashed");

        // Files and folders sit in different tables, so the flag chooses the URI. No selection is
        // given, so the URI built from sourceId alone picks the row.
        final Uri playlistUri = isAFile ? TracksTable.CONTENT_FILES_URI(sourceId) : PlayListsTable.CONTENT_URI(sourceId);
        batch.addUpdate(playlistUri, values, null, null);
        // Only an upload sync follows here; no extra URIs are added for notification, unlike the
        // multi-item trash.
        batch.execute(uris -> SyncService.requestUploadSync());

        // Notify the system, that we have trashed some files
        Executor.runInUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                // Ids were read from the cursor before the permission request, so later cursor
                // moves do not change the trashed row or the event.
                BusProvider.getInstance().post(new ItemsTrashedEvent(parentId, sourceId, isAFile));
            }
        });
    }

    private static void wrapRename(final String newName, boolean isFile, boolean isFromSearch, String parentFolderId, String sourceId) {

        // A name rejected by checkItemName ends the rename silently, with no update and no sync.
        if (!CommonUtils.checkItemName(newName)) {
            return;
        }

        // The URI is built from both the parent folder id and sourceId: files in the tracks table,
        // folders in the playlists table.
        final Uri uri = isFile ? TracksTable.FOLDER_FILE_URI(parentFolderId, sourceId) :
                PlayListsTable.FOLDER_SUBFOLDER_URI(parentFolderId, sourceId);

        final BatchOperation batch = new BatchOperation();

        final ContentValues values = new ContentValues();
        values.put("name", newName);

        // The search copy gets its own ContentValues with the same name. It is queued before the
        // main row's update, so both change in the same batch.
        if (isFromSearch) {
            final ContentValues valuesSearch = new ContentValues();
            valuesSearch.put("name", newName);
            batch.addUpdate(SearchTable.CONTENT_SEARCH_URI(sourceId), valuesSearch, null, null);
        }
        batch.addUpdate(uri, values, null, null);

        // The sync is requested from the batch's completion callback, so it follows the queued
        // updates.
        batch.execute(uris -> SyncService.requestUploadSync());
    }
}
