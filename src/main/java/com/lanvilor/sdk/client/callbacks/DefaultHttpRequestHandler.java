/*
 * Default request hook whose onRequest does nothing with the request it receives.
 */
package com.lanvilor.sdk.client.callbacks;

import androidx.annotation.NonNull;

import com.lanvilor.sdk.client.Sdk4Request;

public class DefaultHttpRequestHandler implements IHttpRequestHandler {

    @Override
    public void onRequest(@NonNull Sdk4Request request) {
    }

}
