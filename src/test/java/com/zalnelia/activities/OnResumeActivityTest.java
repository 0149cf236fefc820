/*
 * Opens OnResumeActivity_ for the RESUME flow through its generated intent builder and presses
 * continue. It then moves the shadow main looper's clock one second at a time, with short real
 * sleeps, until the activity finishes or 20 s of real time pass. The activity must then be
 * finishing with RESULT_OK.
 */
package com.zalnelia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import zalnelia.adsbase.base.InterstitialFlowType;

@RunWith(RobolectricTestRunner.class)
public class OnResumeActivityTest {

    @Test
    public void continueFinishesWithOkWhenNoInterstitialLoadsInTime() throws Exception {
        Intent intent = OnResumeActivity_.intent(RuntimeEnvironment.getApplication())
                .flowType(InterstitialFlowType.RESUME)
                .get();
        // Closing the controller at the end of the block ends the activity's lifecycle, even when
        // an assert fails.
        try (ActivityController<OnResumeActivity_> controller =
                     Robolectric.buildActivity(OnResumeActivity_.class, intent).setup()) {
            OnResumeActivity_ activity = controller.get();

            activity.captionContinue.performClick();

            // The wait runs on a background thread against the (fake) system clock: move the clock
            // past the 5 s timeout and run what it posts back to the main thread.
            long deadline = System.currentTimeMillis() + 20_000;
            // The loop is bounded by real time, so an activity that never finishes fails the
            // assert instead of hanging the run.
            while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
                // Each pass moves the fake clock 1 s, so about five passes carry it past the
                // timeout.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // The real sleep gives the background thread time to see the new clock and post
                // its result.
                Thread.sleep(100);
            }

            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        }
    }
}
