/*
 * Background job that moves one unliked track out of the liked cache. Local source ids are
 * skipped; after that, the cloud file record and a resolved source id are both required. The audio
 * preview is copied from the liked cache to the cache type that FileCache.getCacheType picks from
 * the id and the file's from-search flag, and is then removed from the liked cache. Next, each
 * cache file type under the original id that the liked cache reports as valid is moved the same
 * way.
 */
package com.zalnelia.controllers.liked;

import com.zalnelia.cache.CacheFileType;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.FileCache;
import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudObject;
import com.zalnelia.client.CloudSourceIdResolver;
import com.zalnelia.platform.CancelableRunnable;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;

public class RemoveLikedTask extends CancelableRunnable {

    private static final String TAG = Log.getTag(RemoveLikedTask.class);

    private String sourceId;

    public RemoveLikedTask(String sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public void execute() {
        Log.d(TAG, "Start RemoveLikedTask for " + sourceId);

        // check offline item
        if (CloudObject.isLocalSourceId(sourceId)) {
            Log.d(TAG, "Skip for local file");
            return;
        }

        CloudFile cloudFile = FileProcessor.getCloudFile(sourceId);
        if (cloudFile == null) {
            Log.e(TAG, "Fail RemoveLikedTask: cloud file fail");
            return;
        }

        // The resolved id keys the audio, while thumbnails keep the original id, matching the keys
        // that LikeTask copied them under.
        String resolvedSourceId = CloudSourceIdResolver.resolveSourceId(sourceId, false);
        if (StringUtils.isEmpty(resolvedSourceId)) {
            Log.e(TAG, "Fail RemoveLikedTask: resolve sourceId fail");
            return;
        }

        copyAudio(resolvedSourceId, cloudFile.isFromSearch());
        copyThumbnail(sourceId, cloudFile.isFromSearch());
        Log.d(TAG, "Finish RemoveLikedTask for " + sourceId);
    }

    private void copyAudio(String sourceId, boolean fromSearch) {
        Log.d(TAG, "Start copy file to cache with sourceId:" + sourceId);
        String key = FileCache.getKey(sourceId, CacheFileType.PREVIEW);
        // The copy runs before the remove, so the liked entry still exists to copy from. The
        // remove runs without checking the copy's result.
        FileCache.getInstance().copyFromCacheToAnotherCache(key, CacheType.LIKED, FileCache.getCacheType(sourceId, fromSearch));
        FileCache.getInstance().remove(key, CacheType.LIKED);
    }

    private void copyThumbnail(String sourceId, boolean fromSearch) {
        CacheFileType[] values = CacheFileType.values();
        for (CacheFileType fileType : values) {
            String key = FileCache.getKey(sourceId, fileType);
            // Only types that getInfoWithOffline reports as valid are moved; any others stay
            // untouched.
            if (FileCache.getInstance().getInfoWithOffline(key, CacheType.LIKED).isValid()) {
                Log.d(TAG, "Start copy thumb to cache with sourceId:", sourceId);
                FileCache.getInstance().copyFromCacheToAnotherCache(key, CacheType.LIKED, FileCache.getCacheType(sourceId, fromSearch));
                FileCache.getInstance().remove(key, CacheType.LIKED);
            }
        }
    }
}
