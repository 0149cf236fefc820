package com.zalnelia.utils;

/**
 * The interface IAppExceptionHandler intercept not handled exception.
 */
public interface IAppExceptionHandler {

    /**
     * Handle exception.
     *
     * @param thread         the thread
     * @param exceptionToken the exception token
     * @return true, if handled
     */
    boolean handleException(Thread thread, Throwable exceptionToken);
}
