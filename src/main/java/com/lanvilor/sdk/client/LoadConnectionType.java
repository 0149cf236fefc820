package com.lanvilor.sdk.client;

/**
 * Connections on which downloads may run.
 */
public enum LoadConnectionType {
    ALL,
    /**
     * ConnectivityUtils.checkConnectionType lets this pass only on an active Wi-Fi connection.
     */
    WIFI_ONLY
}
