/*
 * Reacts to any broadcast, whatever its action, by rebuilding the shared Api instance on a
 * background thread, so onReceive returns at once.
 */
package com.zalnelia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnelia.executor.Executor;
import com.zalnelia.forshared.Api;

public class LoginFinishedReceiver extends BroadcastReceiver {

    public static final String LOGIN_FINISHED_ACTION = "LOGIN_FINISHED_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        Executor.runInBackgroundAsync(() -> Api.getInstance().recreateApi());
    }
}
