/*
 * Queues insert, update and delete operations for trash entries, each a data and info pair, on a
 * BatchOperation supplied by the caller. getUri picks the TrashTable uri: the table itself, a uri
 * keyed by data, or one keyed by data and info. Every uri passes through OperationsHelper.buildUri
 * with the sync flag.
 */
package com.zalnelia.platform;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import com.zalnelia.client.CloudTrashData;
import com.zalnelia.provider.tables.TrashTable;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;

public class TrashOperation {
    private static final String TAG = "TrashOperation";

    public static Uri getUri(final String aData) {
        return getUri(aData, null);
    }

    /**
     * Empty data gives the table uri whatever aInfo holds, data with empty info gives the
     * data-keyed uri, and both present give the data-and-info uri. For example, getUri("d", null)
     * returns CONTENT_URI("d").
     */
    public static Uri getUri(final String aData, final String aInfo) {
        if (StringUtils.isEmpty(aData)) return TrashTable.CONTENT_URI();
        return StringUtils.isEmpty(aInfo) ? TrashTable.CONTENT_URI(aData)
         : TrashTable.CONTENT_URI(aData, aInfo);
    }

    public static void insertTrashData(final CloudTrashData aTrashData,
                                       final boolean aSync,
                                       final BatchOperation aBatchOp) {
        Log.i(TAG, "Insert: " + aTrashData.toString());
        final ContentValues cv = new ContentValues(2);
        cv.put("data", aTrashData.getData());
        cv.put("info", aTrashData.getInfo());

        // getUri(null) resolves to the table uri, so every insert goes to the table.
        aBatchOp.add(ContentProviderOperation.newInsert(OperationsHelper.buildUri(getUri(null), aSync))
                .withValues(cv).build());
    }

    public static void deleteTrashData(final String aData,
                                       final boolean aSync,
                                       final BatchOperation aBatchOp) {
        // Null info makes this target the data-keyed uri, or the table uri when aData is empty.
        deleteTrashData(aData, null, aSync, aBatchOp);
    }

    public static void deleteTrashData(final String aData,
                                       final String aInfo,
                                       final boolean aSync,
                                       final BatchOperation aBatchOp) {
        aBatchOp.add(ContentProviderOperation.newDelete(OperationsHelper.buildUri(getUri(aData, aInfo), aSync)).build());
    }

    public static void updateTrashData(final CloudTrashData aTrashData,
                                       final boolean aSync,
                                       final BatchOperation aBatchOp) {
        Log.i(TAG, "Update: " + aTrashData.toString());
        final ContentValues cv = new ContentValues(2);
        cv.put("data", aTrashData.getData());
        cv.put("info", aTrashData.getInfo());

        // The row is addressed by the entry's own data value, and the data column is rewritten
        // with that same value.
        aBatchOp.add(ContentProviderOperation.newUpdate(OperationsHelper.buildUri(getUri(aTrashData.getData()), aSync))
                .withValues(cv).build());
    }
}
