/*
 * Sets and cancels the single wake-up alarm that starts a daily backup. Both paths use one
 * PendingIntent broadcast to BackupStartAlarmReceiver, made on the first cancel and kept in the
 * shared instance, so a new schedule replaces the old alarm. Scheduling reads the enable flag and
 * last run time from BackUpManager.
 */
package com.zalnelia.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalnelia.utils.Log;
import com.zalnelia.utils.PackageUtils;

import java.util.Date;

public class BackupScheduleManager {

    private static final String TAG = "DailyBackingUpService";
    private static BackupScheduleManager sInstance = null;
    private PendingIntent pendingIntent;
    private AlarmManager alarmManager;
    private BackupScheduleManager() {
        alarmManager = (AlarmManager) PackageUtils.getAppContext().getSystemService(Context.ALARM_SERVICE);
    }

    public static BackupScheduleManager getInstance() {
        if (sInstance == null) {
            synchronized (BackupScheduleManager.class) {
                if (sInstance == null) {
                    sInstance = new BackupScheduleManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * AlarmManager cancels any alarm whose intent matches, here by receiver class and request code
     * 0, not by object identity.
     */
    public void cancelBackingUp() {
        if (pendingIntent == null) {
            Intent backUpIntent = new Intent(PackageUtils.getAppContext(), BackupStartAlarmReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(PackageUtils.getAppContext(), 0, backUpIntent, PackageUtils.getImmutableFlags(0));
        }
        alarmManager.cancel(pendingIntent);
    }

    public void scheduleDailyBackUp(long delayMillis) {
        // Any earlier alarm is cancelled first, so only one stays pending.
        cancelBackingUp();
        Log.i(TAG, "Daily backing up starting with delay="+delayMillis);
        BackUpManager manager = BackUpManager.getInstance();
        // When disabled, the alarm stays cancelled.
        if (manager.isEnableDailyBackingUp()) {
            // cancelBackingUp above made the pending intent.
            // Never earlier than one minute from now, even if the last run plus the delay is
            // already past.
            long triggerTime = Math.max(manager.getLastTimeDailyBackingUp() + delayMillis,
                    System.currentTimeMillis() + BackUpManager.DELAY_BACKUP_MIN);
            // E.g. right after a run at time T with a 24-hour delay, the trigger is T plus 24
            // hours; with a last time of 0 the second term wins and the alarm fires a minute from
            // now.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime, 0, pendingIntent);
            Log.i(TAG, "Next daily backing up will be at = "+new Date(triggerTime));
        }
    }
}
