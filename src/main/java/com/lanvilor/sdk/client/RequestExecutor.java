/*
 * Sends REST requests through an IRestClient using two nested retry loops. The inner loop waits
 * for connectivity, checks that execution is allowed and the target host is online, builds and
 * optionally OAuth-signs the request, and retries after an IOException as the socket error
 * callback decides. The outer loop optionally checks the X-4s header, then asks the response
 * handler for an action: return the response, repeat, refresh the clock offset, follow a redirect,
 * or throw a status exception. The clock offset used for signing lives in a static AtomicLong and
 * is persisted in default SharedPreferences. A separate custom-request path follows 301, 302 and
 * 307 by itself and strips credential headers on cross-host or https-downgrade hops.
 */
package com.lanvilor.sdk.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanvilor.sdk.client.callbacks.DefaultExecutionCallback;
import com.lanvilor.sdk.client.callbacks.DefaultHttpResponseHandler;
import com.lanvilor.sdk.client.callbacks.DefaultSocketErrorCallback;
import com.lanvilor.sdk.client.callbacks.IExecutionCallback;
import com.lanvilor.sdk.client.callbacks.IHttpRequestHandler;
import com.lanvilor.sdk.client.callbacks.IHttpResponseHandler;
import com.lanvilor.sdk.client.callbacks.ISocketErrorCallback;
import com.lanvilor.sdk.exceptions.AuthenticationException;
import com.lanvilor.sdk.exceptions.BadResponseException;
import com.lanvilor.sdk.exceptions.IExceptionHandler;
import com.lanvilor.sdk.exceptions.NotAllowedConnectionException;
import com.lanvilor.sdk.exceptions.NotAllowedRequestExecution;
import com.lanvilor.sdk.exceptions.RestIOException;
import com.lanvilor.sdk.exceptions.RestJsonSyntaxException;
import com.lanvilor.sdk.exceptions.RestStatusCodeException;
import com.lanvilor.sdk.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthException;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Executor of REST, JSON API requests with automatically authentication of requests.
 * Create authorized requests and parsing response to Java JavaBeans and Exceptions.
 */
public class RequestExecutor {

    private static final String TAG = RequestExecutor.class.getSimpleName();

    /**
     * Appended as the first path segment by getRootApiUrl when includeVersion is true.
     */
    private static final String API_VERSION = "v1_2";
    /**
     * SharedPreferences key for the persisted clock offset; an absent key means no offset has been
     * measured yet.
     */
    private static final String KEY_REST_TIMESTAMP_DIFF = "rest_timestamp_diff";
    /**
     * Resolved against the "api" root and requested with HEAD only to read the server's Date
     * header.
     */
    private static final String PING_SUB_URL = "dev/ping.jsp";
    /**
     * A response counts as coming from the API server only if this header is present and
     * non-empty; it is checked only for requests with isCheckX4SHeader set.
     */
    private static final String HEADER_X4S = "X-4s";
    private static final String HEADER_LOCATION = "Location";
    /**
     * Optional alternate target sent with a redirect; it becomes the request's alt URI.
     */
    private static final String HEADER_XLOCATION = "X-Location";
    /**
     * The custom path starts at redirects = 0 and throws only when redirects is already 20, so at
     * most 20 hops are followed and a 21st redirect gives "Too many redirects: 21".
     */
    private static final int MAX_CUSTOM_REDIRECTS = 20;
    /**
     * Names are compared case-insensitively against request header keys in headersForRedirect.
     */
    private static final String[] CREDENTIAL_HEADERS = {"Authorization", "Proxy-Authorization", "Cookie"};

    // keeps diff between client DateTime and Server DateTime

    private static final AtomicLong mTimestampDiff = new AtomicLong(0);
    /**
     * Registered with ConnectivityUtils only after the monitor service reports it is connected.
     */
    private OnChangedConnectionStateCallback mOnChangedConnectionStateCallback
            = new OnChangedConnectionStateCallback();

