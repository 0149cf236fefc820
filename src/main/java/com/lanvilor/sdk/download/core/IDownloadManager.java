/*
 * Holds string constants only: three action names, plus extra keys for a task's filename, source
 * id, destination, sizes, status, file id and error info.
 */
package com.lanvilor.sdk.download.core;

public interface IDownloadManager {
    public String ACTION_DOWNLOAD_STATUS_CHANGED = "download_status";
    public String ACTION_DOWNLOAD_PROGRESS = "download_progress";
    public String ACTION_DOWNLOAD_COMPLETE = "download_complete";

    public String EXTRA_FILENAME = "filename";
    public String EXTRA_SOURCE_ID = "source_id";
    public String EXTRA_DESTINATION = "destination";
    public String EXTRA_MAX_SIZE = "max_size";
    public String EXTRA_LOADED_SIZE = "loaded_size";
    public String EXTRA_STATUS = "status";
    public String EXTRA_DM_FILE_ID = "dm_file_id";
    public String EXTRA_ERROR_INFO = "error_info";
}
