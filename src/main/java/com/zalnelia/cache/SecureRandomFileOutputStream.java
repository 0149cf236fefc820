package com.zalnelia.cache;

import java.io.File;
import java.io.IOException;

/**
 * RandomFileOutputStream that writes the cache's xor encoding (see XorOutputStream), keyed by the
 * file position, so a file written in pieces reads back with XorInputStream.
 */
public class SecureRandomFileOutputStream extends RandomFileOutputStream {

    public SecureRandomFileOutputStream(File file) throws IOException {
        super(file);
    }

    @Override
    public void write(int b) throws IOException {
        // The mask uses the position before this byte is written, counted from the file start as
        // XorInputStream counts, so appended bytes decode.
        super.write(b ^ XorOutputStream.mask(getPosition()));
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Encodes into a copy so the caller's array stays unchanged; byte i takes the mask of
        // position + i.
        byte[] encoded = new byte[len];
        long position = getPosition();
        for (int i = 0; i < len; i++) {
            encoded[i] = (byte) (b[off + i] ^ XorOutputStream.mask(position + i));
        }
        super.write(encoded, 0, len);
    }
}
