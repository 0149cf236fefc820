/*
 * Signals that a connection to the server is not permitted, using codes from 400 upward. Wrapping
 * a cause always gives the base code 400, while the int constructor lets callers pass 401, 402 or
 * 403 for the specific reasons named by the constants.
 */
package com.lanvilor.sdk.exceptions;

/**
 * Запрет подключения к серверу.
 */
public class NotAllowedConnectionException extends ForsharedSdkException {
    public final static int NOT_ALLOWED_CONNECTION_EXCEPTION_BASE_CODE          = 400;
    public final static int CANNOT_FIND_ANY_WORKING_HOST                        = NOT_ALLOWED_CONNECTION_EXCEPTION_BASE_CODE + 1;
    public final static int NETWORK_IS_DISCONNECTED                             = NOT_ALLOWED_CONNECTION_EXCEPTION_BASE_CODE + 2;
    public final static int API_HOST_IS_DISCONNECTED                            = NOT_ALLOWED_CONNECTION_EXCEPTION_BASE_CODE + 3;

    public NotAllowedConnectionException(Throwable cause) {
        super(cause, NOT_ALLOWED_CONNECTION_EXCEPTION_BASE_CODE);
    }

    public NotAllowedConnectionException(int errorCode) {
        super(errorCode);
    }
}
