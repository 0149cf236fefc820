package com.lanvilor.sdk.apis;

import com.lanvilor.sdk.client.HttpParameters;
import com.lanvilor.sdk.client.RequestExecutor;
import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.models.Sdk4Share;

/**
 * Allows to work with shares.
 *
 */
public class SharesRequestBuilder extends RequestBuilder {

    @SuppressWarnings("unused")
    private static final String TAG = "SharesRequestBuilder";

    private static final String URL_SHARES = "shares";
    private static final String URL_USER_SHARES = "user/shares";

    public SharesRequestBuilder(RequestExecutor requestExecutor) {
        super(requestExecutor);
    }

    /**
     * Obtain share info
     * This method is also available for anonymous users
     *
     * @param shareId - share id for which to get new info
     * @return Updated share
     * @throws ForsharedSdkException
     */
    public Sdk4Share get(final String shareId) throws ForsharedSdkException {
        // The share id is concatenated unescaped into the path.
        return execute(URL_SHARES + "/" + shareId, RequestExecutor.Method.GET, null, Sdk4Share.class);
    }

    /**
     * Delete share.
     *
     * @param shareId - id of share to delete
     * @throws ForsharedSdkException
     */
    public void delete(final String shareId) throws ForsharedSdkException {
        // The raw response is not read or checked here; errors surface only as exceptions from the
        // executor.
        execute(URL_SHARES + "/" + shareId, RequestExecutor.Method.DELETE, null);
    }

    /**
     * List user shares
     *
     * @param limit - limit result to certain value
     * @param offset - offset from result start
     * @return shares
     * @throws ForsharedSdkException
     */
    public Sdk4Share[] list(final int limit, final int offset) throws ForsharedSdkException {
        final HttpParameters params = new HttpParameters();

        addLimitOffsetToParams(params, limit, offset);

        // Returns the array from the response wrapper directly, which may be null if the field is
        // absent.
        return execute(URL_USER_SHARES, RequestExecutor.Method.GET, params, Sdk4ShareArray.class).shares;
    }

    /**
     * Holds the "shares" field of the list response.
     */
    private static class Sdk4ShareArray {
        Sdk4Share[] shares;
    }
}
