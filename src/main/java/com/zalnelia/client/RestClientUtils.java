/*
 * Static HTTP helpers: one lazily built, shared OkHttpClient with fixed timeouts and pool limits,
 * request helpers that delegate to Api.getInstance(), and a close that accepts null responses.
 */
package com.zalnelia.client;

import android.net.Uri;

import com.lanvilor.sdk.client.RequestExecutor;
import com.zalnelia.forshared.Api;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class RestClientUtils {

    private static final String TAG = "RestClientUtils";
    /**
     * Created on the first getDefaultHttpClient call and reused afterwards.
     */
    private static OkHttpClient httpClient;

    private static final int CONNECTION_TIMEOUT = 20;
    private static final int READ_TIMEOUT = 20;
    private static final int WRITE_TIMEOUT = 20;
    private static final int DEF_MAX_CONNECTION_COUNT = 10;
    private static final int DEF_KEEP_ALIVE_DURATION = 20;

    /**
     * Builds the client on first use, checking for null again inside the class lock, and returns
     * the stored instance after that. All three timeouts are 20 seconds, and the pool keeps up to
     * 10 idle connections alive for 20 seconds.
     */
    public static OkHttpClient getDefaultHttpClient(){
        if (httpClient == null) {
            synchronized (RestClientUtils.class) {
                if (httpClient == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
                    builder.readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
                    builder.writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS);
                    builder.connectionPool(new ConnectionPool(DEF_MAX_CONNECTION_COUNT, DEF_KEEP_ALIVE_DURATION, TimeUnit.SECONDS));
                    httpClient = builder.build();
                }
            }
        }
        return httpClient;
    }

    public static Response getHttpConnection(final RequestExecutor.Method method, final Uri url, final RequestBody body, final Map<String, String> headers) throws IOException {
        // Passes false as the last Api argument; sendHeadRequest is the only helper here that
        // passes true.
        return Api.getInstance().getHttpConnection(method, url, body, headers, false);
    }

    public static Response getHttpConnection(final Uri url, final Map<String, String> headers) throws IOException {
        return getHttpConnection(RequestExecutor.Method.GET, url, null, headers);
    }

    /**
     * Discards the Response that the call returns.
     */
    public static void sendHeadRequest(final Uri url) throws IOException {
        Api.getInstance().getHttpConnection(RequestExecutor.Method.HEAD, url, null, null, true);
    }

    /**
     * Accepts null, so callers can close in a finally block whether or not a response was
     * produced.
     */
    public static void close(final Response response) {
        if (response != null) {
            response.close();
        }
    }

}
