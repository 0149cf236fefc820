/*
 * Checks that bringing the main activity back from the background broadcasts the app-resume action
 * locally and starts the resume screen. Interstitials are switched on and their last-shown time is
 * reset before the activity goes to the background. The finally block removes the flag again so
 * later tests read its default.
 */
package com.zalnelia.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.zalnelia.activities.CloudActivity;
import com.zalnelia.activities.OnResumeActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;

import zalnelia.adsbase.interstitial.InterstitialManager;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleManagerTest {

    @Test
    public void comingBackToTheAppSendsAppResumeAndOpensTheResumeScreen() throws Exception {
        ActivityController<CloudActivity> controller = Robolectric.buildActivity(CloudActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CloudActivity.class)).setup();
        // Runs the work the activity posted during setup before the preference is changed.
        shadowOf(Looper.getMainLooper()).idle();
        PackageUtils.getAppProperties().edit().interstitialsEnabled().put(true).apply();
        InterstitialManager.resetLastTimeShowInterstitial();
        try {
            // The receiver is registered only after the activity has stopped, so any broadcast
            // sent during the first start is not counted.
            controller.pause().stop();
            shadowOf(Looper.getMainLooper()).idle();
            // A mutable holder the anonymous receiver can change, since a captured local must be
            // effectively final.
            AtomicInteger resumes = new AtomicInteger();
            BroadcastManager.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    resumes.incrementAndGet();
                }
            }, new IntentFilter(PackageUtils.ACTION_APP_RESUME));

            // The poll runs at most 100 rounds of 20 ms, about two seconds, idling the main looper
            // each round, and ends as soon as one broadcast has arrived.
            controller.restart().resume();
            for (int i = 0; i < 100 && resumes.get() == 0; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }

            // Exactly one, so a doubled broadcast on a single return also fails.
            assertEquals(1, resumes.get());
            // The resume screen is started from the activity, so its shadow holds that intent as
            // the next started one.
            Intent started = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(OnResumeActivity_.class.getName(), started.getComponent().getClassName());
        } finally {
            // remove() rather than put(false) restores the unset state.
            PackageUtils.getAppProperties().edit().interstitialsEnabled().remove().apply();
        }
    }
}
