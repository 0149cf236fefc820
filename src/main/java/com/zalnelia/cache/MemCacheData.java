package com.zalnelia.cache;

/**
 * The bytes of one memory cache entry; replaced as a whole when a stream flushes into it.
 */
public class MemCacheData {
    /**
     * Volatile, and each getter copies it to a local first, so a concurrent setData cannot swap
     * the array between the null check and the use.
     */
    private volatile byte[] data;

    public MemCacheData(byte[] data) {
        this.data = data;
    }

    /**
     * Never null: without data this is an empty array, so a reader gets an empty stream.
     */
    public byte[] getData() {
        byte[] bytes = data;
        return bytes != null ? bytes : new byte[0];
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * 0 while no data is set.
     */
    public int getDataLength() {
        byte[] bytes = data;
        return bytes != null ? bytes.length : 0;
    }
}
