/*
 * Callback interface through which an exception is handed to one handling method.
 */
package com.lanvilor.sdk.exceptions;

/** Обработчик ошибок  **  */
public interface IExceptionHandler {
    void handle(final Exception apiException);
}
