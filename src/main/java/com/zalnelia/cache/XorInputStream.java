/*
 * Decodes the secure cache encoding while reading from the file's start. It tracks each byte's
 * file offset in position and undoes the xor with XorOutputStream.mask for that offset. Skip, mark
 * and reset move position along with the buffered stream, so the offset stays aligned with the
 * bytes actually returned.
 */
package com.zalnelia.cache;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a file in the secure cache's encoding (see XorOutputStream) from its start, giving back
 * the plain bytes.
 */
public class XorInputStream extends BufferedInputStream {
    /**
     * This is the file offset of the next byte returned, and it works only because reading starts
     * at offset 0.
     */
    private long position;
    /**
     * The offset saved by mark, which reset restores.
     */
    private long markPosition;

    public XorInputStream(FileInputStream in) {
        super(in);
    }

    @Override
    public synchronized int read() throws IOException {
        int b = super.read();
        // A negative result means end of stream and is passed on unmasked without moving position.
        return b < 0 ? b : (b ^ XorOutputStream.mask(position++));
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int count = super.read(b, off, len);
        // If count is -1 the loop does not run, so position stays put at end of stream.
        for (int i = 0; i < count; i++) {
            // The mask cycles with the key length, so with its 16 bytes the offsets 1 and 17 both
            // use key index 1.
            b[off + i] ^= (byte) XorOutputStream.mask(position++);
        }
        return count;
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        long skipped = super.skip(n);
        // Skipped bytes still count as offsets, so the next byte read gets the mask for its real
        // place in the file.
        position += skipped;
        return skipped;
    }

    @Override
    public synchronized void mark(int readLimit) {
        super.mark(readLimit);
        // The offset is saved along with the buffer mark, so reset can go back to both together.
        markPosition = position;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        // Bytes read again after reset get the same masks as the first time.
        position = markPosition;
    }
}
