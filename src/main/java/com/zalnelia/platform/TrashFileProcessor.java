/*
 * Deprecated entry points for syncing trashed files, plus a DirtyQuery that projects source_id and
 * state.
 */
package com.zalnelia.platform;

import android.net.Uri;

import com.zalnelia.client.CloudFile;

import java.util.List;

@Deprecated
public class TrashFileProcessor {
    //<editor-fold desc="Sync">
    public static synchronized void update(CloudFile[] cloudFiles) {

    }

    public static synchronized void trim(CloudFile[] cloudFiles) {

    }
    //</editor-fold>

    //<editor-fold desc="Commit data to server">
    private static final class DirtyQuery {
        /**
         * COLUMN_SOURCE_ID and COLUMN_STATE index into this projection, so their order must match
         * it.
         */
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
        return null;
    }
    //</editor-fold>
}
