/*
 * Reports a server response that could not be used, with error code 101, one above the
 * RestIOException base of 100, either wrapping a cause or without one.
 */
package com.lanvilor.sdk.exceptions;

/** Ошибка при некорректном ответе от сервера.  **  */
public class BadResponseException extends RestIOException {
    public final static int BAD_RESPONSE_EXCEPTION_BASE_CODE = REST_IO_EXCEPTION_BASE_CODE + 1;
    public BadResponseException(Throwable throwable) {
        super(throwable, BAD_RESPONSE_EXCEPTION_BASE_CODE);
    }

    public BadResponseException() {
        super(BAD_RESPONSE_EXCEPTION_BASE_CODE);
    }
}
