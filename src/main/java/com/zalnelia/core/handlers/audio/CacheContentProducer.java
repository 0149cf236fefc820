/*
 * Streams one response body, either from the completed PREVIEW cache entry or from an open web
 * response whose bytes are also written into the PREVIEW_TMP entry. A static map of running
 * producers keyed by source id lets stop raise a producer's stopped flag and wait until its
 * writeTo has deregistered it. setLength, and for web loads setConnection, must be called before
 * writeTo. writeTo closes the output stream in every case, and a web load closes the connection in
 * its finally block.
 */
package com.zalnelia.core.handlers.audio;

import android.os.SystemClock;

import com.zalnelia.cache.BasicCacheEntityInfo;
import com.zalnelia.cache.CacheFileType;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.FileCache;
import com.zalnelia.core.handlers.HttpRangeHelper;
import com.zalnelia.utils.IOUtils;
import com.zalnelia.utils.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;

import org.apache.http.entity.ContentProducer;

public class CacheContentProducer implements ContentProducer {
    private static final String TAG = "CacheContentProducer";

    /**
     * Maps each source id to the producer currently inside writeTo; a later put for the same id
     * replaces the entry.
     */
    private static final ConcurrentHashMap<String, CacheContentProducer> activeTasks =
            new ConcurrentHashMap<String, CacheContentProducer>();
    private HttpRangeHelper.ContentRange range;
    private Response connection = null;
    private String sourceId = null;
    private CacheType cacheType;

    /**
     * The number of bytes this producer intends to emit; loadFromWeb caches only when it equals
     * range.total.
     */
    private long length;
    private static final int BUFFER_SIZE = 8192;

    public static final int LOAD_FROM_CACHE = 1;
    public static final int LOAD_FROM_WEB = 2;

    private int loadType;
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    CacheContentProducer(int type, HttpRangeHelper.ContentRange range, String sourceId, CacheType cacheType) {
        this.loadType = type;
        this.range = range;
        this.cacheType = cacheType;
        this.sourceId = sourceId;
    }

    /**
     * Raises the flag, then polls every 50 ms until writeTo has removed the task. The copy loops
     * check the flag once per buffer, so the wait ends only after the current read returns. With
     * no producer for the id it returns at once.
     */
    public static void stop(String sourceId) {
        CacheContentProducer task = activeTasks.get(sourceId);
        if (task != null) {
            task.finish();
            while (activeTasks.containsKey(sourceId)) {
                SystemClock.sleep(50);
            }
        }
    }

