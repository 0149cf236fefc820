/*
 * Holds a fixed description of one cached file: the source id, file type, cache type, validity and
 * data size. All five fields are set in the constructor and never change. Value equality covers
 * every field, so two infos that differ only in size or validity are not equal.
 */
package com.zalnelia.cache;

import com.zalnelia.utils.ObjectUtils;
import com.zalnelia.utils.StringUtils;

/**
 * A cached file of one source: its file type, the cache it is in, and its state. Equal infos
 * describe the same cached content.
 */
public class CacheEntityInfo {
    private final String sourceId;
    private final CacheFileType fileType;
    private final CacheType cacheType;
    private final boolean valid;
    private final long dataSize;

    public CacheEntityInfo(String sourceId, CacheFileType fileType, CacheType cacheType, boolean valid, long dataSize) {
        this.sourceId = sourceId;
        this.fileType = fileType;
        this.cacheType = cacheType;
        this.valid = valid;
        this.dataSize = dataSize;
    }

    public String getSourceId() {
        return sourceId;
    }

    public CacheFileType getFileType() {
        return fileType;
    }

    public CacheType getCacheType() {
        return cacheType;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public boolean equals(Object obj) {
        // All five fields are compared; sourceId goes through StringUtils.equals and the enums by
        // identity.
        return ObjectUtils.equals(this, obj, (a, b) -> StringUtils.equals(a.sourceId, b.sourceId)
                && a.fileType == b.fileType && a.cacheType == b.cacheType
                && a.valid == b.valid && a.dataSize == b.dataSize);
    }

    @Override
    public int hashCode() {
        // The hash is built from the same five fields equals compares, so equal infos hash alike.
        return ObjectUtils.getHashCodeInt(sourceId, fileType, cacheType, valid, dataSize);
    }
}
