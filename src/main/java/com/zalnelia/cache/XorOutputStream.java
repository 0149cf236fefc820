package com.zalnelia.cache;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the secure cache's file encoding: each byte is xored with a key byte chosen by its
 * position in the file. The stream writes a file from its start; XorInputStream reads it back.
 */
public class XorOutputStream extends BufferedOutputStream {
    private static final byte[] KEY = {
            (byte) 0x5A, (byte) 0xC3, (byte) 0x17, (byte) 0x8E, (byte) 0x26, (byte) 0xF1, (byte) 0x94, (byte) 0x3B,
            (byte) 0xD7, (byte) 0x62, (byte) 0x0F, (byte) 0xA8, (byte) 0x4D, (byte) 0xB5, (byte) 0x79, (byte) 0xE0};

    private long position;

    public XorOutputStream(OutputStream out, int bufferSize) {
        super(out, bufferSize);
    }

    /**
     * The position must not be negative, or the index would be negative. Example: position 17 with
     * 16 key bytes uses KEY[1].
     */
    static int mask(long position) {
        return KEY[(int) (position % KEY.length)] & 0xFF;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        super.write(b ^ mask(position++));
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        // Encodes into a copy so the caller's array stays unchanged; position keeps counting
        // across calls, so split writes continue the same sequence.
        byte[] encoded = new byte[len];
        for (int i = 0; i < len; i++) {
            encoded[i] = (byte) (b[off + i] ^ mask(position++));
        }
        super.write(encoded, 0, len);
    }
}
