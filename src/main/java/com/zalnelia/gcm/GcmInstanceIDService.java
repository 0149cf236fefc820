/*
 * Reacts to instance ID token refreshes by only running the base handling.
 */
package com.zalnelia.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmInstanceIDService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
    }

}
