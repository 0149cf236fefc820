package com.zalnelia.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height from its current height to the target height.
 */
public class ResizeAnimation extends Animation {
    private final View view;
    private final int targetHeight;
    private int startHeight;

    public ResizeAnimation(View view, int targetHeight) {
        this.view = view;
        this.targetHeight = targetHeight;
    }

    /**
     * The start height is read when the animation is started, not when it was built.
     */
    public void startWithView() {
        // A non-negative layout height is exact pixels. MATCH_PARENT and WRAP_CONTENT are
        // negative, so those use the drawn height.
        startHeight = view.getLayoutParams().height >= 0 ? view.getLayoutParams().height : view.getHeight();
        view.startAnimation(this);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, 100 to 400 at 0.5 gives 250. The layout height stays at the target
        // afterwards.
        view.getLayoutParams().height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
