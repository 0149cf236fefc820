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

    /** Starts of the app in this process, one a test. */
    private static int starts;

    @Override
    public void onCreate() {
        // A device has been up a while when the app starts, and its uptime only grows: the app's
        // throttles and ad requests count from boot, and its throttles keep their last times in
        // statics. Robolectric sets the clock back to 0.1 s for each test, so each start here
        // begins an hour after the last.
        ShadowSystemClock.advanceBy(Duration.ofHours(++starts));
        // Context, PackageUtils_ and settings must be in place before super.onCreate starts the
        // cloud facade and the first sync.
        AppContextWrapper.setAppContext(this);
        PackageUtils_.getInstance_(this);
        StandIns.pointAppAtStandIns(this);
        super.onCreate();
    }
}
