/*
 * Drives ChangeSizeCacheView with synthetic drags along its bar and checks the selected cache
 * limit in megabytes. Drag points come from the view's own margin and bar length after layout, so
 * they land where the view places its ticks.
 */
package com.zalnelia.views;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cache limit is picked on power-of-two ticks and can't be dragged under the space in use. */
@RunWith(RobolectricTestRunner.class)
public class ChangeSizeCacheViewTest {

    /**
     * One megabyte in bytes; setup takes byte counts while getSelectedSize reports megabytes.
     */
    private static final long MB = 1 << 20;

    /**
     * Down, move and up share one timestamp and the view's own y position, so only x varies.
     */
    private static void drag(ChangeSizeCacheView view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        float y = view.getYPos();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static float tickX(ChangeSizeCacheView view, int tick) {
        // The bar has 12 equal steps; with a margin of 50 and a bar of 1200, tick 11 lies at 50 +
        // 11 × 1200 / 12 = 1150.
        return view.getMarginLeft() + tick * view.getBarLength() / 12;
    }

    @Test
    public void limitFollowsTheTicksAndStopsAtTheUsedSpace() {
        ChangeSizeCacheView view = new ChangeSizeCacheView(RuntimeEnvironment.getApplication());
        // 300 MB used of 3000 MB: ticks 0..12 (2^12 >= 3000), used space needs tick 9 (512 MB)
        view.setup(300 * MB, 3000 * MB, 1024 * MB);
        // Gives the view its size, so margin and bar length are set before any drag is computed.
        view.layout(0, 0, 1300, 300);
        assertEquals(1024, view.getSelectedSize());

        // Ending 10 px past tick 11 still gives 2048 MB (2^11).
        drag(view, tickX(view, 10), tickX(view, 11) + 10);
        assertEquals(2048, view.getSelectedSize());
        drag(view, tickX(view, 11), tickX(view, 12));
        // Tick 12 would be 4096 MB, but the limit stops at the 3000 MB total.
        assertEquals(3000, view.getSelectedSize());
        // Tick 3 would be 8 MB, below the 300 MB in use, so the limit stays at 3000.
        drag(view, tickX(view, 12), tickX(view, 3));
        assertEquals(3000, view.getSelectedSize());
        // Ending 2 px past tick 9 gives 512 MB, the smallest tick that still covers the 300 MB in
        // use.
        drag(view, tickX(view, 12), tickX(view, 9) + 2);
        assertEquals(512, view.getSelectedSize());
    }
}
