/*
 * Adapts an InputStream into an OkHttp RequestBody whose length is declared up front. The string
 * constructor parses the media type with MediaType.parse, which gives null for an unparseable
 * value. writeTo copies exactly that many bytes to the sink and leaves the stream open.
 */
package com.lanvilor.sdk.client;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

public class RequestBodyInputStream extends RequestBody {
    private final MediaType mediaType;
    private final InputStream inputStream;
    private final long length;

    public RequestBodyInputStream(String mediaType, InputStream inputStream, long length) {
        this(MediaType.parse(mediaType), inputStream, length);
    }

    public RequestBodyInputStream(MediaType mediaType, InputStream inputStream, long length) {
        this.mediaType = mediaType;
        this.inputStream = inputStream;
        this.length = length;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Okio reads exactly length bytes from the source and throws EOFException if the stream
        // ends early; the stream is consumed by this call.
        sink.write(Okio.source(inputStream), length);
    }

    @Override
    public long contentLength() throws IOException {
        return length;
    }
}
