/*
 * Base for the API request builders: it turns a relative path, an HTTP method and optional
 * parameters into an Sdk4Request aimed at the root URL of the current API subdomain, then hands it
 * to the shared RequestExecutor. Typed calls go through the five-argument execute, which builds
 * the URI and calls createRequest, where the locale default is added unless the caller already set
 * one. It then sets the public flag and the source id. The Response overloads return the raw
 * okhttp response instead. Subclasses can override getApiSubdomain, addApiVersionToUrl and
 * getSourceIdByUri to change where requests go and how they are tagged.
 */
package com.lanvilor.sdk.apis;

import android.net.Uri;
import android.text.TextUtils;

import com.lanvilor.sdk.client.ApiHostInfo;
import com.lanvilor.sdk.client.AuthenticationHolder;
import com.lanvilor.sdk.client.HttpParameters;
import com.lanvilor.sdk.client.HttpUtils;
import com.lanvilor.sdk.client.Options;
import com.lanvilor.sdk.client.RequestExecutor;
import com.lanvilor.sdk.client.Sdk4Request;
import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.exceptions.RestIOException;

import java.io.IOException;

import okhttp3.Response;

/**
 * Base request to perform api request.
 *
 */
public abstract class RequestBuilder {
    private static final String LIMIT = "limit";
    private static final String OFFSET = "offset";

    /**
     * Query key for the locale default; setDefaultParameters leaves it alone if the caller already
     * put one.
     */
    private static final String LOCALE = "locale";

    /**
     * Exclusive bounds used by isValidQuery and isValidOffset: a query can be at most 199
     * characters long and an offset can be 0 to 999.
     */
    static final int MAX_QUERY_LENGTH = 200;
    static final int MAX_OFFSET_LENGTH = 1000;

    /**
     * Read and written only through synchronized accessors, because setApiSubdomain can change it
     * while requests are being built.
     */
    private String apiSubdomain = "api";

    private final RequestExecutor requestExecutor;

    /**
     * Always throws, so every builder must be created through the public constructor with an
     * executor.
     */
    private RequestBuilder() {
        throw new UnsupportedOperationException("Disabled constructor");
    }

    public RequestBuilder(final RequestExecutor requestExecutor) {
        this.requestExecutor = requestExecutor;
    }

    protected RequestExecutor getRequestExecutor() {
        return requestExecutor;
    }

    protected synchronized String getApiSubdomain() {
        return apiSubdomain;
    }

    /**
     * Returns early when the value is unchanged (TextUtils.equals treats two nulls as equal). A
     * null or empty subdomain is stored but not registered with the executor.
     */
    public synchronized void setApiSubdomain(String apiSubdomain, boolean trustAllCertificates) {
        if (TextUtils.equals(this.apiSubdomain, apiSubdomain)) {
            return;
        }

        this.apiSubdomain = apiSubdomain;
        if (!TextUtils.isEmpty(apiSubdomain)) {
            getRequestExecutor().addSubDomain(new ApiHostInfo(apiSubdomain, trustAllCertificates));
        }
    }

    /**
     * Uses whatever getApiSubdomain returns at call time, so an override in a subclass redirects
     * every request built here.
     */
    protected Uri getRequestApiUrl(final String partOfUrl) {
        return getRequestApiUrl(partOfUrl, getApiSubdomain());
    }

    protected Uri getRequestApiUrl(final String partOfUrl, String apiSubdomain) {
        // The version segment is included when addApiVersionToUrl is true. partOfUrl is appended
        // as already encoded, so any reserved characters in an embedded id are not escaped here.
        final Uri uri = requestExecutor.getRootApiUrl(apiSubdomain, addApiVersionToUrl());
        return uri.buildUpon().appendEncodedPath(partOfUrl).build();
    }

    public AuthenticationHolder getAuthenticationHolder() {
        return requestExecutor.getAuthenticationHolder();
    }

    /**
     * Reading the body is wrapped so an IOException surfaces as RestIOException; the returned text
     * is trimmed.
     */
    public static String getStringResponse(final Response response) throws RestIOException {
        try {
            return HttpUtils.getBodyString(response).trim();
        } catch (IOException e) {
            throw new RestIOException(e);
        }
    }

    /**
     * Same as the five-argument form with isPublicRequest set to false.
     */
    protected <T> T execute(final String partOfUri,
                            final RequestExecutor.Method method,
                            final HttpParameters params,
                            final Class<T> clazz) throws ForsharedSdkException {
        return execute(partOfUri, method, params, false, clazz);
    }

