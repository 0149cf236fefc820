/*
 * Subclass that inflates the placeholder layout into itself and binds PlaceholderView's child
 * fields through the AndroidAnnotations view notifier. Each constructor registers the instance
 * with its own notifier. onFinishInflate inflates once and then notifies, so onViewChanged can
 * look up the children by id. The static build methods construct an instance and call
 * onFinishInflate directly, which is how views created in code rather than from XML get their
 * children.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnelia.lib.baseapp.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlaceholderView_
        extends PlaceholderView
        implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating twice. onFinishInflate can be reached from build and also from the
     * framework after XML inflation.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public PlaceholderView_(Context context) {
        super(context);
        init_();
    }

    public PlaceholderView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public PlaceholderView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static PlaceholderView build(Context context) {
        PlaceholderView_ instance = new PlaceholderView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // The children must exist before notifying, because onViewChanged looks them up by id
            // straight away.
            inflate(getContext(), R.layout.placeholder, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Briefly makes this instance's notifier the current one so the registration below
        // attaches to it. It then restores the previous notifier so any enclosing registration is
        // left as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // This is an unchecked cast: if the caller's expected type does not match the view with
        // that id, a ClassCastException appears where the result is used.
        return (T) findViewById(id);
    }

    public static PlaceholderView build(Context context, AttributeSet attrs) {
        PlaceholderView_ instance = new PlaceholderView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static PlaceholderView build(Context context, AttributeSet attrs, int defStyleAttr) {
        PlaceholderView_ instance = new PlaceholderView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves its field null, and the PlaceholderView setters
        // that touch that field would then throw.
        listEmptyImage = (ImageView) hasViews.internalFindViewById(R.id.listEmptyImage);
        bigText = (TextView) hasViews.internalFindViewById(R.id.bigText);
        smallText = (TextView) hasViews.internalFindViewById(R.id.smallText);
        actionButton = (Button) hasViews.internalFindViewById(R.id.actionButton);
        progressBar = hasViews.internalFindViewById(R.id.progressBar);
    }

}
