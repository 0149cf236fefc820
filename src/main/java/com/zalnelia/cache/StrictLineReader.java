package com.zalnelia.cache;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads lines ending in "\n" (an optional "\r" before it is dropped). The end of the stream is an
 * EOFException, also when it cuts a line short; hasUnterminatedLine tells the two apart.
 */
public class StrictLineReader implements Closeable {
    private static final int BUFFER_SIZE = 8192;

    private final InputStream in;
    private final Charset charset;
    private final byte[] buffer = new byte[BUFFER_SIZE];
    private int pos;
    private int end;
    private boolean unterminatedLine;

    public StrictLineReader(InputStream in, Charset charset) {
        this.in = in;
        this.charset = charset;
    }

    public String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(80);
        while (true) {
            if (pos == end) {
                // The buffer is never empty, so read returns at least one byte or -1 at the end.
                end = in.read(buffer, 0, buffer.length);
                pos = 0;
                if (end <= 0) {
                    // Reset to 0 so a later call sees pos == end, reads again and ends again.
                    end = 0;
                    // The bytes of a cut-off line are dropped; only this flag records them.
                    unterminatedLine = line.size() > 0;
                    throw new EOFException();
                }
            }
            for (int i = pos; i < end; i++) {
                if (buffer[i] == '\n') {
                    line.write(buffer, pos, i - pos);
                    pos = i + 1;
                    // Bytes are decoded only once the whole line is in, so a multi-byte character
                    // split across two buffer refills still decodes.
                    byte[] bytes = line.toByteArray();
                    // Only one "\r" directly before "\n" is removed: "a\r\r\n" reads as "a\r".
                    int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                    return new String(bytes, 0, length, charset);
                }
            }
            line.write(buffer, pos, end - pos);
            pos = end;
        }
    }

    /**
     * True when the stream ended inside a line, i.e. its last line has no "\n".
     */
    public boolean hasUnterminatedLine() {
        return unterminatedLine;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
