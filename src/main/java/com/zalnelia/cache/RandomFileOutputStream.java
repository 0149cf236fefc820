package com.zalnelia.cache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * An output stream over a file that keeps its contents and can be positioned, e.g. at the end to
 * append to a partly written cache file.
 */
public class RandomFileOutputStream extends OutputStream {
    private final RandomAccessFile file;

    public RandomFileOutputStream(File file) throws IOException {
        // Mode "rw" creates a missing file and, unlike FileOutputStream, keeps existing contents,
        // so earlier bytes stay until they are overwritten.
        this.file = new RandomAccessFile(file, "rw");
    }

    public long getFileSize() throws IOException {
        return file.length();
    }

    /**
     * The next write starts here; a position past the end is allowed, and the file grows at that
     * write.
     */
    public void seek(long position) throws IOException {
        file.seek(position);
    }

    /**
     * The file position the next byte is written at.
     */
    protected long getPosition() throws IOException {
        return file.getFilePointer();
    }

    @Override
    public void write(int b) throws IOException {
        file.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        file.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
