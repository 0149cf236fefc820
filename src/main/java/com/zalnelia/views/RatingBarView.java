/*
 * Two-step in-app rating prompt. The first frame asks one question. A positive answer stores a
 * flag in RateBarPrefs_ and switches to the second frame, whose positive answer asks RatingManager
 * for a review and marks the rating as asked. A negative answer in either frame marks the rating
 * as delayed. Both final answers, and a delayed timeout runnable, collapse the bar with a 200 ms
 * animation. RatingBarView_ assigns the views and prefs and then calls onInit, and chooseFrame
 * picks the starting frame from the stored flag.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnelia.animations.CollapseAndHideAnimation;
import com.zalnelia.core.RatingManager;
import com.zalnelia.executor.Executor;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.prefs.RateBarPrefs_;
import com.zalnelia.utils.GoogleAnalyticsUtils;
import com.zalnelia.utils.ViewUtils;

public class RatingBarView extends FrameLayout {
    /**
     * Resource ids of the frame currently shown. Zero means not set, so onInit leaves the layout's
     * default for that view.
     */
    private int resIcon, resTitle, resNegBtn, resPosBtn;

    ImageView iconRate;

    TextView titleRating;

    TextView ratingNegativeButton;

    TextView ratingPositiveButton;

    RateBarPrefs_ prefs;

    private CollapseAndHideAnimation.ICollapseAnimationListener mCollapseAnimationListener;

    public RatingBarView(Context context) {
        super(context);
    }

    public RatingBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void onInit() {
        // Returns early in the layout editor, so no timer is posted and no ids are applied.
        if (isInEditMode()) return;
        // A duration of zero or less turns off the auto-dismiss timer.
        long delay = RatingManager.getInstance().getRatingViewDuration();
        if (delay > 0) {
            postDelayed(runnable, delay);
        }
        // Reapplies ids saved by an earlier initRate. If none were saved, all four stay zero and
        // the inflated defaults remain.
        if (resIcon != 0) {
            ViewUtils.setImageResource(iconRate, resIcon);
        }
        if (resTitle != 0) {
            ViewUtils.setText(titleRating, resTitle);
        }
        if (resNegBtn != 0) {
            ViewUtils.setText(ratingNegativeButton, resNegBtn);
        }
        if (resPosBtn != 0) {
            ViewUtils.setText(ratingPositiveButton, resPosBtn);
        }
    }

    void ratingNegativeButton() {
        // The analytics label records which frame was showing when the user declined.
        if (!isSecondFrameEnabled()) {
            GoogleAnalyticsUtils.getInstance().eventAction("Rate app", "No - First frame");
        } else {
            GoogleAnalyticsUtils.getInstance().eventAction("Rate app", "No - Second frame");
        }
        RatingManager.getInstance().setRatingAsDelayed();
        hide();
    }

    void ratingPositiveButton() {
        if (!isSecondFrameEnabled()) {
            GoogleAnalyticsUtils.getInstance().eventAction("Rate app", "Yes - First frame");
            // Storing the flag before aboutTemplate means a later chooseFrame, even on a new view,
            // starts from the second frame.
            prefs.showFromSecondFrame().put(true);
            aboutTemplate();
        } else {
            GoogleAnalyticsUtils.getInstance().eventAction("Rate app", "Yes - Second frame");
            // The review request needs the hosting activity, found through this view's parents,
            // and runs on the UI thread. The rating is marked as asked inside that same callback.
            Executor.runInUIThreadAsync(ViewUtils.getParentActivity(this), activity -> {
                RatingManager.getInstance().requestReview(activity);
                RatingManager.getInstance().setRatingAsAsked();
            });
            hide();
        }
    }

    /**
     * Timeout action. It acts only if the bar is still visible, and treats the timeout like a
     * decline by delaying the rating.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (RatingBarView.this.getVisibility() == View.VISIBLE) {
                RatingManager.getInstance().setRatingAsDelayed();
                hide();
            }
        }
    };

    public void setCollapseAnimationListener(CollapseAndHideAnimation.ICollapseAnimationListener mCollapseAnimationListener) {
        this.mCollapseAnimationListener = mCollapseAnimationListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the listener and removing the pending timer stop a detached view from running
        // hide later.
        mCollapseAnimationListener = null;
        removeCallbacks(runnable);
        super.onDetachedFromWindow();
    }

    public void chooseFrame() {
        if (!isSecondFrameEnabled()) {
            enjoyingTemplate();
        } else {
            aboutTemplate();
        }
    }

    private void enjoyingTemplate() {
        initRate(R.drawable.icon_sentiment_satisfied_white, R.string.rating_bar_title_1, R.string.rating_bar_btn_neg_1, R.string.rating_bar_btn_pos_1);
    }

    private void aboutTemplate() {
        initRate(R.drawable.icon_sentiment_very_satisfied_white, R.string.rating_bar_title_2, R.string.rating_bar_btn_neg_2, R.string.rating_bar_btn_pos_2);
    }

    private void feedbackTemplate() {
        initRate(R.drawable.icon_sentiment_neutral_white, R.string.rating_bar_title_3, R.string.rating_bar_btn_neg_2, R.string.rating_bar_btn_pos_2);
    }

    /**
     * Saves the ids so onInit can reapply them, then sets all four views.
     */
    private void initRate(int resIcon, int resTitle, int resNegBtn, int resPosBtn) {
        this.resIcon = resIcon;
        this.resTitle = resTitle;
        this.resNegBtn = resNegBtn;
        this.resPosBtn = resPosBtn;
        ViewUtils.setImageResource(iconRate, resIcon);
        ViewUtils.setText(titleRating, resTitle);
        ViewUtils.setText(ratingNegativeButton, resNegBtn);
        ViewUtils.setText(ratingPositiveButton, resPosBtn);
    }

    private void hide() {
        // Passes the collapse listener, which is null if none was set or once the view has been
        // detached.
        CollapseAndHideAnimation.start(this, false, 200, mCollapseAnimationListener);
    }

    private boolean isSecondFrameEnabled() {
        // A missing preference counts as the first frame.
        return prefs.showFromSecondFrame().getOr(false);
    }
}
