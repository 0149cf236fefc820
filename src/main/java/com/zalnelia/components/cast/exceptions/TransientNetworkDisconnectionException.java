package com.zalnelia.components.cast.exceptions;

/**
 * The connection to the cast device is suspended and may come back.
 */
public class TransientNetworkDisconnectionException extends Exception {
    /**
     * Thrown while suspended; onConnected or disconnect ends that state.
     */
    public TransientNetworkDisconnectionException() {
        super("Connection to the cast device is suspended");
    }
}
