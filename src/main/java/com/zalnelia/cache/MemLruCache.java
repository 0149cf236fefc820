/*
 * An LRU cache of MemCacheObject values that charges each entry its byte count from getDataSize,
 * so drafts cost 0. trimToSize trims harder when the cache is nearly full. If the current size is
 * above 95% of the limit, the target drops to 70%: with a limit of 1000 and a size of 960 (96%),
 * the cache is trimmed to 700.
 */
package com.zalnelia.cache;

import androidx.collection.LruCache;

import com.zalnelia.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class MemLruCache extends LruCache<String, MemCacheObject> {
    private static final String TAG = "MemLruCache";

    private final AtomicBoolean isTrimActive = new AtomicBoolean(false);

    public MemLruCache(final int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(final String key, final MemCacheObject value) {
        return value.getDataSize();
    }

    @Override
    public void trimToSize(final int maxSize) {
        // A trim requested while another is running, on any thread, returns without trimming
        // rather than waiting.
        if (isTrimActive.compareAndSet(false, true)) {
            try {
                int targetSize = maxSize;
                // A limit of 0 or less skips the percentage step, which also avoids dividing by
                // zero.
                if (targetSize > 0) {
                    int curSize = size();
                    int percent = curSize * 100 / targetSize;
                    if (percent > 95) {
                        targetSize = targetSize * 70 / 100;
                        Log.i(TAG, "Force trim cache to size: " + targetSize +
                                ", current size: " + curSize);
                    }
                }
                super.trimToSize(targetSize);
            } finally {
                isTrimActive.set(false);
            }
        }
    }

}
