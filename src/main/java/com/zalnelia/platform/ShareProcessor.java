/*
 * Mirrors server shares into a content provider and reads them back. updateShares and trimShares
 * turn an Sdk4Share array into operations on one BatchOperation through ShareOperations, with
 * lookupShare deciding between update and insert. Reads use the DataQuery column layout and build
 * a CloudShare from the first matching row. getDirtyShares and sharesExist run the DirtyQuery
 * selection with the current account's type and name as its arguments. The sync methods are
 * synchronized on the class, but the reads are not.
 */
package com.zalnelia.platform;

import android.accounts.Account;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.lanvilor.sdk.models.Sdk4Share;
import com.zalnelia.client.CloudShare;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Deprecated
public class ShareProcessor {

    //<editor-fold desc="Helpers">
    protected static Account getAccount() {
        return UserUtils.getAccount();
    }

    /**
     * Column 0 of the result holds the local row id that lookupShare reads.
     */
    private static final class ShareIdQuery {
        public static final String[] PROJECTION = null;
        public static final String SELECTION = "";
        public static final int COLUMN_ID = 0;

        public static Uri CONTENT_URI() {
            return null;
        }
    }

    /**
     * Returns the local row id of the share with this source id, or -1 when no row matches or the
     * query returns no cursor.
     */
    private static long lookupShare(String sourceId) {
        long id = -1;

        Cursor cursor = PackageUtils.getContentResolver().query(ShareIdQuery.CONTENT_URI(),
                        ShareIdQuery.PROJECTION, ShareIdQuery.SELECTION, new String[] {sourceId}, null);
        try {
            // Only the first matching row is used.
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(ShareIdQuery.COLUMN_ID);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * True when getCloudShare finds a row for this id; an id that StringUtils reports as empty
     * gives false because no query is run.
     */
    public static boolean isShareWithFolderIdExists(final String folderSharedId) {
        final CloudShare cloudShare = getCloudShare(folderSharedId);
        return (cloudShare != null);
    }
    //</editor-fold>

    //<editor-fold desc="Sync">
    public static synchronized void updateShares(Sdk4Share[] shares) {
        BatchOperation operation = new BatchOperation();
        // A null shares array throws NullPointerException here, and an empty one queues nothing.
        for (Sdk4Share share : shares) {
            final long id = lookupShare(share.getId());
            // -1 from lookupShare means the share is new, so it is inserted; otherwise the
            // existing row id is updated.
            if (id != -1) {
                ShareOperations.updateShare(id, share, true, operation);
            } else {
                ShareOperations.insertShare(share, true, operation);
            }
        }
        // The completion callback ignores the result.
        operation.execute((result) -> {
        });
    }

    public static synchronized void trimShares(Sdk4Share[] shares) {
        String[] sourceIds = null;
        int i=0;
        for (Sdk4Share share : shares) {
            // The array is allocated on the first share, so an empty input leaves sourceIds null
            // and ShareOperations.trimShares receives null.
            if (sourceIds == null) {
                sourceIds = new String[shares.length];
            }
            // Each id is turned into text and quoted for SQL, so ab'c becomes 'ab''c' and the ids
            // can be joined into a literal list.
            sourceIds[i++] = DatabaseUtils.sqlEscapeString(String.valueOf(share.getId()));
        }

        BatchOperation operation = new BatchOperation();
        ShareOperations.trimShares(sourceIds, true, operation);
        operation.execute((result) -> {
        });
    }
    //</editor-fold>

    //<editor-fold desc="Commit data to server">
    private static final class DirtyQuery {
        public static final String[] PROJECTION = null;
        public static final int COLUMN_ID = 0;

        public static Uri CONTENT_URI() {
            return null;
        }

        public static String SELECTION() {
            return "";
        }
    }

    public static List<CloudShare> getDirtyShares() {
        List<CloudShare> cloudShares = new ArrayList<>();
        Account account = getAccount();
        // With no account there is nothing to query, so an empty list is returned.
        if (account == null) {
            return cloudShares;
        }

        Cursor cursor = PackageUtils.getContentResolver().query(DirtyQuery.CONTENT_URI(),
                DirtyQuery.PROJECTION, DirtyQuery.SELECTION(),
                new String[] { account.type, account.name}, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(DirtyQuery.COLUMN_ID);
                    // Each dirty row id triggers a second query, and a row that getCloudShare
                    // cannot find adds null to the list.
                    cloudShares.add(getCloudShare(id));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cloudShares;
    }

    public static boolean sharesExist() {
        boolean exist = false;
        Account account = getAccount();
        if (account == null) {
            return false;
        }
        Cursor cursor = PackageUtils.getContentResolver().query(DirtyQuery.CONTENT_URI(),
                DirtyQuery.PROJECTION, DirtyQuery.SELECTION(),
                new String[] { account.type, account.name}, null);
        try {
            if (cursor != null) {
                 // Only the presence of a first row is checked; no column is read.
                 exist = cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exist;
    }
    //</editor-fold>

    //<editor-fold desc="Get cloud share">
    private static final class DataQuery {
        public static final String[] PROJECTION = null;
        public static final int COLUMN_ID = 0;
        public static final int COLUMN_SOURCE_ID = 1;
        public static final int COLUMN_NAME = 2;
        public static final int COLUMN_TYPE = 3;
        public static final int COLUMN_CREATED = 4;
        public static final int COLUMN_PERMISSIONS = 5;
        public static final int COLUMN_CONTENT_ID = 6;
        public static final int COLUMN_STATE = 7;
        public static final int COLUMN_STATE_EXTRA = 8;

        public static final String SELECTION_ID = "";
        public static final String SELECTION_CONTENT = "";

        public static Uri CONTENT_URI() {
            return null;
        }
    }

    private static CloudShare getCloudShare(final String selection, final String[] selectionArgs) {
        Cursor cursor = PackageUtils.getContentResolver().query(DataQuery.CONTENT_URI(),
                DataQuery.PROJECTION, selection, selectionArgs, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // The created column holds epoch milliseconds and is wrapped in a Date; the id at
                // index 0 is not read here.
                return new CloudShare(
                        cursor.getString(DataQuery.COLUMN_SOURCE_ID),
                        cursor.getInt(DataQuery.COLUMN_STATE),
                        cursor.getString(DataQuery.COLUMN_STATE_EXTRA),
                        cursor.getString(DataQuery.COLUMN_NAME),
                        cursor.getString(DataQuery.COLUMN_TYPE),
                        new Date(cursor.getLong(DataQuery.COLUMN_CREATED)),
                        cursor.getString(DataQuery.COLUMN_PERMISSIONS),
                        cursor.getString(DataQuery.COLUMN_CONTENT_ID)
                );
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Looks up a share by its local row id through SELECTION_ID.
     */
    private static CloudShare getCloudShare(long id) {
        return getCloudShare(DataQuery.SELECTION_ID, new String[] { String.valueOf(id) });
    }

    public static CloudShare getCloudShare(String folderSharedId) {
        CloudShare cloudShare = null;
        // An empty id skips the query and yields null.
        if (!StringUtils.isEmpty(folderSharedId)) {
            cloudShare = getCloudShare(DataQuery.SELECTION_CONTENT, new String[]{folderSharedId});
        }
        return cloudShare;
    }
    //</editor-fold>
}
