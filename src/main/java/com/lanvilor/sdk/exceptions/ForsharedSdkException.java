/*
 * Base exception carrying an integer error code fixed at construction, with subclasses passing
 * codes from their own ranges. Its message comes from a static callback shared by all instances,
 * which receives the code and the exception itself, and setExceptionMessageCallback replaces that
 * callback for the whole process.
 */
package com.lanvilor.sdk.exceptions;

import com.lanvilor.sdk.client.callbacks.DefaultExceptionMessageCallback;
import com.lanvilor.sdk.client.callbacks.IExceptionMessageCallback;

/**
 * Общая ошибка объекта со статическим кодом.
 */
public class ForsharedSdkException extends Exception {

    /**
     * Сообщение об ошибке
     */
    private static IExceptionMessageCallback mExceptionMessageCallback = new DefaultExceptionMessageCallback();

    private int mErrorCode = 0;

    public ForsharedSdkException(int errorCode) {
        super();
        mErrorCode = errorCode;
    }

    public ForsharedSdkException(Throwable cause, int errorCode) {
        super(cause);
        mErrorCode = errorCode;
    }

    @Override
    public String getMessage() {
        // Setting the callback to null falls back to the standard Throwable message, which is null
        // for the code-only constructor and taken from the cause's toString otherwise.
        return mExceptionMessageCallback != null ? mExceptionMessageCallback.getMessage(getErrorCode(), ForsharedSdkException.this) : super.getMessage();
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public static void setExceptionMessageCallback(IExceptionMessageCallback exceptionMessageCallback) {
        mExceptionMessageCallback = exceptionMessageCallback;
    }
}
