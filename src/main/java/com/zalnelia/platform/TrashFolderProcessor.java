/*
 * Syncs the server's trashed folders into the local store and lists folders with pending changes.
 * update queues an insert-or-update for each folder, and trim queues one delete of every folder
 * not in the given array; each builds its own BatchOperation and runs it at once, ignoring the
 * result. getDirtyItems queries with the current account's type and name and turns each row into a
 * DirtyItem.
 */
package com.zalnelia.platform;

import android.accounts.Account;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.zalnelia.client.CloudFolder;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.UserUtils;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class TrashFolderProcessor {
    //<editor-fold desc="Helpers">
    protected static Account getAccount() {
        return UserUtils.getAccount();
    }
    //</editor-fold>

    //<editor-fold desc="Sync trash folders">
    public static synchronized void update(CloudFolder[] folders) {
        BatchOperation operation = new BatchOperation();
        // A null array still executes an empty batch.
        if (folders != null) {
            for (CloudFolder cloudFolder : folders) {
                TrashFolderOperations.insertOrUpdate(cloudFolder, true, operation);
            }
        }
        operation.execute((result) -> {
        });
    }

    public static synchronized void trim(CloudFolder[] folders) {
        BatchOperation operation = new BatchOperation();
        String[] sourceIds = null;
        // A null or empty array leaves sourceIds null, so trimFolders deletes without an id
        // filter.
        if (folders != null && folders.length > 0) {
            int i=0;
            sourceIds = new String[folders.length];
            for (CloudFolder folder : folders) {
                // Ids are SQL-quoted for the NOT IN list; a null id becomes the text null, which
                // is quoted as 'null'.
                sourceIds[i++] = DatabaseUtils.sqlEscapeString(String.valueOf(folder.getSourceId()));
            }
        }
        TrashFolderOperations.trimFolders(sourceIds, true, operation);
        operation.execute((result) -> {
        });
    }
    //</editor-fold>

    //<editor-fold desc="Commit data to server">
    private static final class DirtyQuery {
        public static final String[] PROJECTION = {"source_id", "state"};
        public static final int COLUMN_SOURCE_ID = 0;
        public static final int COLUMN_STATE = 1;

        public static Uri CONTENT_URI() {
            return null;
        }

        public static String SELECTION() {
            return "";
        }
    }

    public static List<DirtyItem> getDirtyItems() {
        List<DirtyItem> itemList = new ArrayList<>();
        Account account = UserUtils.getAccount();
        // With no account, an empty list is returned and no query is run.
        if (account == null) {
            return itemList;
        }
        Cursor cursor = PackageUtils.getContentResolver().query(DirtyQuery.CONTENT_URI(), DirtyQuery.PROJECTION,
                DirtyQuery.SELECTION(), new String[] { account.type, account.name }, null);
        try {
            if(null != cursor) {
                while (cursor.moveToNext()) {
                    itemList.add(new DirtyItem(cursor.getString(DirtyQuery.COLUMN_SOURCE_ID), cursor.getInt(DirtyQuery.COLUMN_STATE)));
                }
            }
            // The list is returned from inside try, and finally still closes the cursor before the
            // caller receives it.
            return itemList;
        } finally {
            if(null != cursor) {
                cursor.close();
            }
        }
    }
    //</editor-fold>
}
