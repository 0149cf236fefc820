package com.zalnelia.notifications;

import android.content.Intent;

import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.Log;

public class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    /**
     * If this is a system notification, send an event to GA
     *
     * @param intent Intent
     */
    public static void handlingSystemNotificationForGA(Intent intent) {
        // The hasExtra check is redundant with the false default, but it makes the intent's intent
        // explicit: only intents flagged true count as a push-notification open.
        if (intent != null &&
                intent.hasExtra("KEY_PUSH_NOTIFICATION") &&
                intent.getBooleanExtra("KEY_PUSH_NOTIFICATION", false)) {

            Log.d(TAG, "handling system notification for GA");
            GoogleAnalyticsUtils.getInstance().eventAction("Push notification", "Open");
        }
    }
}
