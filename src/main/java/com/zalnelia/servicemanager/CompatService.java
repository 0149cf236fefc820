package com.zalnelia.servicemanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalnelia.executor.Executor;

/**
 * A started service that hands each start intent to onHandleWork on a background thread, as a
 * JobIntentService does, but keeps running afterwards until it is stopped.
 */
public abstract class CompatService extends Service {

    protected abstract void onHandleWork(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent, which carries no work to
        // hand on.
        if (intent != null) {
            Executor.runInBackgroundAsync(() -> onHandleWork(intent));
        }
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
