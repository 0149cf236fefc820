/*
 * Contract that turns a numeric request code and an optional SDK exception into a non-null message
 * string.
 */
package com.lanvilor.sdk.client.callbacks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvilor.sdk.exceptions.ForsharedSdkException;

public interface IExceptionMessageCallback {
    @NonNull
    String getMessage(int requestType, @Nullable ForsharedSdkException e);
}
