/*
 * Keeps one instance that maps each CacheType to an LruCacheWrapper and sends reads, writes,
 * copies, renames and clears through getCacheForUse. That method rebuilds a missing or invalid
 * wrapper through FileCacheFactory before handing it out. The needInitCache flag gates a full
 * rebuild of all types: the constructor runs it once, and each config-load broadcast re-arms it
 * and reruns it on a background thread. Stream, file and offline-info lookups try the LIKED cache
 * first and then the requested type. Static helpers build cache keys from a file id plus a suffix
 * and pick a cache type from parent and source ids.
 */
package com.zalnelia.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalnelia.client.CloudObject;
import com.zalnelia.controllers.liked.LikeFileController;
import com.zalnelia.executor.Executor;
import com.zalnelia.executor.SuspendValue;
import com.zalnelia.utils.ConfigLoadReceiver;
import com.zalnelia.utils.IOUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;
import com.zalnelia.utils.UserUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileCache {

    public static final String DEFAULT_THUMBNAIL_AUDIO = "default_thumb_audio";

    private final static String TAG = Log.getTag(FileCache.class);
    /**
     * True means a full rebuild is pending; initCache sets it to false before rebuilding, so
     * concurrent callers start at most one pass per arming.
     */
    private static final AtomicBoolean needInitCache = new AtomicBoolean(true);
    private static final SuspendValue<FileCache> instance = SuspendValue.of(FileCache::new);
    /**
     * Hashtable locks each single call, but the check-and-replace of a wrapper also synchronizes
     * on this map in reinitCache(CacheType).
     */
    private final Map<CacheType, LruCacheWrapper> cacheMap = new Hashtable<>();
    private ConfigLoadReceiver mConfigLoadReceiver;

    private FileCache() {
        init();
    }

    public static String getKey(String fileId, CacheFileType type) {
        // Interned so equal keys share one String instance.
        return fileId.concat("_").concat(type.getCacheFileExt()).intern();
    }

    public static String getKey(String fileId, String size) {
        // For example, id "a1" with size "large" gives "a1_large".
        return fileId.concat("_").concat(size).intern();
    }

    public static FileCache getInstance() {
        return instance.get();
    }

    private void reinitCache() {
        // If the flag is already true, a rebuild is already pending and this call returns without
        // starting another.
        if (needInitCache.compareAndSet(false, true)) {
            initCache();
        }
    }

    private void init() {
        // The receiver is created before the first build, and each broadcast schedules reinitCache
        // off the receiver's thread so that changed cache settings are applied without blocking
        // it.
        mConfigLoadReceiver = ConfigLoadReceiver.createInstance((context, intent) -> Executor.runInBackgroundAsync(this::reinitCache));
        initCache();
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the broadcast receiver when this instance is collected.
        if (mConfigLoadReceiver != null) {
            mConfigLoadReceiver.unregister();
        }
        super.finalize();
    }

    public void commit(String cacheKey, CacheType cacheType) {
        // A null cache means the factory threw while building it, so the commit is skipped without
        // error.
        final LruCacheWrapper cache = getCacheForUse(cacheType);
        if (cache == null) return;
        cache.commit(cacheKey);
    }

    public boolean putBitmap(final String key, final Bitmap bitmap, CacheType cacheType) {
        LruCacheWrapper cache = getCacheForUse(cacheType);
        return cache != null && cache.putBitmap(key, bitmap);
    }

    public boolean isMemoryCache(CacheType cacheType) {
        LruCacheWrapper cache = getCacheForUse(cacheType);
        // Also false when no cache could be built, so callers cannot tell a missing cache from a
        // disk one.
        return cache != null && cache.getCacheStorageType() == LruCacheWrapper.CacheStorageType.MEMORY;
    }

    private void initCache() {
        // Only the caller that wins the compare-and-set walks the types; a config change arriving
        // mid-loop re-arms the flag and triggers another full pass.
        if (needInitCache.compareAndSet(true, false)) {
            for (CacheType cacheType : CacheType.cacheTypes()) {
                reinitCache(cacheType);
            }
        }
    }

    /**
     * Rechecks the stored wrapper under the map lock, so two threads that both saw it invalid
     * rebuild it once. On IOException it returns null and leaves the old entry in the map.
     */
    private LruCacheWrapper reinitCache(CacheType cacheType) {
        synchronized (cacheMap) {
            LruCacheWrapper cacheWrapper = cacheMap.get(cacheType);
            if (!checkCacheState(cacheWrapper)) {
                try {
                    cacheWrapper = FileCacheFactory.reinitCache(cacheType, cacheWrapper);
                    cacheMap.put(cacheType, cacheWrapper);
                } catch (IOException exception) {
                    Log.e(TAG, exception);
                    return null;
                }
            }
            return cacheWrapper;
        }
    }

    public boolean remove(String key, CacheType cacheType) {
        LruCacheWrapper cache = getCacheForUse(cacheType);
        return cache != null && cache.remove(key);
    }

    public void clearCache() {
        // Goes through getCacheForUse, so a type with no cache yet is built first and then
        // cleared.
        for (CacheType cacheType : CacheType.cacheTypes()) {
            clearCache(cacheType);
        }
    }

    public void clearCache(CacheType cacheType) {
        LruCacheWrapper cache = getCacheForUse(cacheType);
        if (cache != null) {
            cache.clearCache();
        }
    }

    private boolean checkCacheState(LruCacheWrapper cache) {
        return cache != null && cache.isValid();
    }

    public void renameKey(String oldKey, String newKey, CacheType cacheType) {
        LruCacheWrapper cache = getCacheForUse(cacheType);
        if (cache != null) {
            Log.d(TAG, cacheType + " Start rename cache file: " + oldKey + " -> " + newKey);
            cache.renameKey(oldKey, newKey);
        }
    }

    public Bitmap getBitmap(final String key, CacheType cacheType) {
        BufferedInputStream stream = getStreamToRead(key, cacheType);
        if (stream == null) return null;
        try {
            // Yields null if the data does not decode as an image; the finally closes the stream
            // either way.
            return BitmapFactory.decodeStream(stream);
        } finally {
            IOUtils.close(stream);
        }
    }

    public String getDirectoryCache(CacheType cacheType) {
        LruCacheWrapper cache = getCacheForUse(cacheType);
        return cache != null ? cache.getDirectoryCache() : null;
    }

    public BasicCacheEntityInfo getInfoWithOffline(String cacheKey, CacheType cacheType) {
        BasicCacheEntityInfo info;
        // A LIKED request skips this step, since it would only repeat the lookup below.
        if (cacheType != CacheType.LIKED) {
            LruCacheWrapper offlineCache = getCacheForUse(CacheType.LIKED);
            if (offlineCache != null) {
                info = offlineCache.getInfo(cacheKey);
                // An invalid liked entry falls through to the requested cache.
                if (info.isValid()) return info;
            }
        }
        return getInfo(cacheKey, cacheType);
    }

    public BasicCacheEntityInfo getInfo(final String cacheKey, CacheType cacheType) {
        LruCacheWrapper cache = getCacheForUse(cacheType);
        return cache != null ? cache.getInfo(cacheKey) : BasicCacheEntityInfo.EMPTY;
    }

    public BufferedInputStream getStreamToRead(String cacheKey, CacheType cacheType) {
        // LIKED is tried first even when cacheType is LIKED, so on a miss the same cache is asked
        // twice.
        LruCacheWrapper offlineCache = getCacheForUse(CacheType.LIKED);
        if (offlineCache != null) {
            BufferedInputStream inputStream = offlineCache.getStreamToRead(cacheKey);
            if (inputStream != null) {
                return inputStream;
            }
        }
        LruCacheWrapper cacheWrapper = getCacheForUse(cacheType);
        return cacheWrapper != null ? cacheWrapper.getStreamToRead(cacheKey) : null;
    }

    public File getFileToRead(String cacheKey, CacheType cacheType) {
        LruCacheWrapper offlineCache = getCacheForUse(CacheType.LIKED);
        if (offlineCache != null) {
            File file = offlineCache.getFileToRead(cacheKey);
            if (file != null) {
                return file;
            }
        }
        LruCacheWrapper cacheWrapper = getCacheForUse(cacheType);
        return cacheWrapper != null ? cacheWrapper.getFileToRead(cacheKey) : null;
    }

    public OutputStream getOrCreateStreamToWrite(String cacheKey, CacheType cacheType) {
        LruCacheWrapper cache = getCacheForUse(cacheType);
        return cache != null ? cache.getOrCreateStreamToWrite(cacheKey) : null;
    }

    public void copyFromSearchToUserCache(String cacheKey) {
        copyFromCacheToAnotherCache(cacheKey, CacheType.SEARCH, CacheType.USER);
    }

    public void copyFromCacheToLikedCache(String cacheKey, CacheType cacheType) {
        copyFromCacheToAnotherCache(cacheKey, cacheType, CacheType.LIKED);
    }

    public void copyFromCacheToAnotherCache(String cacheKey, CacheType fromCacheType, CacheType toCacheType) {
        LruCacheWrapper cacheFrom = getCacheForUse(fromCacheType);
        LruCacheWrapper cacheTo = getCacheForUse(toCacheType);
        if (cacheFrom == null || cacheTo == null) return;
        cacheFrom.copyFileToCache(cacheKey, cacheTo);
    }

    /**
     * The source wrapper is passed in directly, and the entry is removed from it as soon as
     * copyFileToCache returns.
     */
    public void moveFromCacheToAnotherCache(LruCacheWrapper cacheFrom, String cacheKey, CacheType toCache) {
        LruCacheWrapper cacheTo = getCacheForUse(toCache);
        // If the target cannot be built, the source entry is kept.
        if (cacheTo == null) return;
        cacheFrom.copyFileToCache(cacheKey, cacheTo);
        cacheFrom.remove(cacheKey);
    }

    public CacheEntityInfo getCacheEntityInfo(String fileId, CacheFileType type, CacheType cache) {
        BasicCacheEntityInfo info = getInfoWithOffline(getKey(fileId, type), cache);
        // The result carries the requested type and cache even when the hit came from LIKED.
        return new CacheEntityInfo(fileId, type, cache, info.isValid(), info.getDataSize());
    }

    /**
     * Falls back to other cached file types when the requested one is missing.
     */
    @Deprecated
    public CacheEntityInfo getCacheEntityInfoBySizeOrOthers(
        String fileId, CacheFileType original, CacheType cache
    ) {
        BasicCacheEntityInfo info = getInfoWithOffline(getKey(fileId, original), cache);
        // Scans every other file type. Each valid hit replaces info, and the scan stops at the
        // first hit whose ordinal is at or above the original's. Example: with original ordinal 2
        // and hits at ordinals 0 and 3, the ordinal 3 info wins; with hits only at 0 and 1, the
        // last one found (1) is kept.
        if (!info.isValid()) {
            for (CacheFileType type : CacheFileType.values()) {
                if (type == original) continue;
                BasicCacheEntityInfo info1 = getInfoWithOffline(getKey(fileId, type), cache);
                if (info1.isValid()) {
                    info = info1;
                    if (type.ordinal() >= original.ordinal()) break;
                }
            }
        }
        // Reports the original type together with the substitute's validity and size.
        return new CacheEntityInfo(fileId, original, cache, info.isValid(), info.getDataSize());
    }

    private LruCacheWrapper getCacheForUse(CacheType cacheType) {
        LruCacheWrapper cache = cacheMap.get(cacheType);
        // The fast path reads the map without the lock; only an absent or invalid wrapper enters
        // the synchronized rebuild.
        return checkCacheState(cache) ? cache : reinitCache(cacheType);
    }

    public static CacheType getCacheType(String parentId, String sourceId) {
        // For a non-empty parent, the liked-tracks folder or a liked source gives LIKED and a
        // virtual parent gives USER. For an empty parent, a liked source still gives LIKED. All
        // other cases fall to SEARCH.
        if (!StringUtils.isEmpty(parentId)) {
            if (StringUtils.equals(parentId, UserUtils.getLikedTracksFolderId()) ||
                LikeFileController.getInstance().isLiked(sourceId)) return CacheType.LIKED;
            if (CloudObject.isVirtualSourceId(parentId)) return CacheType.USER;
        } else if (LikeFileController.getInstance().isLiked(sourceId)) return CacheType.LIKED;
        return CacheType.SEARCH;
    }


    @Deprecated
    public static CacheType getCacheType(String fileId, boolean fromSearch) {
        if (fromSearch) return CacheType.SEARCH;
        // Outside search, liked ids map to LIKED and all others to USER.
        return LikeFileController.getInstance().isLiked(fileId) ? CacheType.LIKED : CacheType.USER;
    }

    @Deprecated
    public static boolean isFromSearchCache(String parentId, String sourceId) {
        return getCacheType(parentId, sourceId) == CacheType.SEARCH;
    }
}
