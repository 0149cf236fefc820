/*
 * Signals that requests may not run; the no-argument constructor uses base code 500, and callers
 * pass 501 through the int constructor for an authorization failure.
 */
package com.lanvilor.sdk.exceptions;

/** Запрет на выполнение запросов  **  */
public class NotAllowedRequestExecution extends ForsharedSdkException {
    public final static int NOT_ALLOWED_REQUEST_EXCEPTION_BASE_CODE             = 500;
    public final static int AUTHORIZATION_FAILURE                               = NOT_ALLOWED_REQUEST_EXCEPTION_BASE_CODE + 1;

    public NotAllowedRequestExecution() {
        super(NOT_ALLOWED_REQUEST_EXCEPTION_BASE_CODE);
    }

    public NotAllowedRequestExecution(int errorCode) {
        super(errorCode);
    }
}
