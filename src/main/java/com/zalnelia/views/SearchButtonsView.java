/*
 * Frame layout whose default CoordinatorLayout behavior moves it up while a Snackbar overlaps it.
 * The behavior declares Snackbar layouts as dependencies. On each change it computes the upward
 * offset needed to clear all overlapping snackbars, then either animates to that offset or jumps
 * straight to it. init is empty, so the view itself adds nothing beyond FrameLayout.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

@CoordinatorLayout.DefaultBehavior(SearchButtonsView.Behavior.class)
public class SearchButtonsView extends FrameLayout {

    public SearchButtonsView(Context context) {
        super(context);
        init(context);
    }

    public SearchButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SearchButtonsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
    }

    public static class Behavior extends CoordinatorLayout.Behavior<SearchButtonsView> {
        static final Interpolator FAST_OUT_SLOW_IN_INTERPOLATOR = new FastOutSlowInInterpolator();
        /**
         * The last translation applied. It is used to skip repeated updates and to tell a full
         * show or hide apart from a partial move.
         */
        private float mTranslationY;

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, SearchButtonsView child, View dependency) {
            return dependency instanceof Snackbar.SnackbarLayout;
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, SearchButtonsView child, View dependency) {
            if (dependency instanceof Snackbar.SnackbarLayout) {
                this.updateSearchButtonsTranslationForSnackbar(parent, child, dependency);
            }
            // Returns false, which tells the coordinator that the child's size and position did
            // not change; only its translation did.
            return false;
        }

        private void updateSearchButtonsTranslationForSnackbar(CoordinatorLayout parent, SearchButtonsView child, View snackbar) {
            float targetTransY = this.getSearchButtonsTranslationYForSnackbar(parent, child);
            if (targetTransY != this.mTranslationY) {
                // Cancels any running animation so it cannot overwrite the new target.
                child.animate().cancel();
                // A change exactly equal to the snackbar height is animated, for example 0 to -144
                // when a 144 px snackbar fully appears. Smaller steps are applied at once so the
                // view keeps pace with the snackbar's own slide.
                if (Math.abs(targetTransY - this.mTranslationY) == (float) snackbar.getHeight()) {
                    child.animate()
                            .translationY(targetTransY)
                            .setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR)
                            .setListener(null);
                } else {
                    child.setTranslationY(targetTransY);
                }

                this.mTranslationY = targetTransY;
            }

        }

        private float getSearchButtonsTranslationYForSnackbar(CoordinatorLayout parent, SearchButtonsView child) {
            // Starts at zero, so the result is never positive. With no overlapping snackbar, the
            // view returns to its resting place.
            float minOffset = 0.0F;
            List<View> snackbars = parent.getDependencies(child);
            for (int i = 0, count = snackbars.size(); i < count; ++i) {
                View view = snackbars.get(i);
                if (view instanceof Snackbar.SnackbarLayout && parent.doViewsOverlap(child, view)) {
                    // Each overlapping snackbar contributes its translation minus its height;
                    // translationY 0 with height 144 gives -144. The smallest value wins, which
                    // lifts the view above the highest snackbar.
                    minOffset = Math.min(minOffset, ViewCompat.getTranslationY(view) - (float) view.getHeight());
                }
            }
            return minOffset;
        }
    }
}
