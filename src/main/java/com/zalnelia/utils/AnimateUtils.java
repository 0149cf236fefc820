package com.zalnelia.utils;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Interpolator;

/**
 * Alpha fades on a view. onEnd runs once the fade finishes; it may be null.
 */
public class AnimateUtils {

    public static void fade(View view, boolean visible, long duration, long startDelay, Runnable onEnd) {
        fade(view, visible, duration, startDelay, new LinearInterpolator(), onEnd);
    }

    /**
     * Like fade, but the fade eases in and out instead of running at a constant rate.
     */
    public static void fadeNonlinear(View view, boolean visible, long duration, long startDelay, Runnable onEnd) {
        fade(view, visible, duration, startDelay, new AccelerateDecelerateInterpolator(), onEnd);
    }

    private static void fade(View view, boolean visible, long duration, long startDelay,
                             Interpolator interpolator, Runnable onEnd) {
        // Stops a fade already running. Its end action is then not run by ViewPropertyAnimator.
        view.animate().cancel();
        // Alpha animates from the view's current value, so a fade that was cut short continues
        // from where it stopped.
        view.animate()
                .alpha(visible ? 1f : 0f)
                .setDuration(duration)
                .setStartDelay(startDelay)
                .setInterpolator(interpolator)
                .withEndAction(onEnd != null ? onEnd : () -> { })
                .start();
    }
}
