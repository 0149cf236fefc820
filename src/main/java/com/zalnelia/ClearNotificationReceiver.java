package com.zalnelia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnelia.notifications.SystemNotification;

/**
 * Delete intent of the cloud notification: when the user dismisses it, the notification is
 * cleared.
 */
public class ClearNotificationReceiver extends BroadcastReceiver {

    /**
     * Null in this class. ClearNotificationReceiver_ sets it before onReceive, so only that
     * subclass can run.
     */
    SystemNotification systemNotification;

    @Override
    public void onReceive(Context context, Intent intent) {
        systemNotification.clearNotifications();
    }
}
