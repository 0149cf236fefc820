/*
 * Queues insert, update and delete operations for position rows on a BatchOperation. Each row
 * stores source id, path, size, type, position and total. The target URI is either the table URI
 * or one keyed by source id, optionally tagged as a sync-adapter call.
 */
package com.zalnelia.platform;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import com.zalnelia.client.CloudPosition;
import com.zalnelia.provider.tables.PositionsTable;
import com.zalnelia.utils.StringUtils;

public class PositionOperations {

    public static Uri getUri(){
        return PositionsTable.CONTENT_URI();
    }

    public static Uri getUri(String sourceId){
        // A null or empty source id falls back to the base table URI.
        return !StringUtils.isEmpty(sourceId) ? PositionsTable.CONTENT_URI(sourceId) : getUri();
    }

    public static void insertPosition(CloudPosition data, boolean isSyncAdapter, BatchOperation operation) {
        ContentValues values = new ContentValues(5);
        values.put("source_id", data.getSourceId());
        values.put("path", data.getPath());
        values.put("size", data.getSize());
        // The position type is stored as its integer form.
        values.put("type", data.getPositionType().toInt());
        values.put("position", data.getPosition());
        values.put("total", data.getTotal());
        operation.add(ContentProviderOperation.newInsert(OperationsHelper.buildUri(getUri(), isSyncAdapter)).withValues(values).build());
    }

    public static void updatePosition(CloudPosition data, boolean isSyncAdapter, BatchOperation operation) {
        ContentValues values = new ContentValues(5);
        values.put("source_id", data.getSourceId());
        values.put("path", data.getPath());
        values.put("size", data.getSize());
        values.put("type", data.getPositionType().toInt());
        values.put("position", data.getPosition());
        // Total is written only when positive, so an update carrying 0 leaves the stored total
        // unchanged.
        if (data.getTotal() > 0) {
            values.put("total", data.getTotal());
        }
        // The row is selected by the source-id URI, with no extra selection.
        operation.add(ContentProviderOperation.newUpdate(OperationsHelper.buildUri(getUri(data.getSourceId()), isSyncAdapter)).withValues(values).build());
    }

    public static void deletePosition(CloudPosition data, boolean isSyncAdapter, BatchOperation operation) {
        deletePosition(data.getSourceId(), isSyncAdapter, operation);
    }

    public static void deletePosition(String sourceId, boolean isSyncAdapter, BatchOperation operation) {
        // No selection is given, so the URI alone determines which rows the provider deletes.
        operation.add(ContentProviderOperation.newDelete(OperationsHelper.buildUri(getUri(sourceId), isSyncAdapter)).build());
    }
}
