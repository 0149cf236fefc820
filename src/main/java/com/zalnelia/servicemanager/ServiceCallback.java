/*
 * Callback type with one no-argument onHandleWork method and no other members.
 */
package com.zalnelia.servicemanager;

public interface ServiceCallback {
    void onHandleWork();
}
