/*
 * Sorts a network into four coarse levels, either from legacy NetworkInfo or, on API 23 and later,
 * from NetworkCapabilities.
 */
package com.zalnelia.utils;

import android.annotation.TargetApi;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public enum ConnectType {
    UNKNOWN,
    /** Not connected to the Internet */
    NONE,
    /** Limited connection (mobile, VPN) */
    LIMITED,
    /** Fast connection (WiFi, Ethernet) */
    FULL;

    public static ConnectType from(NetworkInfo networkInfo) {
        ConnectType connectType;
        switch (networkInfo.getType()) {
            case -1: // no network type
                connectType = NONE;
                break;
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                connectType = FULL;
                break;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_VPN:
                connectType = LIMITED;
                break;
            // Every other type maps to UNKNOWN, which ConnectUtils.isConnected reports as offline.
            default:
                connectType = UNKNOWN;
                break;
        }

        return connectType;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static ConnectType from(NetworkCapabilities networkCapabilities) {
        ConnectType connectType;

        // The internet capability is checked first, so Wi-Fi without internet counts as NONE.
        // Transports are then tested in order, so a network that reports both Wi-Fi and VPN
        // transports is FULL.
        if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            connectType = NONE;
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            connectType = FULL;
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            connectType = LIMITED;
        } else {
            connectType = UNKNOWN;
        }

        return connectType;
    }

}
