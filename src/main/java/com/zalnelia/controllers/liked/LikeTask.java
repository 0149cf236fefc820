/*
 * Background job that copies one liked track into the liked cache. It first needs the cloud file
 * record and a resolved source id, and it stops with an error log if either is missing. The audio
 * preview is copied from the user or search cache when either holds a valid entry; otherwise it is
 * downloaded over HTTP and written straight into the liked cache. After that, every cache file
 * type for the original source id is copied the same way. Stopping the task ends the download loop
 * early, and the partly written preview is then not committed.
 */
package com.zalnelia.controllers.liked;

import com.zalnelia.cache.CacheFileType;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.FileCache;
import com.zalnelia.client.CloudFile;
import com.zalnelia.client.CloudObject;
import com.zalnelia.client.CloudSourceIdResolver;
import com.zalnelia.client.RestClientUtils;
import com.zalnelia.controllers.AudioConnectionController;
import com.zalnelia.forshared.utils.FileInfoUtils;
import com.zalnelia.platform.CancelableRunnable;
import com.zalnelia.platform.FileProcessor;
import com.zalnelia.soundcloud.SoundCloudWrapper;
import com.zalnelia.utils.CheckConnectionUtils;
import com.zalnelia.utils.IOUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.OutputStream;

import okhttp3.Response;
import okhttp3.internal.http.StatusLine;

public class LikeTask extends CancelableRunnable {

    private static final String TAG = "LikeTask";
    private static final int BUFFER_SIZE = 1024 * 8;

    private String sourceId;

    public LikeTask(String sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public void execute() {
        Log.d(TAG, "Start LikeTask for " + sourceId);
        CloudFile cloudFile = FileProcessor.getCloudFile(sourceId);
        if (cloudFile == null) {
            Log.e(TAG, "Fail LikeTask: cloud file fail");
            return;
        }

        // The resolved id keys the audio preview, while the thumbnail pass below uses the original
        // sourceId.
        String resolvedSourceId = CloudSourceIdResolver.resolveSourceId(sourceId, true);
        if (StringUtils.isEmpty(resolvedSourceId)) {
            Log.e(TAG, "Fail LikeTask: resolve sourceId fail");
            return;
        }

        handlingAudioContent(resolvedSourceId);
        handlingThumbnailContent(sourceId);
        Log.d(TAG, "Finish LikeTask for " + sourceId);
    }

    public String getSourceId() {
        return sourceId;
    }

    /**
     * Checks the USER cache before SEARCH and copies only from the first one with a valid entry.
     * It returns false when neither has one, which for audio means the preview must be downloaded.
     */
    private static boolean copyToLikedCache(String sourceId, CacheFileType fileType) {
        String key = FileCache.getKey(sourceId, fileType);
        CacheType[] cacheTypes = new CacheType[]{CacheType.USER, CacheType.SEARCH};
        for (CacheType cacheType : cacheTypes) {
            if (FileCache.getInstance().getInfo(key, cacheType).isValid()) {
                // copy to offline cache
                Log.d(TAG, "Copy from other cache to offline: " + sourceId);
                FileCache.getInstance().copyFromCacheToLikedCache(key, cacheType);
                return true;
            }
        }

        return false;
    }

    private void handlingThumbnailContent(String sourceId) {
        CacheFileType[] values = CacheFileType.values();
        // Covers every CacheFileType, PREVIEW included, keyed by the original id. The per-type
        // result is ignored, so absent types are simply skipped.
        for (CacheFileType fileType : values) {
            copyToLikedCache(sourceId, fileType);
        }
    }

    private void handlingAudioContent(String sourceId) {
        // check offline item
        if (CloudObject.isLocalSourceId(sourceId)) {
            return;
        }

        // load from web only if no other cache contains the track
        if (!copyToLikedCache(sourceId, CacheFileType.PREVIEW)) {
            // Both ids are passed: the task's original id and the resolved id, which the cache key
            // is built from.
            getAudioContentFromWeb(this.sourceId, sourceId);
        }
    }

    private void getAudioContentFromWeb(String sourceIdEx, String sourceId) {
        // check online
        if (!CheckConnectionUtils.isOnline()) {
            Log.e(TAG, "Skip LikeTask: offline");
            return;
        }

        try {
            Log.d(TAG, "Load audio content from web: " + sourceId);
            // The preview is requested from byte 0.
            int startPosition = 0;
            Response response = AudioConnectionController.openPreviewConnection(sourceIdEx, sourceId, startPosition, -1);
            if (response == null) {
                throw new IllegalStateException(
                        String.format("Resolve preview URL fail: %s", sourceId));
            }

            try {
                int responseCode = response.code();
                // Integer division groups codes by class: 204 / 100 is 2 and passes. A 401 or 429
                // gives 4, updates the key state, and then throws.
                if (responseCode / 100 != 2) {
                    switch (responseCode) {
                        case 401:
                            SoundCloudWrapper.getInstance().updateKey(
                                    SoundCloudWrapper.KeyInfoState.INACTIVE);
                            break;
                        case 429:
                            SoundCloudWrapper.getInstance().updateKey(
                                    SoundCloudWrapper.KeyInfoState.EXPIRED);
                            break;
                    }

                    // This exception, like any other in the block, is caught and logged below, and
                    // the finally still closes the response.
                    throw new IllegalStateException(String.format("Wrong response code: %s - %s ", sourceId, StatusLine.get(response)));
                }

                long contentLength = response.body().contentLength();
                String contentType = response.body().contentType().toString();
                // With a content length of 0 or -1 (unknown), nothing is written and no error is
                // raised. A positive length with a non-audio type throws.
                if (contentLength > 0 && FileInfoUtils.isAudioFile(contentType)) {
                    writeContent(response, sourceId);
                    // Commit runs only when writeContent finished without being stopped; a
                    // failure inside writeContent is rethrown and skips the commit.
                    if (!isStopped()) {
                        commit(sourceId);
                    }
                } else if (contentLength > 0) {
                    throw new IllegalStateException(String.format("Wrong content type: %s - %s (%d)", sourceId, contentType, contentLength));
                }
            } finally {
                RestClientUtils.close(response);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Copies the body into the liked cache stream in 8 KB chunks, flushing after each write.
     * isStopped is checked before every read, so a stop takes effect within one chunk. Any
     * exception is wrapped in IllegalStateException for the caller's handler.
     */
    private void writeContent(Response response, String sourceId) {

        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            String key = FileCache.getKey(sourceId, CacheFileType.PREVIEW);
            OutputStream stream = FileCache.getInstance().getOrCreateStreamToWrite(key, CacheType.LIKED);
            if (stream != null) {
                try {
                    BufferedInputStream inputStream = new BufferedInputStream(response.body().byteStream(), BUFFER_SIZE);
                    while (!isStopped()) {
                        int read = inputStream.read(buffer);
                        if (read == -1)
                            break;
                        stream.write(buffer, 0, read);
                        stream.flush();
                    }
                } finally {
                    // The stream is flushed and closed on every exit, including a stop or a
                    // failure.
                    stream.flush();
                    IOUtils.close(stream);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

    }

    /**
     * Commits the PREVIEW entry under the same key that writeContent wrote to in the liked cache.
     */
    private void commit(String sourceId) {
        Log.d(TAG, "Commit audio liked cache file: " + sourceId);
        String key = FileCache.getKey(sourceId, CacheFileType.PREVIEW);
        FileCache.getInstance().commit(key, CacheType.LIKED);
    }

}
