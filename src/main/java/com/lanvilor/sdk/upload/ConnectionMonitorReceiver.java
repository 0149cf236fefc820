/*
 * Listens for a custom connection-state broadcast on behalf of an UploadService and wakes that
 * service when ConnectivityUtils reports being online. createAndRegister builds the receiver and
 * registers it on the service, and unregister detaches the same instance from that service.
 */
package com.lanvilor.sdk.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanvilor.sdk.client.ConnectivityUtils;

public class ConnectionMonitorReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnMonitorReceiver";
    private final UploadService mUploadService;

    ConnectionMonitorReceiver(UploadService uploadService) {
        mUploadService = uploadService;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // With no service there is nothing to wake, so the broadcast is ignored.
        if (mUploadService != null && ConnectivityUtils.isOnline(false)) {
            mUploadService.wakeUp(false);
        }
    }

    public void unregister() {
        if (mUploadService != null) {
            mUploadService.unregisterReceiver(this);
        }
    }

    /**
     * The filter matches only this one action name, so only broadcasts sent with exactly that
     * action reach onReceive.
     */
    public static ConnectionMonitorReceiver createAndRegister(UploadService uploadService) {
        final IntentFilter intentFilter = new IntentFilter("connection_4shared_state_changed");

        ConnectionMonitorReceiver receiver = new ConnectionMonitorReceiver(uploadService);
        uploadService.registerReceiver(receiver, intentFilter);

        return receiver;
    }
}
