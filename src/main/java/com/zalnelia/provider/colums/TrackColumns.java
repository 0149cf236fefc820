package com.zalnelia.provider.colums;

public interface TrackColumns {

    /**
     * The cloud element download manager status
     */
    String DOWNLOAD_STATUS = "download_status";

    /**
     * The cloud element download manager current bytes
     */
    String DOWNLOAD_CURRENT_BYTES = "download_current_bytes";

    /**
     * The cloud element download manager total bytes
     */
    String DOWNLOAD_TOTAL_BYTES = "download_total_bytes";

    /**
     * These columns mirror download manager fields; several names, such as "download_scanned",
     * "download_numfailed" and "download_lastmod", are shorter than their constants, so rely on
     * the constants.
     */
    String DOWNLOAD_MANAGER_ID = "download_manager_id";
    String DOWNLOAD_MEDIAPROVIDER_URI = "download_mediaprovider_uri";
    String DOWNLOAD_DESTINATION = "download_destination";
    String DOWNLOAD_VISIBILITY = "download_visibility";
    String DOWNLOAD_CONTROL = "download_control";
    String DOWNLOAD_MEDIA_SCANNED = "download_scanned";
    String DOWNLOAD_FAILED_CONNECTIONS = "download_numfailed";
    String DOWNLOAD_LAST_MODIFICATION ="download_lastmod";
    String DOWNLOAD_ALLOWED_NETWORK_TYPES  = "download_allowed_network_types";
    String DOWNLOAD_ALLOW_ROAMING  = "download_allow_roaming";
    String DOWNLOAD_ETAG  = "download_etag";
    String DOWNLOAD_PAGE  = "download_page";
    String DOWNLOAD_RETRY_AFTER_X_REDIRECT_COUNT  = "download_retry_after_x_redirect_count";
    String DOWNLOAD_REFERER  = "download_referer";
    String DOWNLOAD_BYPASS_RECOMMENDED_SIZE_LIMIT  = "download_bypass_recommended_size_limit";
    /**
     * The cloud element MIME type
     */
    String MIME_TYPE = "mime_type";

    /**
     * The cloud element virus scan result
     */
    String VIRUS_SCAN_RESULT = "virus_scan_result";

    /**
     * The cloud element md5
     */
    String MD5 = "md5";

    String TMP_NAME = "tmp_name";

    /**
     * Columns tagging rows from a global search with its query, order and category.
     */
    String GLOBAL_QUERY = "global_query";

    String GLOBAL_INDEX = "global_index";

    String GLOBAL_CATEGORY = "global_category";

    String PROVIDER_ID = "provider_id";

    /**
     * Same name as PlayListColumns.SEARCH_TYPE and DISCOVERY_POSITION, so both tables can be
     * queried with one projection.
     */
    String SEARCH_TYPE = "search_type";

    /**
     * Position in discovery list
     */
    String DISCOVERY_POSITION = "discovery_position";

    String LINK_SOURCE_ID = "link_source_id";

    String OWNER_ONLY = "owner_only";
    /**
     * Identifies the global search request that produced the row.
     */
    String GLOBAL_REQUEST_UUID = "global_request_uuid";

}