    /**
     * Same as the five-argument form with isPublicRequest set to true.
     */
    protected <T> T executeAsPublic(final String partOfUri,
                                    final RequestExecutor.Method method,
                                    final HttpParameters params,
                                    final Class<T> clazz) throws ForsharedSdkException {
        return execute(partOfUri, method, params, true, clazz);
    }

    protected <T> T execute(final String partOfUri,
                            final RequestExecutor.Method method,
                            final HttpParameters params,
                            boolean isPublicRequest,
                            final Class<T> clazz) throws ForsharedSdkException {
        final Uri uri = getRequestApiUrl(partOfUri);
        final Sdk4Request request = createRequest(uri, method, params);
        request.setPublicRequest(isPublicRequest);
        request.setSourceId(getSourceIdByUri(uri));
        return execute(request, clazz);
    }

    /**
     * Single point where typed requests reach the executor.
     */
    protected <T> T execute(Sdk4Request request, Class<T> clazz) throws ForsharedSdkException {
        return requestExecutor.execute(request, clazz);
    }

    /**
     * Leaves the public flag unset and returns the okhttp Response, which the caller must close.
     */
    protected Response execute(final String partOfUri,
                               final RequestExecutor.Method method,
                               final HttpParameters params) throws ForsharedSdkException {
        final Uri uri = getRequestApiUrl(partOfUri);
        final Sdk4Request request = createRequest(uri, method, params);
        request.setSourceId(getSourceIdByUri(uri));
        return execute(request);
    }

    protected Response execute(Sdk4Request request) throws ForsharedSdkException {
        return requestExecutor.execute(request);
    }

    protected Sdk4Request createRequest(final Uri uri,
                                        final RequestExecutor.Method method,
                                        final HttpParameters params) {
        final Sdk4Request request = new Sdk4Request(uri, method, getAuthenticationHolder());
        // A null params argument is allowed; setDefaultParameters supplies an empty map in its
        // place.
        request.setHttpParameters(setDefaultParameters(params));
        request.setSourceId(getSourceIdByUri(uri));
        return request;
    }

    /**
     * Accepts limit 1 to 100 and any non-negative offset. For example, limit 0 or 101 throws
     * IllegalArgumentException, while offset 5000 passes here even though isValidOffset would
     * reject it.
     */
    protected static void checkLimitOffset(final int limit, final int offset) {
        if (limit < 1) {
            throw new IllegalArgumentException("Limit must be > 0");
        }
        if (limit > 100) {
            throw new IllegalArgumentException("Limit cannot be more then 100");
        }

        if (offset < 0) {
            throw new IllegalArgumentException("Offset must be positive number");
        }
    }

    /**
     * Validation runs first, so an invalid pair throws before params is touched. For example,
     * limit 20 and offset 40 are written as "20" and "40".
     */
    protected static void addLimitOffsetToParams(final HttpParameters params,
                                                 final int limit, final int offset) {
        checkLimitOffset(limit, offset);

        params.put(LIMIT, String.valueOf(limit));
        params.put(OFFSET, String.valueOf(offset));
    }

    /**
     * A non-null map from the caller is changed in place, so the added locale also stays in the
     * caller's map.
     */
    private HttpParameters setDefaultParameters(final HttpParameters httpParameters) {
        HttpParameters parameters = httpParameters;
        if (parameters == null) {
            parameters = new HttpParameters();
        }

        if (!parameters.containsKey(LOCALE)) {
            addLocaleParameter(parameters, Options.getCurrentLocale(getRequestExecutor().getContext()));
        }

        return parameters;
    }

    public boolean isValidQuery(final String input) throws IllegalArgumentException {
        // Nothing to check or input is too long
        return !TextUtils.isEmpty(input) && input.length() < MAX_QUERY_LENGTH;
    }

    /**
     * True only for offsets 0 through 999.
     */
    public boolean isValidOffset(final int offset) throws IllegalArgumentException {
        return offset >= 0 && offset < MAX_OFFSET_LENGTH;
    }

    public static void addLocaleParameter(final HttpParameters params, final String locale) {
        params.put(LOCALE, locale);
    }

    /**
     * Subclasses that return false get the root URL without the version segment.
     */
    protected boolean addApiVersionToUrl() {
        return true;
    }

    /**
     * By default no source id is attached.
     */
    public String getSourceIdByUri(final Uri uri) {
        return null;
    }
}
