/*
 * Shows the rating bar when it is currently gone and RatingManager reports it is ready to ask,
 * otherwise hides it, and returns whether it was shown.
 */
package com.zalnelia.controllers;

import android.view.View;

import com.zalnelia.core.RatingManager;
import com.zalnelia.utils.ViewUtils;
import com.zalnelia.views.RatingBarView;

public class RatingBarController {

    public static boolean showRatingBanner(final RatingBarView ratingBarView) {
        // True only for a non-null view that is GONE; a bar that is already visible reaches the
        // else branch below and is hidden.
        final boolean needToHideBanner = ratingBarView != null && ratingBarView.getVisibility() == View.GONE;
        return tryToShowRatingBar(ratingBarView, needToHideBanner);
    }

    private static boolean tryToShowRatingBar(final RatingBarView ratingBarView, final boolean needToHideBanner) {
        final boolean showRatingBar = ratingBarView != null
                && needToHideBanner
                && RatingManager.getInstance().readyToAskRating();
        if (showRatingBar) {
            ratingBarView.chooseFrame();
            ratingBarView.setVisibility(View.VISIBLE);
            // After the collapse animation the check runs again, so the bar may reappear if a
            // rating can still be asked.
            ratingBarView.setCollapseAnimationListener(animation -> {
                showRatingBanner(ratingBarView);
            });
        } else {
            ViewUtils.setVisible(ratingBarView, false);
        }
        return showRatingBar;
    }
}
