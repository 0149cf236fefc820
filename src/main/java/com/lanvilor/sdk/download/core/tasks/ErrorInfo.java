/*
 * Keeps an exception's class name and message as plain strings so they can be stored as text and
 * rebuilt. toString writes "[class] message" and fromString parses that form back. Null or empty
 * text parses to null.
 */
package com.lanvilor.sdk.download.core.tasks;

import android.text.TextUtils;

import com.lanvilor.sdk.exceptions.WaitForWiFiConnectionException;

public class ErrorInfo {
    private final String exceptionClass;
    private final String message;

    public ErrorInfo(String exceptionClass, String message) {
        this.exceptionClass = exceptionClass;
        this.message = message;
    }

    public ErrorInfo(Exception e) {
        // getLocalizedMessage can return null, in which case toString prints null after the
        // bracket.
        this(e.getClass().getName(), e.getLocalizedMessage());
    }

    public String getExceptionClassName() {
        return exceptionClass;
    }

    public Class getExceptionClass() throws ClassNotFoundException {
        return Class.forName(getExceptionClassName());
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "[" + exceptionClass + "] " + message;
    }

    public static ErrorInfo fromString(String errorInfo) {
        if (!TextUtils.isEmpty(errorInfo)) {
            final int bracketEnd = errorInfo.indexOf("]");
            String clazz = errorInfo.substring(1, bracketEnd);
            // For "[java.io.IOException] RenameFileTask fail", bracketEnd is 20. That gives the
            // class java.io.IOException and, after skipping the bracket and the space, the message
            // RenameFileTask fail.
            String message = errorInfo.substring(bracketEnd + 2);
            return new ErrorInfo(clazz, message);
        }

        return null;
    }

    public static ErrorInfo getWaitingForWiFiInfo() {
        return new ErrorInfo(WaitForWiFiConnectionException.class.getName(), "Waiting for Wi-Fi");
    }

    /**
     * Null-safe, and matches on the class name alone, ignoring the message.
     */
    public static boolean isWaitingForWiFiInfo(ErrorInfo errorInfo) {
        return errorInfo != null &&
                WaitForWiFiConnectionException.class.getName().equals(errorInfo.getExceptionClassName());
    }
}
