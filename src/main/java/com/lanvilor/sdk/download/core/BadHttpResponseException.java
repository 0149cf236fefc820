/*
 * Exception whose message describes a failed HTTP response: the request URI, the status line, the
 * headers and, for text bodies, at most 8192 characters of the body. It is built from the URI and
 * the OkHttp Response by dumpResponse.
 */
package com.lanvilor.sdk.download.core;

import android.net.Uri;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.internal.http.StatusLine;

public class BadHttpResponseException extends Exception {

    BadHttpResponseException(final Uri uri, final Response response) {
        super(dumpResponse(uri, response));
    }

    private static String dumpResponse(final Uri uri, final Response response) {
        StatusLine statusLine = StatusLine.get(response);
        String content = "";

        try {

            MediaType contentType = response.body().contentType();

            if (contentType != null) {
                switch (contentType.type()) {
                    case "text":
                        content = response.body().string();
                        break;
                    case "application":
                        switch (contentType.subtype()) {
                            case "json":
                            case "x-www-form-urlencoded":
                                content = response.body().string();
                                break;
                        }
                        break;
                }
            }

        } catch (Exception ignore) {

        }

        // The body is cut to its first 8192 characters, so a 10000-character body keeps 8192 and a
        // 50-character body is kept whole.
        return uri.toString() +
                "\n" + statusLine.toString() +
                "\n" + response.headers().toString() +
                "\n" + content.substring(0, Math.min(content.length(), 8192));
    }
}
