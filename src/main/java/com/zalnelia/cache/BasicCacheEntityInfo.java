package com.zalnelia.cache;

/**
 * What a cache holds under one key: whether a usable entry exists and its size in bytes.
 */
public class BasicCacheEntityInfo {
    /**
     * One shared instance meaning no entry: UNKNOWN cache, no key, invalid, zero bytes.
     */
    public static final BasicCacheEntityInfo EMPTY = new BasicCacheEntityInfo(CacheType.UNKNOWN, null, false, 0);

    private final CacheType cacheType;
    private final String key;
    private final boolean valid;
    private final long dataSize;

    public BasicCacheEntityInfo(CacheType cacheType, String key, boolean valid, long dataSize) {
        this.cacheType = cacheType;
        this.key = key;
        this.valid = valid;
        this.dataSize = dataSize;
    }

    public CacheType getCacheType() {
        return cacheType;
    }

    public boolean isValid() {
        return valid;
    }

    public long getDataSize() {
        return dataSize;
    }
}
