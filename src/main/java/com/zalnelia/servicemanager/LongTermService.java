/*
 * Handles each work intent on top of CompatService by passing it to ServiceManager.callDoneFor.
 */
package com.zalnelia.servicemanager;

import android.content.Intent;

public class LongTermService extends CompatService {
    @Override
    protected void onHandleWork(Intent intent) {
        ServiceManager.callDoneFor(intent);
    }
}
