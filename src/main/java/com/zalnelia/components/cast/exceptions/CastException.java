package com.zalnelia.components.cast.exceptions;

/**
 * A cast request could not be made although a device is connected (e.g. no media session on it).
 */
public class CastException extends Exception {
    /**
     * Thrown when the client is connected but no media player is attached.
     */
    public CastException(String message) {
        super(message);
    }
}
