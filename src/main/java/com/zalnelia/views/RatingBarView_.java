/*
 * Subclass that inflates the rating bar layout, creates the RateBarPrefs_ instance, binds the four
 * child views and wires their clicks to RatingBarView's button handlers. Construction registers
 * the view with a private notifier. onFinishInflate inflates once and fires that notifier, so
 * onViewChanged binds the views and finally calls onInit. The static build methods run this same
 * sequence for views created in code.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnelia.lib.baseapp.R;
import com.zalnelia.prefs.RateBarPrefs_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RatingBarView_
        extends RatingBarView
        implements HasViews, OnViewChangedListener {

    /**
     * Makes sure the layout is inflated only once, whether onFinishInflate is reached through
     * build or through XML inflation.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public RatingBarView_(Context context) {
        super(context);
        init_();
    }

    public RatingBarView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static RatingBarView build(Context context) {
        RatingBarView_ instance = new RatingBarView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflation has to come before notifying, because onViewChanged looks the children up
            // right afterwards.
            inflate(getContext(), R.layout.view_rating_bar, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier so the registration attaches to it, then restores the
        // previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // prefs is created in the constructor, before inflation. That way it is ready when onInit
        // runs and when the click handlers read the second-frame flag.
        prefs = new RateBarPrefs_(getContext());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    public static RatingBarView build(Context context, AttributeSet attrs) {
        RatingBarView_ instance = new RatingBarView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        iconRate = (ImageView) hasViews.internalFindViewById(R.id.iconRate);
        titleRating = (TextView) hasViews.internalFindViewById(R.id.titleRating);
        ratingNegativeButton = (TextView) hasViews.internalFindViewById(R.id.ratingNegativeButton);
        ratingPositiveButton = (TextView) hasViews.internalFindViewById(R.id.ratingPositiveButton);
        // The null checks let a layout without one of the buttons still bind; a missing button
        // just gets no handler.
        if (ratingNegativeButton != null) {
            ratingNegativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RatingBarView_.this.ratingNegativeButton();
                }
            });
        }
        if (ratingPositiveButton != null) {
            ratingPositiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RatingBarView_.this.ratingPositiveButton();
                }
            });
        }
        // This runs last, after every field and listener is set, because onInit writes into these
        // views and posts the timeout.
        onInit();
    }

}
