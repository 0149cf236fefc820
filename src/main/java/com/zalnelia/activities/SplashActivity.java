package com.zalnelia.activities;

import android.content.Intent;
import android.os.Bundle;

import com.zalnelia.notifications.NotificationHelper;
import com.zalnelia.notifications.SchedulingNotificationManager;

/**
 * The launcher: also the target of the player notification and of the reminder notifications.
 * It sets the reminder alarm (from this start; a process started by the alarm itself does not
 * move it), records a tap on a notification, then opens the main screen with the launch extras
 * and finishes.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The reminder alarm is set again before the notification in this intent is handled.
        SchedulingNotificationManager.getInstance().reloadScheduling();
        NotificationHelper.handlingSystemNotificationForGA(intent);
        SchedulingNotificationManager.getInstance().notificationsHandling(intent);

        Intent main = new Intent(this, CloudActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Extras are copied only when present, so the main screen sees the same launch extras.
        if (intent.getExtras() != null) {
            main.putExtras(intent.getExtras());
        }
        startActivity(main);
        finish();
    }
}