    /**
     * The inner loop passes false as the cancel flag only for HEAD; createCustomHttpRequest
     * accepts only GET, POST and HEAD.
     */
    public enum Method {
        GET, POST, DELETE, HEAD, PUT
    }

    private static final IExecutionCallback DEFAULT_EXECUTION_CALLBACK = new DefaultExecutionCallback();
    /**
     * These defaults are consulted whenever a custom handler returns DEFAULT, so they must return
     * a concrete action themselves.
     */
    private static final ISocketErrorCallback DEFAULT_SOCKET_ERROR_CALLBACK = new DefaultSocketErrorCallback();
    private static final IHttpResponseHandler DEFAULT_HTTP_RESPONSE_HANDLER = new DefaultHttpResponseHandler();

    private final Context mContext;

    private final Gson gson = GsonFactory.getInstance();

    /**
     * Keyed by ApiHostInfo.getHostInfo() and guarded by its own monitor; it is read again each
     * time the connection state is about to be updated.
     */
    private final HashMap<String, ApiHostInfo> mApiSubDomains
            = new HashMap<>();
    /**
     * Shared by buildRequest, prepareApiHost and the connection callback, which rewrites its
     * domain when the live API host changes.
     */
    private final Options mOptions = new Options();
    private IRestClient mClient = null;
    /**
     * When null, failures are only rethrown, without notification.
     */
    private IExceptionHandler mExceptionHandler;
    private IExecutionCallback mExecutionCallback = DEFAULT_EXECUTION_CALLBACK;
    private ISocketErrorCallback mSocketErrorCallback = DEFAULT_SOCKET_ERROR_CALLBACK;
    /**
     * When null, requests go out without a pre-send hook.
     */
    private IHttpRequestHandler mHttpRequestHandler;
    private IHttpResponseHandler mHttpResponseHandler = DEFAULT_HTTP_RESPONSE_HANDLER;
    private final AuthenticationHolder mAuthenticationHolder;

