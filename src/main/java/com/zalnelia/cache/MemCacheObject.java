/*
 * Holds cached bytes in a MemCacheData together with a draft flag. The flag is set only at
 * construction: true when there is no data or the data is empty. A draft reports size 0 and is
 * never valid, even after its data is filled later, so a new MemCacheObject over the same data is
 * needed to publish it. Bitmaps are stored as JPEG bytes at quality 70 and decoded back with
 * BitmapFactory.
 */
package com.zalnelia.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemCacheObject {
    private static final String TAG = "MemCacheObject";

    private final MemCacheData data;
    private final AtomicBoolean isDraft = new AtomicBoolean(true);

    public MemCacheObject() {
        data = new MemCacheData(null);
    }

    public MemCacheObject(final MemCacheData data) {
        this.data = data;
        isDraft.set(data.getDataLength() == 0);
    }

    public MemCacheObject(final byte[] data) {
        this(new MemCacheData(data));
    }

    public MemCacheObject(final Bitmap bitmap) {
        this(serializeBmp(bitmap));
    }

    /**
     * This is the size that MemLruCache.sizeOf charges, so a draft takes no space in the cache.
     */
    public int getDataSize() {
        return !isDraft.get() ? data.getDataLength() : 0;
    }

    public MemCacheData getData() {
        return data;
    }

    public byte[] getDataInArray() {
        return data.getData();
    }

    /**
     * Returns null for a draft or empty object, and also when BitmapFactory cannot decode the
     * bytes.
     */
    public Bitmap getBitmap() {
        Bitmap result = null;
        if (isValid()) {
            byte[] rawData = data.getData();
            if (rawData != null)
                result = deserializeBmp(rawData);
        }
        return result;
    }

    public boolean isValid() {
        return !isDraft.get() && data.getDataLength() > 0;
    }

    private static byte[] serializeBmp(final Bitmap bitmap) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, os);
        return os.toByteArray();
    }

    private static Bitmap deserializeBmp(final byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

}
