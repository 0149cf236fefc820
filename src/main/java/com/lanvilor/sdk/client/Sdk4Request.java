/*
 * Holds everything needed for one HTTP call to the server and turns it into an OkHttp Request
 * through buildRequest. That includes a primary and an optional alternative URI, the method,
 * parameters, headers, an optional body and signing flags. The caller sets fields with setters;
 * buildRequest then hands off by method to a private builder that picks the URL and body, merges
 * default headers into the shared header builder, and forces a network fetch. The retry counters
 * and the alternative-URI flag change when they are queried, so one instance keeps state across
 * repeated attempts. Defaults written into the header builder also remain there for later builds.
 */
package com.lanvilor.sdk.client;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;

public class Sdk4Request {

    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    public static final String HEADER_CONNECTION = "Connection";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_RANGE = "Content-Range";
    public static final String HEADER_USER_AGENT = "User-Agent";
    public static final String HEADER_RANGE = "Range";
    public static final String HEADER_PASSWORD_PROTECTION = "Password-Protection";

    private static final String HEADER_CLIENT_UNIQUE_ID = "Client-Unique-ID";
    /**
     * Unlike the other header names this one is lower camel case; useDefaultsForRequest sends it
     * only when the option is enabled.
     */
    private static final String HEADER_ALLOW_ABUSIVE_CONTENT = "allowAbusiveContent";
    private static final String HEADER_X_CLIENT_VERSION = "X-Client-Version";

    public static final String USER_AGENT_ANDROID = "Android";
    public static final String CONTENT_TYPE_URLENCODED = "application/x-www-form-urlencoded";
    public static final String CONTENT_TYPE_APPLICATION_OCTET_STREAM = "application/octet-stream";
    public static final String ACCEPT_JSON = "application/json";
    public static final String CONNECTION_CLOSE = "close";
    public static final String CONNECTION_KEEP_ALIVE = "Keep-Alive";
    public static final String ACCEPT_ENCODING_GZIP = "gzip";

    /**
     * When null, useTokenForSign returns false and no client ID header can be added.
     */
    private AuthenticationHolder authenticationHolder = null;
    private Uri uri;
    private String sourceId;
    private RequestExecutor.Method method;
    private HttpParameters httpParameters = new HttpParameters();
    private Headers.Builder httpHeaders = new Headers.Builder();
    /**
     * The constructor overwrites this default, so its value reflects whether a holder was passed
     * unless changed later with setSignRequest.
     */
    private boolean signRequest = true;
    private boolean publicRequest = false;
    private boolean isAuthRequest = false;
    private boolean useAltUri = false;
    private boolean handleRedirect = true;
    private boolean checkX4SHeader = false;

    /**
     * Each counter is the number of retries still allowed for that kind of failure; the default of
     * 1 permits one retry each.
     */
    private int tryCountOnUnauthorized = 1;
    private int tryCountOnBadRequest = 1;
    private int tryCountOnSocketError = 1;

    private RequestBody requestBody;
    private Uri altUri;

    /**
     * Signing is turned on only when a holder is given; passing null yields an unsigned request.
     */
    public Sdk4Request(Uri uri, RequestExecutor.Method method, AuthenticationHolder authenticationHolder) {
        this.uri = uri;
        this.method = method;
        this.authenticationHolder = authenticationHolder;
        setSignRequest(authenticationHolder != null);
    }

    /**
     * A request built this way has no holder, so it is unsigned, public, and never gets a client
     * ID header.
     */
    public Sdk4Request(Uri uri, RequestExecutor.Method method) {
        this(uri, method, null);
        setPublicRequest(true);
    }

    public boolean isAuthRequest() {
        return isAuthRequest;
    }

