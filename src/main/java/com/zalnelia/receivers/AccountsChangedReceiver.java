/*
 * On each broadcast it posts an ActionUserLoggedIn event on the shared bus, but only if
 * UserUtils.isLoggedIn holds at that moment; otherwise the broadcast is ignored.
 */
package com.zalnelia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnelia.bus.ActionUserLoggedIn;
import com.zalnelia.bus.BusProvider;
import com.zalnelia.utils.UserUtils;

public class AccountsChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (UserUtils.isLoggedIn()) {
            BusProvider.getInstance().post(new ActionUserLoggedIn());
        }
    }
}
