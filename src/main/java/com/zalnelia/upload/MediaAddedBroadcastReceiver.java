/*
 * Receives broadcasts and only logs each received intent at error level; it takes no other action.
 */
package com.zalnelia.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnelia.utils.Log;

@Deprecated
public class MediaAddedBroadcastReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Log.e("MediaAddedBroadcastReceiver", intent.toString());
    }
}
