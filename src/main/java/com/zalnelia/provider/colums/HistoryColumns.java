/*
 * Column names for history entries: source id, time, local path, album, artist, parent id and
 * type, each prefixed with history_.
 */
package com.zalnelia.provider.colums;

public interface HistoryColumns {

    String HISTORY_SOURCE_ID = "history_source_id";
    String HISTORY_TIME = "history_time";
    String HISTORY_LOCAL_PATH = "history_local_path";
    String HISTORY_ALBUM = "history_album";
    String HISTORY_ARTIST = "history_artist";
    String HISTORY_PARENT_ID = "history_parent_id";
    String HISTORY_TYPE = "history_type";

}
