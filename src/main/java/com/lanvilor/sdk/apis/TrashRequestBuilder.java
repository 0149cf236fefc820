package com.lanvilor.sdk.apis;

import com.lanvilor.sdk.client.HttpParameters;
import com.lanvilor.sdk.client.RequestExecutor;
import com.lanvilor.sdk.exceptions.ForsharedSdkException;
import com.lanvilor.sdk.models.Sdk4Trash;

/**
 * Allows to get trash folder content.
 *
 */
public class TrashRequestBuilder extends RequestBuilder {

    private static final String TAG = "TrashRequestBuilder";

    static private final String URL_TRASH = "user/trash";

    public TrashRequestBuilder(RequestExecutor requestExecutor) {
        super(requestExecutor);
    }

    /**
     * Return files and folder that contains in trash folder.
     *
     * @param limit - limit result to certain value
     * @param offset - offset from result start
     * @return Trash content.
     * @throws ForsharedSdkException
     */
    public Sdk4Trash get(final int limit, final int offset) throws ForsharedSdkException {
        final HttpParameters params = new HttpParameters();

        // Limit must be 1..100 and offset non-negative or this throws before the request.
        addLimitOffsetToParams(params, limit, offset);

        return execute(URL_TRASH, RequestExecutor.Method.GET, params, Sdk4Trash.class);
    }
}
