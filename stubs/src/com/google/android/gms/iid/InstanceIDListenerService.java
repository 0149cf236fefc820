// Stand-in for com.google.android.gms.iid.InstanceIDListenerService (play-services-iid, not
// served). Push is not rebuilt: the service starts, and onTokenRefresh() does nothing by itself.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
