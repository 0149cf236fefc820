package com.zalnelia;

import android.content.Context;
import android.content.Intent;

import com.zalnelia.notifications.SystemNotification_;

/**
 * Subclass that injects the SystemNotification bean before the receiver runs.
 */
public final class ClearNotificationReceiver_ extends ClearNotificationReceiver {

    private void init_(Context context) {
        systemNotification = SystemNotification_.getInstance_(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Injection comes first because the base onReceive uses systemNotification right away.
        init_(context);
        super.onReceive(context, intent);
    }
}
