/*
 * Runs queued JobIntentService work on its worker thread by passing each intent to
 * ServiceManager.callDoneFor.
 */
package com.zalnelia.servicemanager;

import android.content.Intent;

import androidx.core.app.JobIntentService;

public class LocalService extends JobIntentService {
    @Override
    protected void onHandleWork(Intent intent) {
        ServiceManager.callDoneFor(intent);
    }
}
