/*
 * Contract for a check run on a request before it executes. An implementation stops the request by
 * throwing one of the two declared exceptions.
 */
package com.lanvilor.sdk.client.callbacks;

import androidx.annotation.NonNull;

import com.lanvilor.sdk.client.Sdk4Request;
import com.lanvilor.sdk.exceptions.NotAllowedConnectionException;
import com.lanvilor.sdk.exceptions.NotAllowedRequestExecution;

public interface IExecutionCallback {
    void checkAllowExecution(@NonNull Sdk4Request request)
            throws NotAllowedConnectionException, NotAllowedRequestExecution;
}
