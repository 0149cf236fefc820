package com.zalnelia.provider.colums;

public interface TrackCommonColumns {

    /**
     * The size of the cloud element in bytes.
     */
    String SIZE = "size";

    /* Thumbnail data, if available. */

    /**
     * Thumbnail image data for small images.
     */
    String SMALL_THUMBNAIL_DATA = "small_thumbnail_data";

    /**
     * Thumbnail image data for medium-sized images.
     */
    String MEDIUM_THUMBNAIL_DATA = "medium_thumbnail_data";

    /**
     * Thumbnail image data for large images.
     */
    String LARGE_THUMBNAIL_DATA = "large_thumbnail_data";

}
