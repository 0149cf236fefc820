package com.zalnelia;

import com.zalnelia.utils.AppContextWrapper;
import com.zalnelia.utils.PackageUtils_;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The app's Application as this host starts it: the stand-ins of stubs/ run and the app's
 * settings point at them before App starts the cloud facade and the first sync.
 */
public class StandInApp extends App {

    @Override
    public void onCreate() {
        // A device has been up a while when the app starts (Robolectric's uptime starts at 0.1 s):
        // the app's throttles and ad requests count from boot.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        AppContextWrapper.setAppContext(this);
        PackageUtils_.getInstance_(this);
        StandIns.pointAppAtStandIns(this);
        super.onCreate();
    }
}
