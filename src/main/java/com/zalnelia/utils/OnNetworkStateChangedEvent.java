/*
 * Broadcast event carrying the new connection type; only this package can construct it.
 */
package com.zalnelia.utils;

import com.zalnelia.executor.IBroadcastEvent;

public class OnNetworkStateChangedEvent implements IBroadcastEvent {
    public final ConnectType connectType;

    OnNetworkStateChangedEvent(ConnectType connectType) {
        this.connectType = connectType;
    }
}
