/*
 * Subclass that inflates widget_undo into itself, finds titleAction and button_undo by id, and
 * then calls initView to wire the undo click. Each constructor registers the view with its own
 * OnViewChangedNotifier. Inflation in onFinishInflate fires that notifier, which calls
 * onViewChanged to bind the views. The static build methods construct an instance and call
 * onFinishInflate at once, so views created in code are ready without XML inflation.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zalnelia.lib.baseapp.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UndoView_
    extends UndoView
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating the layout twice, since onFinishInflate can be reached through
     * build as well as through the call made after XML inflation.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public UndoView_(Context context) {
        super(context);
        init_();
    }

    public static UndoView build(Context context) {
        UndoView_ instance = new UndoView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // The children must exist before the notifier fires, because onViewChanged looks them
            // up by id.
            inflate(getContext(), R.layout.widget_undo, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The notifier is swapped in only for registration and the previous one is restored, so
        // this view's listener lands on its own notifier without changing the one in place before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public UndoView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static UndoView build(Context context, AttributeSet attrs) {
        UndoView_ instance = new UndoView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public UndoView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static UndoView build(Context context, AttributeSet attrs, int defStyleAttr) {
        UndoView_ instance = new UndoView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public UndoView_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    public static UndoView build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        UndoView_ instance = new UndoView_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both ids are cast to TextView; initView must come after these assignments because it
        // uses button_undo.
        titleAction = ((TextView) hasViews.internalFindViewById(R.id.titleAction));
        button_undo = ((TextView) hasViews.internalFindViewById(R.id.button_undo));
        initView();
    }

}
