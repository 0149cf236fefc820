/*
 * Fetches search suggestions for a query. An invalid query returns an empty array without any
 * network call. Otherwise limit, offset and query are sent in a GET to "suggestions", and the
 * array is read from the wrapper type nested in SearchRequestBuilder.
 */
package com.lanvilor.sdk.apis;

import com.lanvilor.sdk.client.HttpParameters;
import com.lanvilor.sdk.client.RequestExecutor;
import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.models.Sdk4Suggestion;

/**
 * Allows to get suggestions request.
 *
 */
public class SuggestionsRequestBuilder extends RequestBuilder {
    private static final String REQUEST_PARAM_QUERY = "query";

    static final private String URL_SUGGESTIONS = "suggestions";

    public SuggestionsRequestBuilder(RequestExecutor requestExecutor) {
        super(requestExecutor);
    }

    /**
     * Only the query is checked before sending; an out-of-range limit or offset makes
     * addLimitOffsetToParams throw IllegalArgumentException, and offset is not bounded by
     * isValidOffset here.
     */
    public Sdk4Suggestion[] suggestions(String query, int offset, int limit) throws ForsharedSdkException {
        if (!isValidQuery(query)) {
            return new Sdk4Suggestion[0];
        }

        final HttpParameters params = new HttpParameters();
        addLimitOffsetToParams(params, limit, offset);

        params.put(REQUEST_PARAM_QUERY, query);

        // The public flag is the negation of isAuthPublicRequests; for example, when that option
        // is true the request goes out as non-public.
        return execute(URL_SUGGESTIONS, RequestExecutor.Method.GET, params, !getRequestExecutor().getOptions().isAuthPublicRequests(), SearchRequestBuilder.Sdk4SuggestionsArray.class).suggestions;
    }
}
