/*
 * Concrete BackupRemindBarView bound through the AndroidAnnotations view API. Construction
 * registers the instance as a listener on its own notifier; the first onFinishInflate inflates
 * view_backup_reminder into the bar and fires the notifier, whose onViewChanged fills the four
 * child fields and attaches click listeners that call the inherited remindNegativeButton and
 * remindPositiveButton actions. build creates an instance in code and calls onFinishInflate
 * itself, since no layout inflater does so for it.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnelia.lib.baseapp.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BackupRemindBarView_
        extends BackupRemindBarView
        implements HasViews, OnViewChangedListener {

    /**
     * Makes onFinishInflate inflate and bind only once, even if it is called both by build and
     * later.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public BackupRemindBarView_(Context context) {
        super(context);
        init_();
    }

    public BackupRemindBarView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static BackupRemindBarView build(Context context) {
        BackupRemindBarView_ instance = new BackupRemindBarView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflating with this as root puts the layout's children inside the bar, so the
            // lookups in onViewChanged find them.
            inflate(getContext(), R.layout.view_backup_reminder, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Only the register call sees this view's notifier as the current static one; restoring
        // the previous notifier keeps views constructed later from attaching to it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    public static BackupRemindBarView build(Context context, AttributeSet attrs) {
        BackupRemindBarView_ instance = new BackupRemindBarView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        iconRemind = (ImageView) hasViews.internalFindViewById(R.id.iconRemind);
        titleRemind = (TextView) hasViews.internalFindViewById(R.id.titleRemind);
        remindNegativeButton = (TextView) hasViews.internalFindViewById(R.id.remindNegativeButton);
        remindPositiveButton = (TextView) hasViews.internalFindViewById(R.id.remindPositiveButton);
        // The button is looked up again as a plain View so the listener attaches whatever its
        // class; the null check skips wiring instead of throwing when the layout lacks the id.
        View view_remindNegativeButton = hasViews.internalFindViewById(R.id.remindNegativeButton);
        if (view_remindNegativeButton != null) {
            view_remindNegativeButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Calls the action on the outer bar instance, which holds the inherited
                    // handler.
                    BackupRemindBarView_.this.remindNegativeButton();
                }
            });
        }
        View view_remindPositiveButton = hasViews.internalFindViewById(R.id.remindPositiveButton);
        if (view_remindPositiveButton != null) {
            view_remindPositiveButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    BackupRemindBarView_.this.remindPositiveButton();
                }
            });
        }
    }
}
