/*
 * Receives the alarm broadcast set by BackupScheduleManager and enqueues a start-backup job in
 * DailyBackingUpService.
 */
package com.zalnelia.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackupStartAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DailyBackingUpService.start(context, DailyBackingUpService.ACTION_START_BACKING_UP);
    }
}
