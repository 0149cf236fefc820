/*
 * Downloads the first preloadSize bytes of a media item's preview into a temporary cache entry and
 * then commits that entry, so playback can start from cached data. run checks connectivity,
 * resolves the source id and calls preloadContent, which skips work when a valid preview or enough
 * temporary data is already cached, resumes with an HTTP range request otherwise, and streams the
 * body through loadFromWeb. The stopped and finished flags are shared between the worker thread
 * and callers of stop, which sets stopped and then waits until run has set finished. The listener
 * hears onFinished once per run, and onError for non-2xx replies.
 */
package com.zalnelia.core.handlers.audio;

import com.zalnelia.cache.BasicCacheEntityInfo;
import com.zalnelia.cache.CacheFileType;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.FileCache;
import com.zalnelia.client.CloudSourceIdResolver;
import com.zalnelia.client.RestClientUtils;
import com.zalnelia.controllers.AudioConnectionController;
import com.zalnelia.core.handlers.HttpRangeHelper;
import com.zalnelia.forshared.utils.FileInfoUtils;
import com.zalnelia.utils.CheckConnectionUtils;
import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;
import okhttp3.internal.http.StatusLine;

class PreloadMediaTask implements Runnable {
    private static final String TAG = PreloadMediaTask.class.getName();
    private final static int BUFFER_SIZE = 8 * 1024;

    private final PreloadTaskListener preloadTaskListener;
    /**
     * Read by loadFromWeb between reads on the worker thread and set by stop on another thread, so
     * it is atomic.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Set only in run's finally block; stop polls it to know the worker has left run.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    private final long preloadSize;

    private boolean fromSearch;
    private String sourceId;

    public PreloadMediaTask(PreloadTaskListener preloadTaskListener, String sourceId, boolean fromSearch, long preloadSize) {
        this.preloadTaskListener = preloadTaskListener;
        this.fromSearch = fromSearch;
        this.sourceId = sourceId;
        this.preloadSize = preloadSize;
    }

    @Override
    public void run() {
        Log.d(TAG, String.format("Start preload for %s", sourceId));
        // Every exit path, including the early offline return and any runtime exception, passes
        // through the finally block, so the listener is always told the task finished.
        try {
            if (!CheckConnectionUtils.isOnline()) {
                Log.e(TAG, "Skip preload: offline");
                return;
            }
            String resolvedSourceId = CloudSourceIdResolver.resolveSourceId(sourceId, true);
            if (StringUtils.isEmpty(resolvedSourceId)) {
                Log.e(TAG, "Fail preload: resolve sourceId fail");
            } else {
                preloadContent(resolvedSourceId);
            }
        } finally {
            finished.set(true);
            preloadTaskListener.onFinished(this);
        }
        // Not reached after the offline return or an exception, so a missing finish log does not
        // mean the listener was not called.
        Log.d(TAG, String.format("Finish preload for %s", sourceId));
    }

    public boolean isFinished() {
        return finished.get();
    }

    public String getSourceId() {
        return sourceId;
    }

    /**
     * Nothing is thrown out of here: failures inside the request block are logged, and 2xx replies
     * that carry no positive length write nothing.
     */
    private void preloadContent(String resolvedSourceId) {
        CacheType cacheType = FileCache.getCacheType(resolvedSourceId, fromSearch);
        String previewCachedKey = FileCache.getKey(resolvedSourceId, CacheFileType.PREVIEW);
        BasicCacheEntityInfo entityInfo = FileCache.getInstance().getInfoWithOffline(previewCachedKey, cacheType);
        // A valid committed preview means nothing is left to fetch.
        if (!entityInfo.isValid()) {
            Log.d(TAG, String.format("Preload from web: %s", resolvedSourceId));
            String tmpPreviewKey = FileCache.getKey(resolvedSourceId, CacheFileType.PREVIEW_TMP);
            entityInfo = FileCache.getInstance().getInfoWithOffline(tmpPreviewKey, cacheType);
            long downloaded = 0;
            // The size of an earlier partial temporary entry becomes the resume offset; without
            // one the download starts at 0.
            if (entityInfo.isValid()) {
                downloaded = entityInfo.getDataSize();
            }
            if (downloaded < preloadSize) {
                try {
                    // The range is inclusive, so with preloadSize 1000000 and 300000 bytes cached
                    // the request asks for bytes 300000 to 999999.
                    HttpRangeHelper.Range range = new HttpRangeHelper.Range(downloaded, preloadSize - 1);
                    Response response = AudioConnectionController.openPreviewConnection(sourceId, resolvedSourceId, range.start, range.end);
                    if (response == null) {
                        throw new IllegalStateException(String.format("Resolve preview URL fail: %s", resolvedSourceId));
                    }
                    try {
                        int responseCode = response.code();
                        // Any 2xx status passes, for example 206 gives 2; 416 gives 4 and is
                        // reported to the listener instead of downloading.
                        if ((responseCode / 100) != 2) {
                            preloadTaskListener.onError(responseCode, this);
                        } else {
                            long contentRangeLength = getLengthFromContentRange(response);
                            // A 2xx reply without a usable Content-Range total leads to a second
                            // request that starts at downloaded with end -1, whose length is then
                            // taken from the body's Content-Length.
                            if (contentRangeLength == 0) {
                                Log.e(TAG, "Wrong resume preload. Restart preload from 0.");
                                // The first response is closed before being replaced; the finally
                                // block below only closes the response held at that moment.
                                RestClientUtils.close(response);
                                response = AudioConnectionController.openPreviewConnection(sourceId, resolvedSourceId, downloaded, -1);
                                if (response == null) {
                                    throw new IllegalStateException("Not found resolved preview URL: " + resolvedSourceId);
                                }
                                if ((response.code() / 100) != 2) {
                                    throw new IllegalStateException(String.format("Wrong response code: %s - %s ", resolvedSourceId, StatusLine.get(response)));
                                }
                                contentRangeLength = response.body().contentLength();
                            }
                            String contentType = response.body().contentType().toString();
                            // Only an audio content type with a positive length is cached; a
                            // length that is zero or negative falls through both branches and
                            // nothing is written or thrown.
                            if (contentRangeLength > 0 && FileInfoUtils.isAudioFile(contentType)) {
                                loadFromWeb(response, resolvedSourceId);
                                // Runs even when loadFromWeb stopped early or logged a failure,
                                // because loadFromWeb catches its own exceptions.
                                commitCacheFile(resolvedSourceId, fromSearch);
                            } else if (contentRangeLength > 0) {
                                throw new IllegalStateException(String.format("Wrong content type: %s - %s (%d)", resolvedSourceId, contentType, contentRangeLength));
                            }
                        }
                    } finally {
                        RestClientUtils.close(response);
                    }
                } catch (Exception exc) {
                    Log.e(TAG, exc.getMessage(), exc);
                }
            } else {
                Log.d(TAG, String.format("Already preloaded: %s", resolvedSourceId));
            }
        } else {
            Log.d(TAG, String.format("Skip preload for %s", resolvedSourceId));
        }
    }

