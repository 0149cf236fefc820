/*
 * Builds and refreshes the LruCacheWrapper behind each CacheType, choosing memory or disk storage
 * from per-type settings and the storage permission. reinitCache keeps a valid wrapper whose
 * storage type still matches, and for disk caches only updates the secure flag; otherwise it
 * builds a new one, clearing a mismatched wrapper first. Disk caches live in a per-type folder
 * under the external cache directory with a per-type size limit, while memory caches are capped at
 * a quarter of the heap or MAX_CACHE_SIZE.
 */
package com.zalnelia.cache;

import com.zalnelia.permissions.PermissionDispatcher;
import com.zalnelia.utils.CommonUtils;
import com.zalnelia.utils.LocalFileUtils;
import com.zalnelia.utils.Log;

import java.io.File;
import java.io.IOException;

public class FileCacheFactory {

    private static final String TAG = "FileCacheFactory";

    private static final long SEARCH_DEF_CACHE_SIZE = 107374182L;
    private static final long USER_DEF_CACHE_SIZE = 429496730L;
    private static final long MAX_CACHE_SIZE = 512L * 1024 * 1024; // 512 MB

    public static LruCacheWrapper reinitCache(CacheType cacheType, LruCacheWrapper cacheWrapper) throws IOException {
        if (cacheWrapper == null || !cacheWrapper.isValid()) {
            return createCache(cacheType);
        } else if (cacheWrapper.getCacheStorageType() != getSubCacheType(cacheType)) {
            // A valid wrapper on the wrong storage type is cleared before it is replaced, so a
            // switch between disk and memory drops its stored entries.
            cacheWrapper.clearCache();
            return createCache(cacheType);
        } else if (cacheWrapper.getCacheStorageType() == LruCacheWrapper.CacheStorageType.DISK) {
            // The callback clears the disk cache whenever it receives true.
            cacheWrapper.setSecured(CacheSettings.isCacheSecureEnabled(), secured -> {
                if (secured) cacheWrapper.clearCache();
            });
        }
        return cacheWrapper;
    }

    private static LruCacheWrapper createCache(CacheType type) throws IOException {
        LruCacheWrapper.CacheStorageType sub = getSubCacheType(type);
        switch (sub) {
            case MEMORY:
                return createMemCache(type);
            case DISK:
                return createDiskCache(type);
            default:
                throw new IllegalArgumentException("Unknown cache storage type");
        }
    }

    private static LruCacheWrapper createMemCache(CacheType cacheType) {
        // Takes a quarter of the max heap, capped at MAX_CACHE_SIZE, and the cap keeps the int
        // cast in range. Example: a 256 MB heap gives 64 MB.
        int maxMemory = (int) Math.min(Runtime.getRuntime().maxMemory() / 4, MAX_CACHE_SIZE);
        LruCacheWrapper lruCacheWrapper = new LruCacheWrapper(cacheType, new MemLruCache(maxMemory));
        lruCacheWrapper.cleanup();
        return lruCacheWrapper;
    }

    private static LruCacheWrapper createDiskCache(CacheType cacheType) throws IOException {
        File rootDir = getCacheDir(cacheType);

        // This IOException reaches FileCache.reinitCache, which logs it and returns a null cache.
        if (!LocalFileUtils.checkFolder(rootDir)) {
            throw new IOException("Can't create cache folder: " + rootDir.getPath());
        }
        boolean secured = CacheSettings.isCacheSecureEnabled();
        Log.w(TAG, "createDiskCache: " + cacheType + "; secure: " + secured);
        DiskLruCache cache = DiskLruCache.open(cacheType, rootDir);
        LruCacheWrapper cacheWrapper = new LruCacheWrapper(cacheType, cache, secured);
        long cacheSize = getCacheSize(cacheType);
        cacheWrapper.setMaxSize(cacheSize); // preset cache size
        // Saves in settings the secure flag this disk cache was opened with.
        CacheSettings.setUseLastSecureCache(secured);
        return cacheWrapper;
    }

    private static File getCacheDir(CacheType cacheType) {
        File rootDir = CommonUtils.getExternalCacheDir();
        return new File(rootDir, cacheType.getFolderName());
    }

    private static long getCacheSize(CacheType type) {
        switch (type) {
            case USER:
                return USER_DEF_CACHE_SIZE;
            case SEARCH:
                return SEARCH_DEF_CACHE_SIZE;
            case LIKED:
                // LIKED gets Long.MAX_VALUE, which is in effect no size limit.
                return Long.MAX_VALUE;
            default:
                return MAX_CACHE_SIZE;
        }
    }

    private static LruCacheWrapper.CacheStorageType getSubCacheType(CacheType cacheType) {
        boolean isUseDisk;
        switch (cacheType) {
            case USER:
                isUseDisk = CacheSettings.isUserCacheEnabled();
                break;
            case SEARCH:
                isUseDisk = CacheSettings.isSearchCacheEnabled();
                break;
            case LIKED:
                isUseDisk = CacheSettings.isLikedEnabled();
                break;
            default:
                isUseDisk = false;
        }
        // Disk is chosen only when the storage permission check passes and the type's setting is
        // on; any type outside the three listed uses memory.
        return isEnabledStorage() && isUseDisk ? LruCacheWrapper.CacheStorageType.DISK
                : LruCacheWrapper.CacheStorageType.MEMORY;
    }

    private static boolean isEnabledStorage() {
        return PermissionDispatcher.getInstance().isCheckPermissionsNotRationale(PermissionDispatcher.READ_WRITE_STORAGE);
    }
}
