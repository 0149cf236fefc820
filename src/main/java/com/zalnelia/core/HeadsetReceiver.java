/*
 * Sets the static isUsed flag once any broadcast arrives, then leaves handling to androidx
 * MediaButtonReceiver unchanged.
 */
package com.zalnelia.core;

import android.content.Context;
import android.content.Intent;

import androidx.media.session.MediaButtonReceiver;

public class HeadsetReceiver extends MediaButtonReceiver {

    public static boolean isUsed;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isUsed) isUsed = true;
        super.onReceive(context, intent);
    }
}
