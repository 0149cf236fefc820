/*
 * Hook that receives a non-null request and returns nothing.
 */
package com.lanvilor.sdk.client.callbacks;

import androidx.annotation.NonNull;

import com.lanvilor.sdk.client.Sdk4Request;

public interface IHttpRequestHandler {
    void onRequest(@NonNull Sdk4Request request);
}
