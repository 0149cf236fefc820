/*
 * Builds URIs for the positions table under the inherited authority, either for the whole table or
 * for one row addressed by source id.
 */
package com.zalnelia.provider.tables;

import android.net.Uri;

import com.zalnelia.provider.colums.PositionsColumns;

public class PositionsTable extends BaseTable implements PositionsColumns {

    public static final String TABLE_NAME = "positions";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.zalnelia.positions";

    /**
     * Path-segment index of the source id in positions/{sourceId}.
     */
    public static final int SOURCE_ID_PATH_POSITION = 1;

    public static Uri CONTENT_URI() {
        return Uri.withAppendedPath(AUTHORITY_URI(), TABLE_NAME);
    }

    public static Uri CONTENT_URI(String sourceId) {
        return CONTENT_URI().buildUpon().appendPath(sourceId).build();
    }
}
