/*
 * Streams the PREVIEW_TMP entry for a source id, as far as it has been downloaded, straight to the
 * output. The cache type is chosen from the source id and the search flag. A missing entry yields
 * an empty body, and the read stream is closed while the output stream is left open for the
 * caller.
 */
package com.zalnelia.core.handlers.audio;

import com.zalnelia.cache.CacheFileType;
import com.zalnelia.cache.CacheType;
import com.zalnelia.cache.FileCache;
import com.zalnelia.utils.IOUtils;
import com.zalnelia.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

public class PreloadCacheContentProducer implements ContentProducer {
    private static final String TAG = PreloadCacheContentProducer.class.getCanonicalName();

    private String sourceId = null;
    private boolean fromSearch = false;

    private static final int BUFFER_SIZE = 8192;

    PreloadCacheContentProducer(String preloadSourceId, boolean isSearch) {
        this.sourceId = preloadSourceId;
        this.fromSearch = isSearch;
    }

    private void loadFromCacheFile(OutputStream outputStream) throws IOException {
        Log.d(TAG, "Loading from preload sourceId: " + sourceId);
        CacheType cacheType = FileCache.getCacheType(sourceId, fromSearch);
        String cacheKey = FileCache.getKey(sourceId, CacheFileType.PREVIEW_TMP);
        InputStream inputStream = FileCache.getInstance().getStreamToRead(cacheKey, cacheType);
        if (inputStream == null) return;
        try {
            int size;
            byte[] bytes = new byte[BUFFER_SIZE];
            // A read returning 0 ends the copy just as end of stream does.
            while ((size = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, size);
                outputStream.flush();
            }
        } finally {
            IOUtils.close(inputStream);
        }
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
            loadFromCacheFile(outputStream);
    }

}
