package com.lanvilor.sdk.client;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Null-safe readers of OkHttp responses.
 */
public class HttpUtils {

    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * The server may carry the error body in this header instead of the response body.
     */
    private static final String HEADER_X_BODY = "X-Body";

    /**
     * @return the Content-Type header, or null when the response has none
     */
    public static String getContentType(Response response) {
        return response.header(HEADER_CONTENT_TYPE);
    }

    /**
     * @return the body as a stream, or null when the response has no body
     */
    public static InputStream getBodyContent(Response response) throws IOException {
        final ResponseBody body = response.body();
        // This does not close the stream. The caller must close it or the response.
        return body != null ? body.byteStream() : null;
    }

    /**
     * @return the body as text, or null when the response has no body
     */
    public static String getBodyString(Response response) throws IOException {
        final ResponseBody body = response.body();
        // string() reads the whole body into memory and closes it, so the body cannot be read a
        // second time.
        return body != null ? body.string() : null;
    }

    /**
     * @return the error body carried in the X-Body header, or null
     */
    public static String getXBody(Response response) {
        return response.header(HEADER_X_BODY);
    }

    public static void closeResponse(Response response) {
        if (response != null) {
            // This accepts null. Closing the response releases its connection.
            response.close();
        }
    }
}
