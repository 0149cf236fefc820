/*
 * Keeps two kinds of position data: an in-memory map of list scroll positions, grouped by
 * operation id and keyed by source id, and cloud positions stored in the positions content
 * provider. Writes go through updatePositions, which checks each position against the provider and
 * queues either an insert or an update in one BatchOperation before running it. savePosition first
 * resolves a CloudFile from a source string and builds the position from it. The scroll map is
 * process-wide static state with no locking, while updatePositions is synchronized on the class.
 */
package com.zalnelia.platform;

import android.database.Cursor;
import android.net.Uri;

import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudPosition;
import com.zalnelia.download.Helpers;
import com.zalnelia.provider.tables.PositionsTable;
import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

import java.util.HashMap;

public class PositionsProcessor {

    /**
     * last key - source id, value - position
     */
    private static final HashMap<Integer, HashMap<String, Integer>> savedScrollPositionMap = new HashMap<>(8);

    public static void saveScrollPosition(Integer operationId, String sourceId, int pos) {
        // Source ids that StringUtils reports as empty are not stored.
        if (!StringUtils.isEmpty(sourceId)) {
            HashMap<String, Integer> positions = savedScrollPositionMap.get(operationId);
            // The inner map is created the first time an operation id is seen.
            if (positions == null) {
                positions = new HashMap<>(16);
                savedScrollPositionMap.put(operationId, positions);
            }
            positions.put(sourceId, pos);
        }
    }

    public static void clearScrollPosition(Integer operationId, String sourceId) {
        // The scope widens as arguments become null: a null operation id drops every saved
        // position, a null source id drops that operation's whole map, and otherwise only one
        // entry is removed.
        if (operationId == null) {
            savedScrollPositionMap.clear();
        } else {
            if (sourceId == null) {
                savedScrollPositionMap.remove(operationId);
            } else {
                HashMap<String, Integer> positions = savedScrollPositionMap.get(operationId);
                if (positions != null) {
                    positions.remove(sourceId);
                }
            }
        }
    }

    /**
     * Falls back to 0 when either the operation or the source id has nothing saved, so a saved 0
     * and a missing entry look the same. Example: after saveScrollPosition(5, "a", 12),
     * getScrollPosition(5, "a") returns 12 and getScrollPosition(5, "b") returns 0.
     */
    public static int getScrollPosition(Integer operationId, String sourceId) {
        HashMap<String, Integer> positions = savedScrollPositionMap.get(operationId);
        if (positions != null) {
            Integer position = positions.get(sourceId);
            if (position != null) {
                return position;
            }
        }
        return 0;
    }

    //<editor-fold desc="Sync">
    public static synchronized void updatePositions(CloudPosition[] positions) {
        BatchOperation operation = new BatchOperation();
        if (positions != null) {
            for (CloudPosition position : positions) {
                // Each position costs one provider query on its source id to decide whether a row
                // exists; the incoming value then replaces or creates that row, queued with the
                // commit-to-server flag set.
                CloudPosition oldPosition = getCloudPosition(position.getSourceId());
                if (oldPosition != null) {
                    PositionOperations.updatePosition(position, true, operation);
                } else {
                    PositionOperations.insertPosition(position, true, operation);
                }
            }
        }
        // This runs even when positions is null, in which case the batch holds no operations.
        operation.execute(null);
    }
    //</editor-fold>

    //<editor-fold desc="Get cloud position">
    public static CloudPosition getCloudPosition(String path, CloudPosition.PositionType type) {
        CloudPosition position = getCloudPosition(path);
        // PositionType.NONE matches any stored type; any other type must equal the stored one, or
        // null is returned.
        if (position != null && (type == CloudPosition.PositionType.NONE || position.getPositionType() == type)) {
            return position;
        }

        return null;
    }

    //<editor-fold desc="Get cloud position by source id">
    public static CloudPosition getCloudPosition(String path) {
        Uri.Builder positionsUri = PositionsTable.CONTENT_URI().buildUpon();
        // The argument is matched against the source_id column, not the path column. Only the
        // first matching row is read, and the cursor is closed in finally even on the early
        // return.
        Cursor playQueueCursor = PackageUtils.getContentResolver().query(positionsUri.build(), null,
                "source_id=?", new String[]{path}, null);
        if (playQueueCursor != null) {
            try {
                if (playQueueCursor.moveToFirst()) {
                    return cloudPositionFromCursor(playQueueCursor);
                }
            } finally {
                playQueueCursor.close();
            }
        }
        return null;
    }

    /**
     * Reads the row the cursor currently points at, so the caller must have moved it onto a row.
     * getColumnIndexOrThrow raises IllegalArgumentException if any of the six columns is missing
     * from the result, and the stored integer type is mapped back through PositionType.fromInt.
     */
    public static CloudPosition cloudPositionFromCursor(Cursor cursor) {
        CloudPosition position = new CloudPosition();
        position.setSourceId(cursor.getString(cursor.getColumnIndexOrThrow("source_id")));
        position.setPath(cursor.getString(cursor.getColumnIndexOrThrow("path")));
        position.setSize(cursor.getLong(cursor.getColumnIndexOrThrow("size")));
        position.setPositionType(CloudPosition.PositionType.fromInt(cursor.getInt(cursor.getColumnIndexOrThrow("type"))));
        position.setPosition(cursor.getLong(cursor.getColumnIndexOrThrow("position")));
        position.setTotal(cursor.getLong(cursor.getColumnIndexOrThrow("total")));
        return position;
    }
    //</editor-fold>

    //<editor-fold desc="Set cloud position">
    public static void savePosition(String source, CloudPosition.PositionType type, Long position) {
        // The total is passed on as null.
        savePosition(source, type, position, null);
    }

    public static void savePosition(String source, CloudPosition.PositionType type, Long position, Long total) {
        CloudFile file = Helpers.getCloudFile(source);
        // When no CloudFile is found for the source, nothing is saved and no error is raised.
        if (file != null) {
            CloudPosition cloudPosition = CloudPosition.createCloudPosition(file, type, position, total);
            updatePositions(new CloudPosition[]{cloudPosition});
        }
    }
    //</editor-fold>

    //<editor-fold desc="Delete cloud position">
    public static void removePosition(String position) {
        BatchOperation operation = new BatchOperation();
        // The delete is queued with the commit-to-server flag set and runs at once as a
        // one-operation batch.
        PositionOperations.deletePosition(position, true, operation);
        operation.execute(null);
    }
    //</editor-fold>
    //</editor-fold>
}
