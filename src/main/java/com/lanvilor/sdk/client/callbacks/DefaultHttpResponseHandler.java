/*
 * Maps an OkHttp response status code to the Action the caller should take: success, repeat,
 * timestamp update, redirect or throw. For 400 and 401 it parses the error body through
 * parseError. The request's own retry flags then decide between repeating and throwing.
 */
package com.lanvilor.sdk.client.callbacks;

import android.util.Log;

import com.lanvilor.sdk.client.RequestExecutor;
import com.lanvilor.sdk.client.Sdk4Request;
import com.lanvilor.sdk.exceptions.RestStatusCodeException;
import com.lanvilor.sdk.exceptions.TimestampRefusedException;
import com.lanvilor.sdk.exceptions.UserNotVerifiedException;

import okhttp3.Response;

public class DefaultHttpResponseHandler implements IHttpResponseHandler {
    private static final String TAG = "DefHttpResponseHandler";

    @Override
    public Action onResponse(Response response, Sdk4Request request, int attempt) {
        int httpStatusCode = response.code();
        Action ret;

        switch (httpStatusCode) {
            case 200:
            case 201:
            case 202:
            case 204:
            case 206:
            // 308 is listed with the success codes, so it never yields REDIRECT.
            case 308:
                ret = Action.SUCCESS;
                break;

            case 400:
                // A 400 is retried only when the request allows it. A timestamp-refused error body
                // asks for UPDATE_TIMESTAMP instead of a plain REPEAT.
                if (request.tryRetryOnBadRequest()) {
                    RestStatusCodeException e = parseError(response);
                    if (e instanceof TimestampRefusedException) {
                        ret = Action.UPDATE_TIMESTAMP;
                    } else {
                        ret = Action.REPEAT;
                    }

                } else {
                    ret = Action.THROW_EXCEPTION;
                }
                break;

            case 401:
                // The body is parsed before the retry flag is checked. An unverified-user error
                // therefore throws even when the request allows 401 retries.
                RestStatusCodeException error = parseError(response);

                if (error instanceof UserNotVerifiedException) { //Special 401 web error
                    ret = Action.THROW_EXCEPTION;
                } else if (request.tryRetryOnUnauthorized()) {
                    ret = Action.REPEAT;
                } else {
                    ret = Action.THROW_EXCEPTION;
                }

                break;

            case 404:
                // A 404 on DELETE counts as success, so deleting something the server cannot find
                // does not throw.
                ret = request.getMethod() == RequestExecutor.Method.DELETE ? Action.SUCCESS : Action.THROW_EXCEPTION;
                break;

            case 301:
            case 302:
            case 307:
                ret = Action.REDIRECT;
                break;

            default:
                ret = Action.THROW_EXCEPTION;
                break;
        }

        return ret;
    }

    /**
     * Returns null when parsing fails, because the exception is only logged. The instanceof checks
     * in onResponse are then false, so a 400 becomes REPEAT and a 401 falls through to the retry
     * flag.
     */
    protected RestStatusCodeException parseError(Response aResponse) {
        RestStatusCodeException error = null;

        // parse response body to error exception
        try {
            error = RestStatusCodeException.fromResponse(aResponse);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return error;
    }

}
