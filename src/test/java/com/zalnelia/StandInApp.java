package com.zalnelia;

import com.zalnelia.utils.AppContextWrapper;
import com.zalnelia.utils.PackageUtils_;

/**
 * The app's Application as this host starts it: the stand-ins of stubs/ run and the app's
 * settings point at them before App starts the cloud facade and the first sync.
 */
public class StandInApp extends App {

    @Override
    public void onCreate() {
        AppContextWrapper.setAppContext(this);
        PackageUtils_.getInstance_(this);
        StandIns.pointAppAtStandIns(this);
        super.onCreate();
    }
}