    public RequestExecutor(Context context, IRestClient client,
                           AuthenticationHolder authData) {
        // The application context is kept so the executor does not hold on to a shorter-lived
        // context.
        mContext = context.getApplicationContext();
        mClient = client;
        mAuthenticationHolder = authData;
        mExceptionHandler = null;

        mOptions.setKeepAliveDuration(10);
        mOptions.setClientVersion(Utils.getVersionNumber(mContext));

        // The callback is set and a state update is forced only after the service connects,
        // because ConnectivityUtils has nothing to attach it to before then.
        ConnectivityUtils.initConnectionMonitorService(mContext, new ConnectivityUtils.ConnectivityCallback() {
            @Override
            public void onServiceConnected() {
                ConnectivityUtils.setServiceCallback(mOnChangedConnectionStateCallback);
                ConnectivityUtils.updateConnectionState();
            }
        });
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The response is rejected unless its Content-Type starts with "application/json" and it has a
     * body. Gson then maps the body to responseClass. Gson syntax errors become
     * RestJsonSyntaxException, and read failures become RestIOException.
     */
    public <T> T execute(Sdk4Request request, Class<T> responseClass)
            throws RestIOException, RestStatusCodeException, RestJsonSyntaxException, NotAllowedConnectionException, NotAllowedRequestExecution {
        Response response = execute(request);
        try {
            String mimeType = HttpUtils.getContentType(response);
            if (!mimeType.startsWith("application/json")) {
                throw new BadResponseException(new JsonSyntaxException("Bad response content type: " + mimeType));
            }

            InputStream responseBodyContent = HttpUtils.getBodyContent(response);
            if (responseBodyContent == null) {
                throw new BadResponseException(new JsonSyntaxException("No response content"));
            }
            InputStreamReader reader = new InputStreamReader(responseBodyContent);
            try {
                return gson.fromJson(reader, responseClass);
            } finally {
                // Both the stream and its reader are closed even when parsing throws.
                Utils.closeStream(responseBodyContent);
                Utils.closeStream(reader);
            }
        } catch (JsonSyntaxException e) {
            throw new RestJsonSyntaxException(e);
        } catch (IOException e) {
            throw new RestIOException(e);
        }
    }

    /**
     * Any exception from the pipeline is first passed to the exception handler, if one is set, and
     * then rethrown unchanged; the precise rethrow keeps the declared exception types.
     */
    public Response execute(Sdk4Request request)
            throws RestIOException, RestStatusCodeException, NotAllowedConnectionException, NotAllowedRequestExecution {
        try {
            return executeAndHandleHttpErrors(request);
        } catch (Exception e) {
            callbackException(e);
            throw e;
        }
    }

    /**
     * A null or empty subDomain selects the base domain; otherwise Options maps the sub-domain to
     * its host.
     */
    public String getRootHost(String subDomain) {
        return !TextUtils.isEmpty(subDomain)
                ? Options.getApiHost(subDomain)
                : Options.getBaseDomain();
    }

    public Uri getRootApiUrl(String subDomain, boolean includeVersion) {
        final Uri.Builder uri = Uri.EMPTY.buildUpon()
                .scheme("https")
                .authority(getRootHost(subDomain));
        if (includeVersion) {
            uri.appendEncodedPath(API_VERSION);
        }
        return uri.build();
    }

    /**
     * The first entry for a host name wins, except that a required entry replaces a non-required
     * one; a required entry is never replaced, and duplicates are ignored.
     */
    public void addSubDomain(ApiHostInfo hostInfo) {
        ApiHostInfo oldHost;
        synchronized (mApiSubDomains) {
            oldHost = mApiSubDomains.get(hostInfo.getHostInfo());
            if (oldHost == null || (!oldHost.isRequired() && hostInfo.isRequired())) {
                mApiSubDomains.put(hostInfo.getHostInfo(), hostInfo);
            }
        }
    }

    public void setKeepAliveDuration(long keepAliveDuration) {
        // The client is reconfigured only when the value actually changes.
        if (mOptions.getKeepAliveDuration() != keepAliveDuration) {
            mOptions.setKeepAliveDuration(keepAliveDuration);
            mClient.setKeepAliveDuration(keepAliveDuration);
        }
    }

    /**
     * attempt counts loop trips and is passed to the response handler. There is no attempt cap:
     * the loop ends only when an action returns the response or an exception is thrown. When X-4s
     * is missing, the request retries only if it can switch to its alternate URI; otherwise
     * BadResponseException propagates.
     */
    private Response executeAndHandleHttpErrors(Sdk4Request request)
            throws RestIOException, NotAllowedConnectionException,
            RestStatusCodeException, NotAllowedRequestExecution {
        int attempt = 0;
        while (true) {
            Response response = executeAndHandleSocketErrors(request);
            boolean bad = false;
            if (request.isCheckX4SHeader()) {
                try {
                    checkX4SHeader(response);
                } catch (BadResponseException e) {
                    if (!request.switchToAltUri()) {
                        throw e;
                    }
                    bad = true;
                }
            }
            if (!bad) {
                // A DEFAULT answer from the custom handler is delegated to the built-in handler.
                IHttpResponseHandler.Action action = mHttpResponseHandler.onResponse(response, request, attempt);
                if (action == IHttpResponseHandler.Action.DEFAULT) {
                    action = DEFAULT_HTTP_RESPONSE_HANDLER.onResponse(response, request, attempt);
                }
                switch (action) {
                    case SUCCESS:
                        return response;
                    case REPEAT:
                        Log.i(TAG, "Repeating request");
                        break;
                    case UPDATE_TIMESTAMP:
                        Log.i(TAG, "Updating timestamp");
                        updateTimestampDiff();
                        break;
                    // If the request does not handle redirects, the 3xx response is handed back to
                    // the caller, as resolveRedirect relies on.
                    case REDIRECT:
                        if (request.isHandleRedirect()) {
                            Log.i(TAG, "Redirect");
                            handleRedirect(request, response);
                            break;
                        }
                        return response;
                    case IGNORE:
                        Log.w(TAG, "Handler returned IGNORE action while executing response");
                        return response;
                    case THROW_EXCEPTION:
                        // This always throws, so control never falls into the DEFAULT case below.
                        throwRestStatusCodeException(response);
                    case DEFAULT:
                        throw new IllegalStateException("Default handler must not return DEFAULT action");
                    default:
                        throw new IllegalStateException("Wrong Action");
                }
            }
            // Each discarded response is closed before the next attempt; responses returned to the
            // caller are left open for the caller to close.
            response.close();
            attempt++;
        }
    }

    /**
     * Mutates the request in place, so the next trip of the outer loop sends it to the new URI.
     * Accept is widened and Content-Type removed for the follow-up request.
     */
    private void handleRedirect(Sdk4Request request, Response response) {
        String location = response.header(HEADER_LOCATION);
        if (location == null) {
            throw new IllegalArgumentException(
                    "Expected to handle redirect, but Location header is absent"
            );
        }
        request.setUri(Uri.parse(location));
        String xLocation = response.header(HEADER_XLOCATION);
        // The alternate URI is replaced only when X-Location is non-empty; otherwise the old one
        // stays.
        if (!TextUtils.isEmpty(xLocation)) {
            request.setAltUri(Uri.parse(xLocation));
        }
        request.getHttpParameters().put("Accept", "*/*");
        request.getHttpParameters().remove("Content-Type");
    }

    private static void checkX4SHeader(Response response)
            throws BadResponseException {
        final String header = response.header(HEADER_X4S);
        if (TextUtils.isEmpty(header)) {
            throw new BadResponseException(
                    new IllegalArgumentException("Response from non-API server")
            );
        }
    }

    /**
     * Always throws: the exception built from the response, or RestIOException if reading the
     * response fails. For an AuthenticationException, the stored auth token is reset first.
     */
    private void throwRestStatusCodeException(Response response)
            throws RestStatusCodeException, RestIOException {
        try {
            throw RestStatusCodeException.fromResponse(response);
        } catch (IOException e) {
            throw new RestIOException(e);
        } catch (AuthenticationException e) {
            getAuthenticationHolder().resetAuthToken();
            throw e;
        }
    }

    /**
     * Each attempt re-waits for connectivity, rechecks permission and host reachability, and
     * rebuilds the request, so changes made by the request handler and a fresh OAuth signature
     * apply to each attempt. A required host that is offline fails with
     * NotAllowedConnectionException(403) before anything is sent.
     */
    private Response executeAndHandleSocketErrors(Sdk4Request request)
            throws RestIOException, NotAllowedConnectionException, RestStatusCodeException,
            NotAllowedRequestExecution {
        int attempt = 0;
        while (true) {
            ConnectivityUtils.waitConnectionState();

            mExecutionCallback.checkAllowExecution(request);

            final String apiHost = getOptions().prepareApiHost(request.getRequestUri());

            if (ConnectivityUtils.isApiHostRequired(apiHost)
                && !ConnectivityUtils.isOnline(apiHost, true)) {
                throw new NotAllowedConnectionException(403);
            }

            if (mHttpRequestHandler != null) {
                mHttpRequestHandler.onRequest(request);
            }

            Request builtRequest = buildRequest(request);

            if (request.isSignRequest()) {
                builtRequest = signRequest(request.useTokenForSign(), builtRequest);
            }

            try {
                boolean useCancel = request.getMethod() != Method.HEAD;
                return mClient.execute(builtRequest, useCancel);
            } catch (IOException e) {
                Log.e(TAG,
                        "Uri: " + request.getRequestUri()
                                + " Try #" + attempt + " failed: " + e.getMessage()
                );
                // As in the outer loop, DEFAULT falls back to the built-in socket error callback.
                ISocketErrorCallback.Action action = mSocketErrorCallback.onException(request, e, attempt);
                if (action == ISocketErrorCallback.Action.DEFAULT) {
                    action = DEFAULT_SOCKET_ERROR_CALLBACK.onException(request, e, attempt);
                }
                switch (action) {
                    case REPEAT:
                        // Before the retry, the host's cached state is invalidated so the next
                        // waitConnectionState and isOnline checks re-evaluate it.
                        ConnectivityUtils.invalidateApiHost(apiHost);
                        break;
                    case THROW_EXCEPTION:
                        throw new RestIOException(e);
                    case DEFAULT:
                        throw new IllegalStateException("Default handler must not return DEFAULT action");
                    default:
                        throw new IllegalStateException("Wrong Action");
                }
            }
            attempt++;
        }
    }

    /**
     * Redirect handling is turned off and the X-4s check turned on, so a 3xx from an API server
     * comes back raw. A 301, 302 or 307 yields its Location. Any other code, including a success
     * code, ends in a status exception.
     */
    public Uri resolveRedirect(Uri uri, boolean usePublicHeaders)
            throws RestIOException, NotAllowedConnectionException,
            RestStatusCodeException, NotAllowedRequestExecution {

        final Sdk4Request request = new Sdk4Request(uri, Method.GET, getAuthenticationHolder());
        request.setPublicRequest(usePublicHeaders);
        request.setHandleRedirect(false);
        request.setCheckX4SHeader(true);
        final Response response = executeAndHandleHttpErrors(request);

        int responseCode = response.code();
        switch (responseCode) {
            case 301:
            case 302:
            case 307:
                String location = response.header(HEADER_LOCATION);
                response.close();
                if (location == null) {
                    throw new IllegalArgumentException(
                            "Expected to handle redirect, but Location header is absent"
                    );
                }
                return Uri.parse(location);
            default:
                throwRestStatusCodeException(response);
                // This line will never be achieved
                return null;
        }
    }

    /**
     * A new consumer is made on each call with the current clock offset, which may trigger the
     * ping in getTimestampDiff.
     */
    private OAuthConsumer getOAuthConsumer()
            throws NotAllowedConnectionException, RestIOException,
            RestStatusCodeException, NotAllowedRequestExecution {

        return new OkHttpOAuthConsumer(
                getAuthenticationHolder().getRestConsumerKey(),
                getAuthenticationHolder().getRestConsumerKeySecret(),
                getTimestampDiff());
    }

    private Request buildRequest(Sdk4Request request)
            throws NotAllowedConnectionException, RestIOException, RestStatusCodeException {
        return request.buildRequest(mOptions);
    }

    /**
     * The token string is read as a URI query, so it must have the form
     * "oauth_token=a&oauth_token_secret=b", which gives token a and secret b. Without a token, or
     * with withToken false, only the consumer key signs. OAuthException is rethrown unchecked.
     */
    public Request signRequest(boolean withToken, Request request)
            throws NotAllowedConnectionException, RestIOException, RestStatusCodeException, NotAllowedRequestExecution {

        final OAuthConsumer oauthConsumer = getOAuthConsumer();
        final String token = withToken ? getAuthenticationHolder().getAuthToken() : null;

        if (token != null) {
            final Uri uri = Uri.parse("scheme://domain?" + token);
            oauthConsumer.setTokenWithSecret(uri.getQueryParameter("oauth_token"),
                    uri.getQueryParameter("oauth_token_secret"));
        }
        try {
            return (Request) oauthConsumer.sign(request).unwrap();
        } catch (OAuthException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resetting the offset to 0, which also clears the preference, makes the check inside the lock
     * true for the first thread. Threads that waited on the lock then see a non-zero value and
     * skip the ping. Example: local time 1,000,000 ms and server Date 998,000 ms give an offset of
     * 2000. A missing or unparseable Date leaves the offset at 0, so the next getTimestampDiff
     * pings again.
     */
    private void updateTimestampDiff()
            throws NotAllowedConnectionException, RestIOException, RestStatusCodeException,
            NotAllowedRequestExecution {

        setTimestampDiff(0);
        // Potentially long network access, it blocks one thread at a time
        synchronized (this) {
            if (mTimestampDiff.get() == 0) {
                final Uri uri =
                        getRootApiUrl("api", false)
                                .buildUpon()
                                .scheme("https")
                                .appendEncodedPath(PING_SUB_URL)
                                .build();
                final Response response = executeAndHandleHttpErrors(
                        new Sdk4Request(uri, Method.HEAD));
                String date = response.header("Date");
                if (date != null) {
                    try {
                        final Date dateTime;
                        // SimpleDateFormat is not thread-safe, so parsing is serialized on the
                        // shared instance.
                        synchronized (JSON_DATE_FORMAT) {
                            dateTime = JSON_DATE_FORMAT.parse(date);
                        }
                        setTimestampDiff(System.currentTimeMillis() - dateTime.getTime());
                    } catch (ParseException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * RFC 1123 style HTTP Date pattern; Locale.US keeps day and month names in English whatever
     * the device locale.
     */
    private static final SimpleDateFormat JSON_DATE_FORMAT =
            new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss ZZZZ", Locale.US);

    /**
     * 0 means unknown: it removes the stored key instead of storing 0, so a true zero offset is
     * never cached and is measured again on the next read.
     */
    public void setTimestampDiff(long diff) {
        mTimestampDiff.set(diff);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (diff != 0) {
            sharedPref.edit().putLong(KEY_REST_TIMESTAMP_DIFF, diff).apply();
        } else {
            sharedPref.edit().remove(KEY_REST_TIMESTAMP_DIFF).apply();
        }
    }

    /**
     * Lookup order is the in-memory value, then the persisted value, then a blocking network ping.
     * The in-memory value is static and shared by every executor.
     */
    public long getTimestampDiff()
            throws NotAllowedConnectionException, RestIOException,
            RestStatusCodeException, NotAllowedRequestExecution {

        if (mTimestampDiff.get() == 0) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            if (sharedPref.contains(KEY_REST_TIMESTAMP_DIFF)) {
                mTimestampDiff.set(sharedPref.getLong(KEY_REST_TIMESTAMP_DIFF, 0));
            } else {
                updateTimestampDiff();
            }
        }
        return mTimestampDiff.get();
    }

    private void callbackException(Exception e) {
        if (mExceptionHandler != null) {
            mExceptionHandler.handle(e);
        }
    }

    private class OnChangedConnectionStateCallback implements ConnectionMonitorService.OnChangedConnectionStateCallback {
        @Override
        public void OnChangeLiveApiHost(String host, InetAddress inetAddress) {
            final String altApiHost = ConnectivityUtils.useAltApiHost()
                    ? ConnectivityUtils.getAltApiHost()
                    : null;
            String domain = TextUtils.isEmpty(altApiHost) ? null : Options.extractHostName(altApiHost);
            mOptions.setDomain(domain);
        }

        @Override
        public void OnChangeConnectionState(int type, int subType) {
            // Local broadcast carrying the raw connection type and subtype as extras.
            Intent intent = new Intent("connection_4shared_state_changed");
            intent.putExtra("connection_4shared_type", type);
            intent.putExtra("connection_4shared_subtype", subType);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        @Override
        public void OnBeforeUpdateConnectionState() {
            // Rebuilds the monitored host list from scratch: the "api" host as required, then
            // every registered sub-domain with its own required flag.
            ConnectivityUtils.clearApiHosts();
            ConnectivityUtils.addApiHost(new ApiHostInfo(getRootHost("api"), true));
            synchronized (mApiSubDomains) {
                for (ApiHostInfo apiHostInfo : mApiSubDomains.values()) {
                    ConnectivityUtils.addApiHost(
                            new ApiHostInfo(
                                    getRootHost(apiHostInfo.getHostInfo()),
                                    apiHostInfo.isRequired()
                            ));
                }
            }
        }
    }

    /**
     * Returns the live Options instance, not a copy.
     */
    public Options getOptions() {
        return mOptions;
    }

    public void setExceptionHandler(IExceptionHandler handler) {
        mExceptionHandler = handler;
    }

    public void setExecutionCallback(IExecutionCallback executionCallback) {
        mExecutionCallback = executionCallback;
    }

    public void setSocketErrorCallback(ISocketErrorCallback callback) {
        mSocketErrorCallback = callback;
    }

    public void setHttpRequestHandler(IHttpRequestHandler handler) {
        this.mHttpRequestHandler = handler;
    }

    public void setHttpResponseHandler(IHttpResponseHandler handler) {
        this.mHttpResponseHandler = handler;
    }

    /**
     * Sends directly through the client, without the connectivity wait, signing, retry loops or
     * exception handler.
     */
    private Response executeCustomHttpRequest(final Request request, boolean withConnectionChecking)
            throws IOException {
        return mClient.execute(request, withConnectionChecking);
    }

    /**
     * PUT and DELETE are rejected. When headers are given, they replace the builder's headers
     * entirely.
     */
    private Request createCustomHttpRequest(Method method, Uri uri, RequestBody body,
                                            Map<String, String> headers) {
        Request.Builder requestBuilder;
        switch (method) {
            case GET:
                requestBuilder = new Request.Builder().get().url(uri.toString());
                break;
            case POST:
                requestBuilder = new Request.Builder().post(body).url(uri.toString());
                break;
            case HEAD:
                requestBuilder = new Request.Builder().head().url(uri.toString());
                break;
            default:
                throw new IllegalArgumentException("Allow only GET and HEAD methods");
        }
        if (headers != null) {
            requestBuilder.headers(Headers.of(headers));
        }
        return requestBuilder.build();
    }

    /**
     * Starts the redirect count at 0 for the recursive overload.
     */
    public Response executeCustomHttpRequest(Method method, Uri uri, RequestBody body,
                                             Map<String, String> headers, boolean withConnectionChecking)
            throws IOException {
        return executeCustomHttpRequest(method, uri, body, headers, withConnectionChecking, 0);
    }

    private static Map<String, String> headersForRedirect(Uri from, Uri to, Map<String, String> headers) {
        if (headers == null) {
            return null;
        }
        boolean sameHost = from.getHost() != null && from.getHost().equalsIgnoreCase(to.getHost());
        boolean downgrade = "https".equalsIgnoreCase(from.getScheme()) && !"https".equalsIgnoreCase(to.getScheme());
        if (sameHost && !downgrade) {
            return headers;
        }
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            boolean credential = false;
            for (String name : CREDENTIAL_HEADERS) {
                if (name.equalsIgnoreCase(entry.getKey())) {
                    credential = true;
                    break;
                }
            }
            if (!credential) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Only 301, 302 and 307 are followed; every other code, including 303 and 308, is returned to
     * the caller. Each hop recurses with redirects + 1.
     */
    private Response executeCustomHttpRequest(Method method, Uri uri, RequestBody body,
                                              Map<String, String> headers, boolean withConnectionChecking,
                                              int redirects)
            throws IOException {
        Request request = createCustomHttpRequest(method, uri, body, headers);
        Response response = executeCustomHttpRequest(request, withConnectionChecking);

        int responseCode = response.code();
        switch (responseCode) {
            case 301:
            case 302:
            case 307:
                // Follow the redirect with the same method, body and headers
                String location = response.header(HEADER_LOCATION);
                if (TextUtils.isEmpty(location)) {
                    throw new IllegalArgumentException(
                            "Expected to handle redirect, but Location header is absent");
                }
                // The redirect response is closed before the limit check, so it is released even
                // when the limit throws.
                response.close();
                if (redirects >= MAX_CUSTOM_REDIRECTS) {
                    throw new ProtocolException("Too many redirects: " + (redirects + 1));
                }
                Uri target = Uri.parse(location);
                return executeCustomHttpRequest(method, target, body,
                        headersForRedirect(uri, target, headers), withConnectionChecking, redirects + 1);
        }
        return response;
    }

    public AuthenticationHolder getAuthenticationHolder() {
        return mAuthenticationHolder;
    }
}
