package com.lanvilor.sdk.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile that collects writes in a buffer of the given size and writes them at the
 * position they were made for on seek, setLength, flush and close. A size of 0 writes through.
 */
public class BufferedRandomAccessFile extends RandomAccessFile {

    private final byte[] buffer;
    private int buffered = 0;
    /**
     * File position of the first buffered byte.
     */
    private long bufferStart = 0;

    public BufferedRandomAccessFile(File file, String mode, int bufferSize) throws FileNotFoundException {
        super(file, mode);
        // A negative size becomes 0, so every write then goes straight to the file.
        buffer = new byte[Math.max(bufferSize, 0)];
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Data that doesn't fit the free space flushes the buffer first. Data longer than the
        // whole buffer is then written directly, at the pointer the flush left.
        if (len > buffer.length - buffered) {
            flush();
            if (len > buffer.length) {
                super.write(b, off, len);
                return;
            }
        }
        // The first buffered byte fixes where the buffer will be written. The underlying pointer
        // does not move while bytes are only buffered.
        if (buffered == 0) {
            bufferStart = super.getFilePointer();
        }
        System.arraycopy(b, off, buffer, buffered, len);
        buffered += len;
    }

    @Override
    public long getFilePointer() throws IOException {
        // Buffered bytes count as written, so the position is right before a flush.
        return buffered > 0 ? bufferStart + buffered : super.getFilePointer();
    }

    @Override
    public void seek(long pos) throws IOException {
        flush();
        super.seek(pos);
    }

    @Override
    public void setLength(long newLength) throws IOException {
        flush();
        super.setLength(newLength);
    }

    public void flush() throws IOException {
        if (buffered > 0) {
            // Rewinds to where buffering began, because the underlying pointer never advanced past
            // it.
            super.seek(bufferStart);
            super.write(buffer, 0, buffered);
            buffered = 0;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            flush();
        } finally {
            super.close();
        }
    }
}
