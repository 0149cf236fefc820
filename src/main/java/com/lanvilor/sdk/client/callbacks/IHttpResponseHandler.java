/*
 * Contract that maps an OkHttp response, its request and the retry attempt number to an Action. It
 * also holds two content-type constants, one for JSON and one for URL-encoded bodies.
 */
package com.lanvilor.sdk.client.callbacks;

import com.lanvilor.sdk.client.Sdk4Request;

import okhttp3.Response;

public interface IHttpResponseHandler {
    enum Action {
        SUCCESS,
        REPEAT,
        IGNORE,
        THROW_EXCEPTION,
        DEFAULT,
        UPDATE_TIMESTAMP,
        REDIRECT
    }

    String RESPONSE_TYPE_JSON = "application/json";
    String RESPONSE_TYPE_URLENCODED = "application/x-www-form-urlencoded";

    Action onResponse(Response httpResponse, Sdk4Request request, int retryAttemp);
}
