package com.zalnelia.provider.colums;

/**
 * Playlists reuse the access and sync column names, so shared queries can address either table.
 */
public interface PlayListColumns extends AccessColumns, SynchronizedColumns {

    String SEARCH_TYPE = "search_type";

    /**
     * Indicates position in discovery (scrolling) list.
     */
    String DISCOVERY_POSITION = "discovery_position";

    /**
     * If this is a folder, specifies whether it is linked or not.
     */
    String FOLDER_LINK = "folder_link";

    /**
     * The user's permissions on this folder.
     */
    String USER_PERMISSIONS = "user_permissions";

    /**
     * Number of files stored in this folder.
     */
    String NUM_FILES = "num_files";

    /**
     * Number of direct children.
     */
    String NUM_CHILDREN = "num_children";

    /**
     * If this is a folder, specifies the view mode.
     */
    String VIEW_MODE = "view_type";

    /**
     * Defines if the folder has members
     */
    String HAS_MEMBERS = "has_members";

    /**
     * If this is a folder, specifies whether it is password protected.
     */
    String PASSWORD_PROTECTED = "password_protected";

    /**
     * Download status mask for this specific folder.
     */
    String DOWNLOAD_STATUS_MASK = "download_status_mask";
}