    /**
     * Appends the response body to the temporary preview entry, checking the stop flag before each
     * read so stop can end the copy between chunks.
     */
    private void loadFromWeb(Response response, String resolvedSourceId) {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            CacheType cacheType = FileCache.getCacheType(resolvedSourceId, fromSearch);
            String tmpPreviewKey = FileCache.getKey(resolvedSourceId, CacheFileType.PREVIEW_TMP);
            OutputStream output = FileCache.getInstance().getOrCreateStreamToWrite(tmpPreviewKey, cacheType);
            // A null stream from the cache makes this a silent no-op.
            if (output != null) {
                try {
                    InputStream input = new BufferedInputStream(response.body().byteStream(), BUFFER_SIZE);

                    int bytesRead;
                    while (!stopped.get()) {
                        bytesRead = input.read(buffer);
                        if (bytesRead == -1) {
                            break;
                        }
                        output.write(buffer, 0, bytesRead);
                    }
                } finally {
                    output.flush();
                    output.close();
                }
            }
        } catch (Exception exc) {
            Log.e(TAG, exc.getMessage(), exc);
        }
    }

    /**
     * Blocks the caller, polling every 100 ms, until run has completed; an interrupt ends the wait
     * early without restoring the interrupt flag.
     */
    public void stop() {
        stopped.set(true);
        try {
            while (!finished.get()) {
                Thread.sleep(100);
            }
        } catch (InterruptedException exc) {
            // Skip interrupted exception
        }
    }

    private long getLengthFromContentRange(Response response) {
        String contentRange = response.header("Content-Range");
        if (contentRange == null) {
            return 0;
        }
        // Takes the total after the last slash, e.g. "bytes 0-99/1234" gives 1234. A missing
        // header or an unknown total ("*") gives 0.
        String value = contentRange.substring(contentRange.lastIndexOf("/") + 1);
        if (!StringUtils.isEmpty(value) && !"*".equals(value)) {
            return Long.parseLong(value);
        }
        return 0;
    }

    /**
     * Commits the temporary preview key, not the final preview key, using the same cache type rule
     * as preloadContent.
     */
    private void commitCacheFile(String resolvedSourceId, boolean fromSearch) {
        Log.d(TAG, "Commit to cache: " + resolvedSourceId);
        String cachedKey = FileCache.getKey(resolvedSourceId, CacheFileType.PREVIEW_TMP);
        FileCache.getInstance().commit(cachedKey, FileCache.getCacheType(resolvedSourceId, fromSearch));
    }

    public static interface PreloadTaskListener {
        void onFinished(PreloadMediaTask task);

        void onError(int responseCode, PreloadMediaTask task);
    }
}
