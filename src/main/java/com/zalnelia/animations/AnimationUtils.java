package com.zalnelia.animations;

import android.view.View;

/**
 * Short alpha/scale animations of player and tips views. An end action may be null.
 */
public class AnimationUtils {

    public static void alphaAnimation(View view, int duration, float toAlpha) {
        // A cancelled ViewPropertyAnimator skips its end action, so an earlier hide cannot change
        // visibility after this starts.
        view.animate().cancel();
        view.animate().alpha(toAlpha).setDuration(duration).start();
    }

    /**
     * Starts from fromAlpha rather than from the view's current alpha.
     */
    public static void alphaAnimation2(View view, int duration, float fromAlpha, float toAlpha, Runnable onEnd) {
        view.animate().cancel();
        // Alpha is set before the view is shown, so no frame appears at the old alpha.
        view.setAlpha(fromAlpha);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(toAlpha).setDuration(duration).withEndAction(orEmpty(onEnd)).start();
    }

    public static void alphaAndSizeAnimation(View view, int duration, float toAlpha, float scaleX, float scaleY, Runnable onEnd) {
        view.animate().cancel();
        view.animate().alpha(toAlpha).scaleX(scaleX).scaleY(scaleY).setDuration(duration)
                .withEndAction(orEmpty(onEnd)).start();
    }

    /**
     * Fades the view out and then makes it INVISIBLE, so it keeps its place in the layout.
     */
    public static void hideAnimation(View view, int duration) {
        hideAnimation(view, 0f, duration, 0, View.INVISIBLE, null);
    }

    /**
     * Fades the view to toAlpha after startDelay, then sets endVisibility and runs onEnd.
     */
    public static void hideAnimation(View view, float toAlpha, int duration, int startDelay, int endVisibility, Runnable onEnd) {
        view.animate().cancel();
        view.animate().alpha(toAlpha).setDuration(duration).setStartDelay(startDelay)
                .withEndAction(() -> {
                    // Visibility changes only when the fade completes. A fade cancelled by a later
                    // call leaves it as it was.
                    view.setVisibility(endVisibility);
                    if (onEnd != null) onEnd.run();
                }).start();
    }

    public static void visibleAnimation(View view, int duration) {
        visibleAnimation(view, 1f, duration);
    }

    /**
     * Shows a hidden view from transparent; a view already shown fades from its current alpha.
     */
    public static void visibleAnimation(View view, float toAlpha, int duration) {
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        // The delay is reset because a start delay set by hideAnimation stays on the view's
        // animator.
        view.animate().alpha(toAlpha).setDuration(duration).setStartDelay(0).start();
    }

    private static Runnable orEmpty(Runnable runnable) {
        // A null end action becomes an action that does nothing.
        return runnable != null ? runnable : () -> { };
    }
}
