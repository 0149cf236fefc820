package com.zalnelia.servicemanager;

import android.content.Intent;

import com.zalnelia.utils.Log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the work waiting for a service intent once a service has received it. Work waits under
 * the intent's action.
 */
public class ServiceManager {
    private static final String TAG = "ServiceManager";

    private static final ConcurrentHashMap<String, ServiceCallback> CALLBACKS = new ConcurrentHashMap<>();

    public static void callDoneFor(Intent intent) {
        // Removing the callback means each waiting piece of work runs at most once. An intent
        // without an action never finds any.
        ServiceCallback callback = intent.getAction() != null ? CALLBACKS.remove(intent.getAction()) : null;
        if (callback != null) {
            callback.onHandleWork();
        } else {
            Log.w(TAG, "No work for ", intent);
        }
    }
}
