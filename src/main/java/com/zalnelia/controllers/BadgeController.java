/*
 * Shows, hides and pulses a badge view from two flags, visible and animating. Each setter stores
 * its value and applies the combined state. That state is applied only once a view is attached,
 * and setBadgeView replays it. The pulse repeats through the end-of-animation listener while the
 * view is attached and both flags are true.
 */
package com.zalnelia.controllers;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zalnelia.lib.baseapp.R;

public class BadgeController {

    private View badgeView;
    private Animation badgeAnimation;

    private boolean badgeVisible;
    private boolean badgeAnimating;

    public BadgeController(final Context context) {
        badgeAnimation = AnimationUtils.loadAnimation(context, R.anim.pulse);
        badgeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restarting here loops the pulse. Clearing either flag lets the current pulse
                // finish and then stop.
                if (badgeView != null && badgeVisible && badgeAnimating) {
                    animation.reset();
                    animation.start();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public void setBadgeVisible(boolean visible) {
        badgeVisible = visible;
        updateBadge();
    }

    public void setBadgeAnimating(boolean animating) {
        badgeAnimating = animating;
        updateBadge();
    }

    public void setBadgeView(View v) {
        badgeView = v;
        updateBadge();
    }

    private void updateBadge() {
        if (badgeView == null) {
            return;
        }

        if (badgeVisible) {
            // Going from hidden to visible always pulses once, even when badgeAnimating is false.
            if (badgeView.getVisibility() != View.VISIBLE) {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.startAnimation(badgeAnimation);
            } else if (badgeAnimating && badgeView.getAnimation() == null) {
                badgeView.startAnimation(badgeAnimation);
            }
        } else {
            // Hiding clears the animation, and the listener's badgeVisible check keeps it from
            // restarting.
            badgeView.clearAnimation();
            badgeView.setVisibility(View.GONE);
        }
    }

}
