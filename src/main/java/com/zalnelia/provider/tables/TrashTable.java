/*
 * Builds trash-table URIs under the inherited authority: the whole table, one row by source id, or
 * a file path followed by an info segment and an id.
 */
package com.zalnelia.provider.tables;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.TrashColumns;

@SuppressWarnings("ConstantConditions")
public class TrashTable extends BaseTable implements BaseColumns, TrashColumns {

    public static final String TABLE_NAME = "trash";

    public static final String PROVIDER_PARAM_TRASH_ONLY = "trash";

    /**
     * Path-segment indexes for trash/{filePath}/info/{nsId} when filePath is one segment; it is
     * appended unencoded, so slashes in it shift the later indexes.
     */
    public static final int DATA_PATH_TRASH = 1;

    public static final int INFO_PATH_TRASH = 3;

    public static Uri CONTENT_URI() {
        return Uri.withAppendedPath(AUTHORITY_URI(), TABLE_NAME);
    }

    public static Uri CONTENT_URI(String sourceId) {
        return CONTENT_URI().buildUpon().appendPath(sourceId).build();
    }

    public static Uri CONTENT_URI(String filePath, String nsId) {
        return CONTENT_URI().buildUpon().appendEncodedPath(filePath)
                .appendPath("info").appendEncodedPath(nsId).build();
    }

}
