/*
 * Buffers written bytes, and on each flush or close replaces the linked MemCacheData with a copy
 * of every byte written so far. The link is a WeakReference, so once the data object is
 * garbage-collected, flushed bytes are dropped. The static helpers act only on MemOutputStream
 * instances; close skips streams that are already closed and ignores IOException.
 */
package com.zalnelia.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class MemOutputStream extends ByteArrayOutputStream {
    private boolean isClosed;
    private final WeakReference<MemCacheData> linkData;

    public MemOutputStream(final MemCacheData linkData, final int size) {
        super(size);
        this.linkData = new WeakReference<>(linkData);
        this.isClosed = false;
    }

    public boolean isClosed() {
        return isClosed;
    }

    private void internalFlush() {
        MemCacheData data = linkData.get();
        if (data != null)
            data.setData(toByteArray());
    }

    @Override
    public void close() throws IOException {
        // The flag is set before copying, so isClosed reports true even if the final copy finds
        // the data gone.
        isClosed = true;
        internalFlush();
        super.close();
    }

    @Override
    public void flush() throws IOException {
        internalFlush();
        super.flush();
    }

    public static boolean isClosed(final OutputStream out) {
        return out instanceof MemOutputStream && ((MemOutputStream) out).isClosed();
    }

    public static void close(final OutputStream out) {
        if (out instanceof MemOutputStream && !((MemOutputStream) out).isClosed())
            try {
                out.close();
            } catch (IOException ignored) {
            }
    }
}
