/*
 * Provides one process-wide OkHttp client that runs prepared requests synchronously. The first
 * getInstance call picks, through its flag, which of two configurations to build. Both turn off
 * redirect following, SSL redirects and retry on connection failure, and both use DnsAdapter, a
 * pooled connection set and basic logging. They differ only in timeouts and in a per-host
 * dispatcher limit. For SDK requests, execute swaps the body for one held in memory and closes the
 * network response.
 */
package com.lanvilor.sdk.client;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

final public class SpringTemplateRestClient implements IRestClient {

    private static final String TAG = "HttpClient";

    private static final int CONNECTION_TIMEOUT = 20;
    private static final int READ_TIMEOUT = 60;
    private static final int WRITE_TIMEOUT = 60;

    private static final int CONNECTION_TIMEOUT_FOR_TEST = 10;
    private static final int READ_TIMEOUT_FOR_TEST = 10;
    private static final int WRITE_TIMEOUT_FOR_TEST = 10;

    private static final int DEF_MAX_CONNECTION_COUNT = 10;
    /**
     * Milliseconds, which matches the TimeUnit passed to ConnectionPool.
     */
    private static final int DEF_KEEP_ALIVE_DURATION = 20 * 1000;// duration in ms

    private OkHttpClient client;
    private static IRestClient sInstance = null;
    /**
     * Fixed in the constructor; execute takes the same steps for both values.
     */
    private boolean isDefaultClient;

    /**
     * Read only while the constructor builds the connection pool.
     */
    private long mKeepAliveDuration = DEF_KEEP_ALIVE_DURATION;

    private SpringTemplateRestClient(boolean isDefaultClient) {
        client = null;
        this.isDefaultClient = isDefaultClient;
        if(isDefaultClient){
            client = createHttpClient();
        }else{
            client = createHttpClient2();
        }
    }

    /**
     * Double-checked lazy creation: the flag matters only on the first call, and later calls
     * return the existing instance whatever they pass. The no-argument overload asks for the
     * non-default configuration.
     */
    public static IRestClient getInstance(boolean isDefaultClient) {
        if (sInstance == null) {
            synchronized (SpringTemplateRestClient.class) {
                if (sInstance == null) {
                    sInstance = new SpringTemplateRestClient(isDefaultClient);
                }
            }
        }
        return sInstance;
    }

    public static IRestClient getInstance(){
        return getInstance(false);
    }

    @Deprecated
    @Override
    public synchronized void setKeepAliveDuration(final long keepAliveDuration) {
        // Values of zero or below reset the field to the 20-second default; a value equal to the
        // current one leaves it unchanged.
        if (mKeepAliveDuration != keepAliveDuration) {
            if (keepAliveDuration > 0) {
                mKeepAliveDuration = keepAliveDuration;
            } else {
                mKeepAliveDuration = DEF_KEEP_ALIVE_DURATION;
            }
        }
    }

    @Override
    public Response execute(final Request request, boolean isSdkRequest) throws IOException {
        if(isDefaultClient){
            Response response = client.newCall(request).execute();
            if(isSdkRequest)
                return readResponse(response);
            else return response;
        }
        else{
            Response response = client.newCall(request).execute();
            if(isSdkRequest)
                return readResponse(response);
            else return response;
        }

    }

    /**
     * Reads the bytes from the response body into memory and returns a response backed by them.
     */
    private Response readResponse(Response response) throws IOException {
        // The finally closes the network response whether or not building the in-memory copy
        // succeeds, releasing the connection to the pool.
        try {
            // Read the bytes from them, and use them as the new response body.
            ResponseBody responseBody = response.body();
            ResponseBodyBytes readableResponseBody = new ResponseBodyBytes(responseBody);
            Response.Builder newBuilder = response.newBuilder();
            return newBuilder.body(readableResponseBody).build();
        } finally {
            response.close();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Evicts idle pooled connections when this object is collected, then drops the client
        // reference.
        if (client != null) {
            client.connectionPool().evictAll();
            client = null;
        }
        super.finalize();
    }

    private OkHttpClient createHttpClient() {

        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Uses 10-second connect, read and write timeouts and the default dispatcher limits.
        final OkHttpClient.Builder b = getDefaultHttpClientBuilder();
        b.dns(new DnsAdapter());
        b.connectionPool(new ConnectionPool(DEF_MAX_CONNECTION_COUNT, mKeepAliveDuration, TimeUnit.MILLISECONDS));
        b.addInterceptor(logging);
        b.connectTimeout(CONNECTION_TIMEOUT_FOR_TEST, TimeUnit.SECONDS);
        b.readTimeout(READ_TIMEOUT_FOR_TEST, TimeUnit.SECONDS);
        b.writeTimeout(WRITE_TIMEOUT_FOR_TEST, TimeUnit.SECONDS);

        return b.build();
    }

    private OkHttpClient createHttpClient2() {

        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        final OkHttpClient.Builder b = getDefaultHttpClientBuilder();
        b.dns(new DnsAdapter());
        b.connectionPool(new ConnectionPool(DEF_MAX_CONNECTION_COUNT, mKeepAliveDuration, TimeUnit.MILLISECONDS));
        b.addInterceptor(logging);
        // Uses a 20-second connect timeout and 60-second read and write timeouts.
        b.connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        b.readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
        b.writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS);

        // Allow up to DEF_MAX_CONNECTION_COUNT concurrent requests per host
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequestsPerHost(DEF_MAX_CONNECTION_COUNT);
        b.dispatcher(dispatcher);

        return b.build();
    }

    private OkHttpClient.Builder getDefaultHttpClientBuilder() {
        final OkHttpClient.Builder b = new OkHttpClient.Builder();
        // Redirect responses come back to the caller unfollowed, and OkHttp does not retry a
        // failed connection by itself.
        b.followRedirects(false);
        b.followSslRedirects(false);
        b.retryOnConnectionFailure(false);

        return b;
    }
}
