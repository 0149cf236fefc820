package com.zalnelia.components.cast.exceptions;

/**
 * No cast device is connected.
 */
public class NoConnectionException extends Exception {
    /**
     * Thrown when there is no client, or it is not connected and not suspended.
     */
    public NoConnectionException() {
        super("No connection to a cast device");
    }
}
