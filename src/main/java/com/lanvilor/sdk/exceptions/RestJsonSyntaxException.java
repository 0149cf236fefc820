/*
 * Wraps a JSON parsing failure as an SDK exception with fixed error code 300, keeping the parser's
 * error as the cause.
 */
package com.lanvilor.sdk.exceptions;

/**
 * Ошибка синтаксического разбора JSONа.
 */
public class RestJsonSyntaxException extends ForsharedSdkException {
    public static final int REST_JSON_SYNTAX_EXCEPTION_BASE_CODE = 300;
    public RestJsonSyntaxException(Throwable cause) {
        super(cause, REST_JSON_SYNTAX_EXCEPTION_BASE_CODE);
    }
}
