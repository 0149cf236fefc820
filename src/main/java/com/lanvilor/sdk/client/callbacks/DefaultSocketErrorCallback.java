/*
 * Default socket-error policy. An IOException leads to REPEAT when the request's
 * tryRetryOnSocketError flag is set and to THROW_EXCEPTION otherwise; the exception and attempt
 * number are not consulted.
 */
package com.lanvilor.sdk.client.callbacks;

import com.lanvilor.sdk.client.Sdk4Request;

import java.io.IOException;

public class DefaultSocketErrorCallback implements ISocketErrorCallback {

    @Override
    public Action onException(Sdk4Request request, IOException e, int attempt) {
        Action ret;

        if (request.tryRetryOnSocketError()) {
            ret = Action.REPEAT;
        } else {
            ret = Action.THROW_EXCEPTION;
        }

        return ret;
    }

}
