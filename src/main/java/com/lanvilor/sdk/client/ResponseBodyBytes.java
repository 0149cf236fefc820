/*
 * Wraps an HTTP response body held entirely in a byte array, either copied from another
 * ResponseBody at construction or supplied directly. Because source() builds a new Buffer from the
 * array on each call, the body can be read more than once.
 */
package com.lanvilor.sdk.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public class ResponseBodyBytes extends ResponseBody {

    private MediaType mediaType;
    private byte[] data;

    /**
     * Reads the original stream to its end during construction.
     */
    public ResponseBodyBytes(ResponseBody original) throws IOException {
        this.mediaType = original.contentType();
        this.data = getBytesFromInputStream(original.byteStream(), original.contentLength());
    }

    public ResponseBodyBytes(MediaType mediaType, byte[] data) {
        this.mediaType = mediaType;
        this.data = data;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public long contentLength() {
        return data.length;
    }

    @Override
    public BufferedSource source() {
        return new Buffer().write(data);
    }

    private byte[] getBytesFromInputStream(InputStream is, long length) throws IOException {
        byte[] buffer = new byte[8 * 1024];

        try {
            // A positive declared length pre-sizes the buffer; an unknown length (-1) or 0 starts
            // at 8 KiB.
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(length > 0 ? (int) length : buffer.length);
            int read;

            while ((read = is.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, read);
            }

            return byteBuffer.toByteArray();
        } catch (OutOfMemoryError e) {
            throw new IOException("Response body too large to buffer in memory", e);
        }
    }
}
