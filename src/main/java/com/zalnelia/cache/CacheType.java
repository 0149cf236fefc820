package com.zalnelia.cache;

/**
 * The caches the app keeps; each real cache has a folder of its own. UNKNOWN stands for a type
 * that could not be read and has no cache.
 */
public enum CacheType {
    USER("user"),
    SEARCH("search"),
    LIKED("liked"),
    /**
     * UNKNOWN has no folder; its folder name is null.
     */
    UNKNOWN(null);

    /**
     * UNKNOWN is left out because it has no cache.
     */
    private static final CacheType[] CACHE_TYPES = {USER, SEARCH, LIKED};

    private final String folderName;

    CacheType(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderName() {
        return folderName;
    }

    /**
     * The types that have a cache, without UNKNOWN.
     */
    public static CacheType[] cacheTypes() {
        // A copy, so callers cannot alter the shared array.
        return CACHE_TYPES.clone();
    }

    /**
     * Reads a type written by name(); anything else, null included, gives UNKNOWN.
     */
    public static CacheType getCacheType(String name) {
        for (CacheType type : values()) {
            // Matches the exact constant name. Renaming a constant makes stored values read as
            // UNKNOWN.
            if (type.name().equals(name)) return type;
        }
        return UNKNOWN;
    }
}
