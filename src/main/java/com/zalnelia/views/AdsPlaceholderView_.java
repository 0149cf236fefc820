/*
 * Concrete AdsPlaceholderView wired through the AndroidAnnotations view API. Each constructor
 * registers the instance with its own OnViewChangedNotifier, and the first onFinishInflate
 * inflates the placeholder layout into it and fires that notifier, which calls onViewChanged to
 * bind the child views into the inherited fields. The static build methods run that inflate step
 * themselves for views created in code, while views inflated from XML get it from the framework's
 * own onFinishInflate call.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnelia.lib.baseapp.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AdsPlaceholderView_ extends AdsPlaceholderView
        implements HasViews, OnViewChangedListener {

    /**
     * Set on the first onFinishInflate, so any later call skips inflating and binding again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public AdsPlaceholderView_(Context context) {
        super(context);
        init_();
    }

    public AdsPlaceholderView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public AdsPlaceholderView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static AdsPlaceholderView build(Context context) {
        AdsPlaceholderView_ instance = new AdsPlaceholderView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.placeholder, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The current notifier is static state, so it is swapped in only for the register call and
        // the previous one restored at once; otherwise views constructed afterwards would register
        // with this view's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    public static AdsPlaceholderView build(Context context, AttributeSet attrs) {
        AdsPlaceholderView_ instance = new AdsPlaceholderView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static AdsPlaceholderView build(Context context, AttributeSet attrs, int defStyle) {
        AdsPlaceholderView_ instance = new AdsPlaceholderView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Runs once, right after the layout is inflated; each lookup yields null if the layout lacks
     * that id, and a view of another class makes its cast throw ClassCastException.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        listEmptyImage = (ImageView) hasViews.internalFindViewById(R.id.listEmptyImage);
        bigText = (TextView) hasViews.internalFindViewById(R.id.bigText);
        smallText = (TextView) hasViews.internalFindViewById(R.id.smallText);
        actionButton = (Button) hasViews.internalFindViewById(R.id.actionButton);
        progressBar = hasViews.internalFindViewById(R.id.progressBar);
        adsLayout = (FrameLayout) hasViews.internalFindViewById(R.id.ads_layout);
    }
}
