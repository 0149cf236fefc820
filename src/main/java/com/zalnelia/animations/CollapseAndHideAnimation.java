/*
 * start measures or reads the full height, then runs an Animation whose applyTransformation sets
 * the layout height between the two ends on every frame. The layout height found at start is kept
 * and put back at the end, after a collapse has also set GONE and before the listener is told.
 */
package com.zalnelia.animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Collapses a view to zero height and hides it (GONE), or expands a hidden one to its measured
 * height. The listener, when given, hears of the end.
 */
public class CollapseAndHideAnimation extends Animation {

    public interface ICollapseAnimationListener {
        void onAnimationEnd(Animation animation);
    }

    private final View view;
    private final int fromHeight;
    private final int toHeight;

    private CollapseAndHideAnimation(View view, int fromHeight, int toHeight) {
        this.view = view;
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;
    }

    public static void start(View view, boolean expand, int duration, ICollapseAnimationListener listener) {
        // Saved before anything changes; it may be WRAP_CONTENT or MATCH_PARENT, and it is put
        // back at the end.
        final int layoutHeight = view.getLayoutParams().height;
        final int fullHeight;
        if (expand) {
            // Measures at the parent's width with unbounded height, so a hidden view gets its
            // natural height; the parent must already have been laid out with a width.
            view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            fullHeight = view.getMeasuredHeight();
            // Set to zero height before it is made visible, so the view does not flash at full
            // size.
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);
        } else {
            // A collapse starts from the height currently on screen.
            fullHeight = view.getHeight();
        }
        CollapseAndHideAnimation animation = expand
                ? new CollapseAndHideAnimation(view, 0, fullHeight)
                : new CollapseAndHideAnimation(view, fullHeight, 0);
        animation.setDuration(duration);
        animation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                if (!expand) {
                    view.setVisibility(View.GONE);
                }
                // The original layout height is restored, so a later show lays out as before.
                view.getLayoutParams().height = layoutHeight;
                view.requestLayout();
                if (listener != null) {
                    listener.onAnimationEnd(a);
                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        view.startAnimation(animation);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Linear between the two ends: expanding from 0 to 200 at interpolatedTime 0.25 gives 0 +
        // 200 * 0.25 = 50.
        params.height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the framework that the view's bounds change while the animation runs.
        return true;
    }
}
