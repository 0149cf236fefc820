/*
 * Hands each received broadcast intent to the controller's onReceiver through
 * Executor.runInBackgroundAsync instead of handling it inside onReceive.
 */
package com.zalnelia.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnelia.executor.Executor;

@Deprecated
public class HeadsetButtonReceiver extends BroadcastReceiver {
    HeadsetButtonController controller;
    @Override
    public void onReceive(Context context, Intent intent) {
        Executor.runInBackgroundAsync(() -> controller.onReceiver(intent));
    }
}
