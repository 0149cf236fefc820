/*
 * Turns connection-state broadcasts into a local BROADCAST_ONLINE_NOW event, sent only when the
 * state moves from negative (offline) to non-negative (online); a missing extra reads as -3, which
 * counts as offline.
 */
package com.zalnelia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ConnectionStateReceiver extends BroadcastReceiver {

    public static final String BROADCAST_ONLINE_NOW = "broadcast_online_now";
    private static int mPrevState;

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra("connection_4shared_type", -3);
        if (isOnlineState(state) && !isOnlineState(mPrevState)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_ONLINE_NOW));
        }
        // Saved after the comparison, so the next broadcast is compared against this state.
        mPrevState = state;
    }

    private boolean isOnlineState(int state) {
        return state >= 0;
    }
}
