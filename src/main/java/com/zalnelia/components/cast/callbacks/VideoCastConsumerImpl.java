/*
 * Empty callbacks let a consumer override only the events it cares about; the base class keeps no
 * state and calls nothing, so skipping super calls is harmless.
 */
package com.zalnelia.components.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

/**
 * Listener for VideoCastManager events; every callback does nothing unless overridden.
 */
public class VideoCastConsumerImpl {

    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
    }

    public void onApplicationDisconnected(int errorCode) {
    }

    public void onDeviceUnselected() {
    }

    public void onDisconnected() {
    }

    public void onMediaLoadResult(int statusCode) {
    }

    public void onRemoteMediaPlayerStatusUpdated() {
    }
}
