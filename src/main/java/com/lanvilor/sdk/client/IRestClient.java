package com.lanvilor.sdk.client;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP transport used by {@link RequestExecutor}; {@link SpringTemplateRestClient} is the
 * process-wide implementation.
 */
public interface IRestClient {

    /**
     * Executes the request. For an SDK request the response body is read into memory so it can be
     * read more than once.
     */
    Response execute(Request request, boolean isSdkRequest) throws IOException;

    void setKeepAliveDuration(long keepAliveDuration);
}
