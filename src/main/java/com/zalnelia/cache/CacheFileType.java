package com.zalnelia.cache;

/**
 * Kinds of cached files; the extension is part of the cache key. The thumbnail sizes are declared
 * from smallest to largest, and thumbnail lookups rely on that order.
 */
public enum CacheFileType {
    /**
     * Changing an extension changes cache keys, so files already cached under the old one are no
     * longer found.
     */
    PREVIEW("preview"),
    PREVIEW_TMP("preview_tmp"),
    USER_AVATAR("avatar"),
    THUMBNAIL_BLUR("blur"),
    THUMBNAIL_XSMALL("xsmall"),
    THUMBNAIL_SMALL("small"),
    THUMBNAIL_SMEDIUM("smedium"),
    THUMBNAIL_MEDIUM("medium"),
    THUMBNAIL_LARGE("large"),
    THUMBNAIL_XLARGE("xlarge");

    private final String cacheFileExt;

    CacheFileType(String cacheFileExt) {
        this.cacheFileExt = cacheFileExt;
    }

    public String getCacheFileExt() {
        return cacheFileExt;
    }

    /**
     * Finds the type by its extension; an unknown or null extension gives defValue.
     */
    public static CacheFileType getValue(String cacheFileExt, CacheFileType defValue) {
        for (CacheFileType type : values()) {
            // The match is exact and case-sensitive. Extensions must stay unique, because the
            // first declared match wins.
            if (type.cacheFileExt.equals(cacheFileExt)) return type;
        }
        return defValue;
    }
}
