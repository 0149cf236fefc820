/*
 * Background job service that carries out three backup requests: start a backup run, cancel the
 * scheduled alarm, and clean old backups. start wraps an action string in an intent and enqueues
 * it; onHandleWork switches on that action and calls BackUpManager or BackupScheduleManager.
 */
package com.zalnelia.backup;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.zalnelia.utils.Log;
import com.zalnelia.utils.StringUtils;

public class DailyBackingUpService extends JobIntentService {

    public static final String ACTION_START_BACKING_UP = "ACTION_START_BACKING_UP";
    public static final String ACTION_CANCEL_BACKING_UP = "ACTION_CANCEL_BACKING_UP";
    public static final String ACTION_CLEAN = "ACTION_CLEAN";

    // Unique job ID for this service.
    private static final int JOB_ID = 99;

    /**
     * Convenience method for running DailyBackingUpService.
     */
    public static void start(Context context, String action) {
        Log.i("BackUpManager", "Daily backup service: enqueueWork");
        // Every action uses the same job id, so all go to one queue that JobIntentService works
        // through one at a time off the main thread.
        enqueueWork(context.getApplicationContext(), DailyBackingUpService.class, JOB_ID,
                new Intent(action));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final String action = intent.getAction();

        // Empty or unknown actions are ignored.
        if (!StringUtils.isEmpty(action)) {
            switch (action) {
                case ACTION_CANCEL_BACKING_UP:
                    BackupScheduleManager.getInstance().cancelBackingUp();
                    break;

                case ACTION_START_BACKING_UP:
                    BackUpManager.getInstance().startBackingUp();
                    break;

                case ACTION_CLEAN:
                    BackUpManager.getInstance().cleanBackUps();
                    break;
            }
        }
    }
}