    public void setAuthRequest(boolean authRequest) {
        isAuthRequest = authRequest;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getAltUri() {
        return altUri;
    }

    public void setAltUri(Uri altUri) {
        this.altUri = altUri;
    }

    public boolean isUseAltUri() {
        return useAltUri;
    }

    public void setUseAltUri(boolean useAltUri) {
        this.useAltUri = useAltUri;
    }

    /**
     * Switches at most once: the first call sets the flag only if an alternative URI exists and
     * reports that result, and any call made after the flag is set returns false. Example: with
     * altUri set, the first call returns true and the second false; with altUri null, every call
     * returns false.
     */
    public boolean switchToAltUri() {
        if (!isUseAltUri()) {
            setUseAltUri(getAltUri() != null);
            return isUseAltUri();
        }
        return false;
    }

    public boolean isCheckX4SHeader() {
        return checkX4SHeader;
    }

    public void setCheckX4SHeader(boolean checkX4SHeader) {
        this.checkX4SHeader = checkX4SHeader;
    }

    /**
     * Falls back to the primary URI when the flag is set but altUri is null, such as after
     * setAltUri(null).
     */
    public Uri getRequestUri() {
        if (isUseAltUri() && getAltUri() != null) {
            return getAltUri();
        }
        return getUri();
    }

    public RequestExecutor.Method getMethod() {
        return method;
    }

    public void setMethod(RequestExecutor.Method method) {
        this.method = method;
    }

    public AuthenticationHolder getAuthenticationHolder() {
        return authenticationHolder;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * All four conditions must hold. With no setters called, the three-argument constructor with a
     * non-null holder gives true, and the two-argument constructor always gives false.
     */
    public boolean useTokenForSign() {
        return isSignRequest() && !isPublicRequest() && !isAuthRequest() && getAuthenticationHolder() != null;
    }

    /**
     * Uses up one attempt while the counter is positive. With the default of 1, the first call
     * returns true and every later call returns false; a counter set to zero or below returns
     * false at once.
     */
    public boolean tryRetryOnUnauthorized() {
        if (tryCountOnUnauthorized > 0) {
            tryCountOnUnauthorized--;
            return true;
        }
        return false;
    }

    public void setTryCountOnUnauthorized(int tryCountOnUnauthorized) {
        this.tryCountOnUnauthorized = tryCountOnUnauthorized;
    }

    /**
     * Same countdown as tryRetryOnUnauthorized, using its own counter.
     */
    public boolean tryRetryOnBadRequest() {
        if (tryCountOnBadRequest > 0) {
            tryCountOnBadRequest--;
            return true;
        }
        return false;
    }

    public void setTryCountBadRequest(int tryCountOnBadRequest) {
        this.tryCountOnBadRequest = tryCountOnBadRequest;
    }

    /**
     * Same countdown as tryRetryOnUnauthorized, using its own counter.
     */
    public boolean tryRetryOnSocketError() {
        if (tryCountOnSocketError > 0) {
            tryCountOnSocketError--;
            return true;
        }
        return false;
    }

    public void setTryCountOnSocketError(int tryCountOnSocketError) {
        this.tryCountOnSocketError = tryCountOnSocketError;
    }

    public void setHandleRedirect(boolean handleRedirect) {
        this.handleRedirect = handleRedirect;
    }

    public boolean isHandleRedirect() {
        return handleRedirect;
    }

    public boolean isPublicRequest() {
        return publicRequest;
    }

    public void setPublicRequest(boolean publicRequest) {
        this.publicRequest = publicRequest;
    }

    public boolean isSignRequest() {
        return signRequest;
    }

    public void setSignRequest(boolean signRequest) {
        this.signRequest = signRequest;
    }

    public void setRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    public void setHttpParameters(HttpParameters httpParameters) {
        this.httpParameters = httpParameters;
    }

    public HttpParameters getHttpParameters() {
        return httpParameters;
    }

    /**
     * Returns the live builder, so edits made through it and the defaults that buildRequest adds
     * carry over to later builds.
     */
    public Headers.Builder getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(Headers.Builder httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    /**
     * The method-specific builder is created first, then the defaults are merged and the full
     * header set replaces whatever the builder held. FORCE_NETWORK skips any HTTP cache; a method
     * outside the five cases throws IllegalArgumentException.
     */
    public Request buildRequest(final Options options) {
        Request.Builder builder;
        switch (method) {
            case GET:
                builder = buildGet(options);
                break;
            case POST:
                builder = buildPost(options);
                break;
            case DELETE:
                builder = buildDelete(options);
                break;
            case PUT:
                builder = buildPut(options);
                break;
            case HEAD:
                builder = buildHead(options);
                break;
            default:
                throw new IllegalArgumentException("Wrong method");
        }
        // Must run before headers(...) so the defaults are included in the built Headers.
        useDefaultsForRequest(options);
        builder.headers(httpHeaders.build());
        builder.cacheControl(CacheControl.FORCE_NETWORK);
        return builder.build();
    }

    /**
     * Only the password is Base64-encoded, without line breaks; the user name stays plain.
     * Example: user "a" and password "b" give "a:Yg==". Calling this again replaces any earlier
     * value.
     */
    public void addPasswordProtection(final String userName, final String password) {
        final byte[] bytesOfAuthStr = password.getBytes();
        getHttpHeaders().set(Sdk4Request.HEADER_PASSWORD_PROTECTION,
                userName + ":" + Base64.encodeToString(bytesOfAuthStr, Base64.NO_WRAP));
    }

    /**
     * GET, DELETE and HEAD put every parameter into the query string and send no body.
     */
    private Request.Builder buildGet(final Options options) {
        final Request.Builder builder = new Request.Builder().get();
        builder.url(options.prepareUri(getUriWithQueryParameters()));
        return builder;
    }

    /**
     * With an explicit body, parameters go into the query string and the body is sent unchanged.
     * Without one, parameters become a form-encoded body and the URL carries none.
     */
    private Request.Builder buildPost(final Options options) {
        final Request.Builder builder = new Request.Builder();
        if (this.requestBody != null) {
            builder.url(options.prepareUri(getUriWithQueryParameters()));
            builder.post(this.requestBody);
        } else {
            builder.url(options.prepareUri(getRequestUri()));
            builder.post(httpParameters.toUrlEncodedFormEntity());
        }
        return builder;
    }

    /**
     * Unlike POST, the URL never carries the parameters; they are used only as the form body when
     * no explicit body is set.
     */
    private Request.Builder buildPut(final Options options) {
        final Request.Builder builder = new Request.Builder();
        builder.url(options.prepareUri(getRequestUri()));
        if (this.requestBody != null) {
            builder.put(this.requestBody);
        } else {
            builder.put(httpParameters.toUrlEncodedFormEntity());
        }
        return builder;
    }

    private Request.Builder buildDelete(final Options options) {
        final Request.Builder builder = new Request.Builder();
        builder.url(options.prepareUri(getUriWithQueryParameters()));
        builder.delete();
        return builder;
    }

    private Request.Builder buildHead(final Options options) {
        final Request.Builder builder = new Request.Builder();
        builder.url(options.prepareUri(getUriWithQueryParameters()));
        builder.head();
        return builder;
    }

    /**
     * Connection is set only if absent: "close" when the keep-alive duration is 0, otherwise
     * "Keep-Alive". User-Agent and Accept are always overwritten, while Content-Type falls back to
     * form encoding only when empty, so a value the caller set is kept.
     */
    private void useDefaultsForRequest(final Options options) {
        if (httpHeaders.get(HEADER_CONNECTION) == null) {
            if (options.getKeepAliveDuration() == 0) {
                httpHeaders.set(HEADER_CONNECTION, CONNECTION_CLOSE);
            } else {
                httpHeaders.set(HEADER_CONNECTION, CONNECTION_KEEP_ALIVE);
            }
        }

        if (options.isUseGZip()) {
            httpHeaders.set(HEADER_ACCEPT_ENCODING, ACCEPT_ENCODING_GZIP);
        }

        httpHeaders.set(HEADER_USER_AGENT, USER_AGENT_ANDROID);
        httpHeaders.set(HEADER_ACCEPT, ACCEPT_JSON);

        if (TextUtils.isEmpty(httpHeaders.get(HEADER_CONTENT_TYPE))) {
            httpHeaders.set(HEADER_CONTENT_TYPE, CONTENT_TYPE_URLENCODED);
        }

        // Because it is set only when the option is true, the header value is always the string
        // "true".
        if (options.isAllowAbusiveContent()) {
            httpHeaders.set(HEADER_ALLOW_ABUSIVE_CONTENT, String.valueOf(options.isAllowAbusiveContent()));
        }

        final String clientVersion = options.getClientVersion();
        if (!TextUtils.isEmpty(clientVersion)) {
            httpHeaders.set(HEADER_X_CLIENT_VERSION, clientVersion);
        }

        // The ID comes from the holder, so a request without a holder gets no such header even
        // when the option is on.
        if (options.isUseClientID()) {
            String clientID = getClientID();
            if (!TextUtils.isEmpty(clientID)) {
                httpHeaders.set(HEADER_CLIENT_UNIQUE_ID, clientID);
            }
        }
    }

    private String getClientID() {
        String clientID = null;
        if (authenticationHolder != null) {
            clientID = authenticationHolder.getClientID();
        }
        return clientID;
    }

    private Uri getUriWithQueryParameters() {
        final Uri.Builder builder = getRequestUri().buildUpon();
        // Values pass through getEncodedQueryParameter before appendQueryParameter; keys follow
        // the iteration order of keySet().
        for (final String key : httpParameters.keySet()) {
            builder.appendQueryParameter(
                    key, Sdk4Request.getEncodedQueryParameter(httpParameters.get(key)));
        }
        return builder.build();
    }

    /**
     * Returns the UTF-8 form encoding of the value, where a space becomes "+". If the charset is
     * unsupported the input comes back unchanged, and a null parameter makes URLEncoder throw
     * NullPointerException.
     */
    public static String getEncodedQueryParameter(String parameter) {
        String encodedParam = parameter;
        try {
            encodedParam = URLEncoder.encode(parameter, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return encodedParam;
    }
}
