package com.lanvilor.sdk.exceptions;

import java.io.IOException;

/** Общая ошибка связи с сервером с кодом ошибки, соответствующим типу исключения.  **  */
public class RestIOException extends ForsharedSdkException {
    public final static int REST_IO_EXCEPTION_BASE_CODE = 100;

    protected RestIOException(int errorCode) {
        super(errorCode);
    }

    protected RestIOException(Throwable cause, int errorCode) {
        super(cause, errorCode);
    }

    /**
     * A plain IOException maps to code 100. Subclasses pass their own code through the protected
     * constructors.
     */
    public RestIOException(IOException exception) {
        super(exception, REST_IO_EXCEPTION_BASE_CODE);
    }
}
