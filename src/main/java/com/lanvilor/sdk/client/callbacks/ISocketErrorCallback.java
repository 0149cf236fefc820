/*
 * Contract that maps a socket IOException on a request, with its attempt number, to repeat, throw
 * or default.
 */
package com.lanvilor.sdk.client.callbacks;

import com.lanvilor.sdk.client.Sdk4Request;

import java.io.IOException;

public interface ISocketErrorCallback {
    enum Action {
        REPEAT,
        THROW_EXCEPTION,
        DEFAULT
    }

    Action onException(Sdk4Request request, IOException e, int attempt);
}
