package com.lanvilor.sdk.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import oauth.signpost.http.HttpRequest;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;

/**
 * Signpost view of an OkHttp request. OkHttp requests are immutable, so every change builds a new
 * request; {@link #unwrap()} returns the latest one.
 */
public class OkHttpRequestAdapter implements HttpRequest {

    /**
     * Each setter replaces this request with a new one. Keep the adapter, not a result of unwrap()
     * taken earlier.
     */
    private Request request;

    public OkHttpRequestAdapter(Request request) {
        this.request = request;
    }

    @Override
    public String getMethod() {
        return request.method();
    }

    @Override
    public String getRequestUrl() {
        return request.url().toString();
    }

    @Override
    public void setRequestUrl(String url) {
        request = request.newBuilder().url(url).build();
    }

    @Override
    public void setHeader(String name, String value) {
        // header() replaces every existing value of that name with the single new value.
        request = request.newBuilder().header(name, value).build();
    }

    @Override
    public String getHeader(String name) {
        return request.header(name);
    }

    @Override
    public Map<String, String> getAllHeaders() {
        final Map<String, String> headers = new HashMap<>();
        for (String name : request.headers().names()) {
            // request.header returns the last value, so only the last value of a repeated header
            // is kept.
            headers.put(name, request.header(name));
        }
        return headers;
    }

    /**
     * Copies the body, so only repeatable bodies may be read here. Signpost reads it only for a
     * form-encoded content type, which streamed uploads (octet-stream) never have.
     */
    @Override
    public InputStream getMessagePayload() throws IOException {
        final RequestBody body = request.body();
        if (body == null) {
            return null;
        }
        final Buffer buffer = new Buffer();
        body.writeTo(buffer);
        return buffer.inputStream();
    }

    /**
     * The type of the body, not the Content-Type header: Sdk4Request sets a form-encoded header on
     * GET, DELETE and HEAD too, and those have no body to take parameters from.
     */
    @Override
    public String getContentType() {
        final RequestBody body = request.body();
        final MediaType type = body != null ? body.contentType() : null;
        return type != null ? type.toString() : null;
    }

    @Override
    public Object unwrap() {
        // This is the latest request, with every URL and header change applied.
        return request;
    }
}