    protected void finish() {
        stopped.set(true);
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setConnection(Response connection) {
        this.connection = connection;
    }

    /**
     * Copies the requested range of the PREVIEW entry through HttpRangeHelper.copy, passing the
     * stop flag along; a missing read stream yields an empty body.
     */
    private void loadFromCacheFile(OutputStream outputStream) throws IOException {
        Log.d(TAG, "Loading from cache sourceId: " + sourceId);
        try {
            String cacheKey = FileCache.getKey(sourceId, CacheFileType.PREVIEW);
            BufferedInputStream inputStream = FileCache.getInstance().getStreamToRead(cacheKey, cacheType);
            if (inputStream != null) {
                try {
                    HttpRangeHelper.copy(range, length, inputStream, outputStream, stopped);
                } finally {
                    IOUtils.close(inputStream);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new IOException(e);
        }
    }

    private void loadFromWeb(OutputStream outputStream) throws IOException {
        Log.d(TAG, "Loading from web sourceId: " + sourceId);
        try {
            boolean isFileCache = !FileCache.getInstance().isMemoryCache(cacheType);

            OutputStream os = null;

            String cacheKey = FileCache.getKey(sourceId, CacheFileType.PREVIEW_TMP);
            BufferedInputStream is = new BufferedInputStream(connection.body().byteStream(), BUFFER_SIZE * 2);
            byte[] bytes = new byte[BUFFER_SIZE];
            int size;
            long totalSize = 0;
            try {
                // A load that is stopped, or that won't produce the whole file, only relays the
                // web bytes and touches no cache entry. Example: a request starting at 500000 has
                // length below the total.
                if (stopped.get() || length != range.total) { //invalid length
                    while ((size = is.read(bytes)) > 0) {
                        if (stopped.get()) return;
                        outputStream.write(bytes, 0, size);
                        outputStream.flush();
                    }
                    return;
                }
                if (isFileCache) {
                    BasicCacheEntityInfo cacheEntityInfo = FileCache.getInstance().getInfoWithOffline(cacheKey, cacheType);
                    // Preloaded bytes past range.start are replayed before the web body. With
                    // start 0 and a 300000-byte preload, those bytes go out first, and
                    // AudioHandler requested the web body from offset 300000.
                    if (cacheEntityInfo.isValid() && cacheEntityInfo.getDataSize() > range.start) {
                        InputStream inputStream = FileCache.getInstance().getStreamToRead(cacheKey, cacheType);
                        if (inputStream != null) {
                            try {
                                Log.d(TAG, "Read preload to stream");
                                Log.d(TAG, "Preload length:" + cacheEntityInfo.getDataSize());
                                if (range.start > 0) {
                                    Log.d(TAG, "Preload seek to:" + range.start);
                                    // skipped bytes count towards the written total
                                    totalSize = inputStream.skip(range.start);
                                }
                                while ((size = inputStream.read(bytes)) != -1) {
                                    if (stopped.get()) break;
                                    outputStream.write(bytes, 0, size);
                                    outputStream.flush();
                                    totalSize += size;
                                }
                            } finally {
                                IOUtils.close(inputStream);
                            }
                        }
                    }
                    // Opened only after the preload replay has finished and its read stream is
                    // closed; each web buffer is written here as well as to the client.
                    os = FileCache.getInstance().getOrCreateStreamToWrite(cacheKey, cacheType);
                }

                try {
                    while ((size = is.read(bytes)) > 0) {
                        if (stopped.get()) return;
                        if (os != null) {
                            os.write(bytes, 0, size);
                            os.flush();
                        }
                        outputStream.write(bytes, 0, size);
                        outputStream.flush();
                        totalSize += size;
                    }
                } finally {
                    IOUtils.close(os);
                    Log.d(TAG, String.format("Total write: %d bytes, file length: %d bytes for sourceId: %s",
                            totalSize, range.total, sourceId));
                    // Commits only when the counted bytes reach the total, e.g. 300000 replayed
                    // plus 700000 from the web. Stopping returns through this finally, so a
                    // stopped or short stream leaves the tmp entry uncommitted.
                    if (isFileCache && totalSize == range.total) {
                        commitCacheFile(sourceId, cacheType);
                    }

                }
            } finally {
                IOUtils.close(is);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new IOException(e);
        } finally {
            connection.close();
        }
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // The producer is registered only while it streams, so stop waits just for bodies being
        // written; removal in finally ends that wait even when loading throws.
        activeTasks.put(sourceId, this);
        try {
            switch (loadType) {
                case LOAD_FROM_CACHE:
                    loadFromCacheFile(outputStream);
                    break;
                case LOAD_FROM_WEB:
                    loadFromWeb(outputStream);
                    break;
            }
        } finally {
            activeTasks.remove(sourceId);
            IOUtils.close(outputStream);
        }
    }

    private static void commitCacheFile(String mSourceId, CacheType cacheType) {
        Log.d(TAG, "Commit to cache: " + mSourceId);
        String key = FileCache.getKey(mSourceId, CacheFileType.PREVIEW);
        String keyTmp = FileCache.getKey(mSourceId, CacheFileType.PREVIEW_TMP);
        FileCache.getInstance().commit(keyTmp, cacheType);
        FileCache.getInstance().renameKey(keyTmp, key, cacheType);
    }

}
