/*
 * Feeds touch events to a 200 by 200 CircleSeekBar with max 200 and logs each listener callback as
 * a string, so one assertion checks both the values and their order. The progress comes from the
 * touch angle around the centre, clockwise from the top, as a share of max.
 */
package com.zalnelia.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The player seeks where the ring is dragged to: the angle from the top maps onto 0..max. */
@RunWith(RobolectricTestRunner.class)
public class CircleSeekBarTest {

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void dragOnTheRingReportsTheSeekPosition() {
        CircleSeekBar bar = new CircleSeekBar(RuntimeEnvironment.getApplication());
        bar.layout(0, 0, 200, 200);
        // With max 200, a quarter turn is 50 and a half turn is 100.
        bar.setMax(200);
        bar.setDistanceFromTouchEnabled(true);
        List<String> events = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new CircleSeekBar.OnCircleSeekBarChangeListener() {
            public void onProgressChanged(CircleSeekBar b, int progress, boolean fromUser) {
                // Changes made by the user are tagged " user", so the 190 set in code shows
                // untagged in the log.
                events.add(progress + (fromUser ? " user" : ""));
            }
            public void onSecondProgressChanged(CircleSeekBar b, int progress, boolean fromUser) {
            }
            public void onStartTrackingTouch(CircleSeekBar b) {
                events.add("start");
            }
            public void onStopTrackingTouch(CircleSeekBar b) {
                events.add("stop");
            }
        });

        // the middle of the ring belongs to the views below it
        assertFalse(bar.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100)));
        // 3 o'clock is a quarter, 6 o'clock a half; passing the top does not wrap to 0
        assertTrue(bar.onTouchEvent(event(MotionEvent.ACTION_DOWN, 195, 100)));
        // (100, 195) is straight below the centre, half a turn: 100.
        bar.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 195));
        // Puts the progress near the end so the next move crosses the top.
        bar.setProgress(190);
        // (110, 5) is just clockwise of the top; coming from 190, the bar ends at max 200 rather
        // than wrapping to a small value.
        bar.onTouchEvent(event(MotionEvent.ACTION_MOVE, 110, 5));
        bar.onTouchEvent(event(MotionEvent.ACTION_UP, 110, 5));

        // The refused centre press adds nothing; the press at 3 o'clock starts tracking and
        // reports 50, and the release adds stop.
        assertEquals("[start, 50 user, 100 user, 190, 200 user, stop]", events.toString());
        assertEquals(200, bar.getProgress());
    }
}
