/*
 * Reports whether the device is online by delegating to ConnectUtils.isConnected.
 */
package com.zalnelia.utils;

public class CheckConnectionUtils {
    public static boolean isOnline(){
        return ConnectUtils.isConnected();
    }
}
