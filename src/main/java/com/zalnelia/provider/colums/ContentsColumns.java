package com.zalnelia.provider.colums;

/**
 * Adds content columns to the sync and access columns inherited from the parent interfaces.
 */
public interface ContentsColumns extends SynchronizedColumns, AccessColumns {

    /**
     * The ID of the contents.
     */
    String CONTENT_ID = "content_id";

    /**
     * The page on which this contents is available.
     */
    String PAGE = "page";

    /**
     * The specific MIME type of contents.
     */
    String MIME_TYPE = "mime_type";

    /**
     * The type of the contents, i.e. folder or file.
     */
    String CONTENT_TYPE = "content_type";

    /**
     * Stored values of the content_type column: 0 is folder, 1 is file.
     */
    public static final int CONTENT_TYPE_FOLDER = 0;
    public static final int CONTENT_TYPE_FILE = 1;

    /**
     * Names match TrackColumns so the same keys work on either table.
     */
    String VIRUS_SCAN_RESULT = "virus_scan_result";

    String DOWNLOAD_MANAGER_ID = "download_manager_id";

    String DOWNLOAD_STATUS = "download_status";

    String DOWNLOAD_CURRENT_BYTES = "download_current_bytes";

    String DOWNLOAD_TOTAL_BYTES = "download_total_bytes";

    /**
     * Folder's number of files and folders
     */
    String FOLDER_NUM_CHILDREN_AND_FILES = "folder_num_children_and_files";

    /**
     * Folder's number of supported files
     */
    String FOLDER_NUM_SUPPORT_FILES = "folder_num_support_files";
}
