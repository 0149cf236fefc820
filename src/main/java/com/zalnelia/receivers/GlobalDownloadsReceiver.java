/*
 * Deprecated receiver that accepts any broadcast and does nothing with it.
 */
package com.zalnelia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@Deprecated
public class GlobalDownloadsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
