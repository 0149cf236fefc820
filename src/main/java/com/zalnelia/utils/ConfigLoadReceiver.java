/*
 * Forwards local broadcasts for the config-loaded action to a callback; createInstance builds and
 * registers the receiver in one step, and the owner calls unregister when done.
 */
package com.zalnelia.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConfigLoadReceiver extends BroadcastReceiver {

    public interface ICallback {
        void onReceive(Context context, Intent intent);
    }

    public static ConfigLoadReceiver createInstance(ICallback callback) {
        ConfigLoadReceiver receiver = new ConfigLoadReceiver(callback);
        receiver.register();

        return receiver;
    }

    private ICallback mCallback;

    public ConfigLoadReceiver(ICallback callback) {
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null callback, broadcasts are received and ignored.
        if (mCallback != null) {
            mCallback.onReceive(context, intent);
        }
    }

    public void register() {
        BroadcastManager.registerLocalReceiver(this, "ACTION_CONFIG_LOADED");
    }

    public void unregister() {
        BroadcastManager.unregisterLocalReceiver(this);
    }
}
