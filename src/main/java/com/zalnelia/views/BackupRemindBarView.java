/*
 * Reminder bar offering to turn on backup, with a dismiss and an accept action. Both actions
 * record the showing time through RemindBarController, send an analytics event with a matching
 * label and then collapse the bar with an animation; accepting also sends the local broadcast
 * ACTION_BACKUP_TURNED_ON. The fields and action methods are package-private so
 * BackupRemindBarView_ in the same package can fill the child views and wire the clicks to them.
 */
package com.zalnelia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnelia.animations.CollapseAndHideAnimation;
import com.zalnelia.controllers.RemindBarController;
import com.zalnelia.utils.BroadcastManager;
import com.zalnelia.utils.GoogleAnalyticsUtils;

public class BackupRemindBarView extends FrameLayout {

    ImageView iconRemind;
    TextView titleRemind;
    TextView remindNegativeButton;
    TextView remindPositiveButton;

    /**
     * May stay null; it is passed as-is to the collapse animation started by hide, so it must be
     * set before a button is tapped to receive the callback.
     */
    private CollapseAndHideAnimation.ICollapseAnimationListener mCollapseAnimationListener;

    public BackupRemindBarView(Context context) {
        super(context);
    }

    public BackupRemindBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void remindNegativeButton() {
        RemindBarController.saveShowingTime();
        GoogleAnalyticsUtils.getInstance().eventAction("Backup and restore - Bar", "Later");
        hide();
    }

    void remindPositiveButton() {
        RemindBarController.saveShowingTime();
        GoogleAnalyticsUtils.getInstance().eventAction("Backup and restore - Bar", "Turn on");
        BroadcastManager.sendLocalBroadcast("ACTION_BACKUP_TURNED_ON");
        hide();
    }

    public void setCollapseAnimationListener(CollapseAndHideAnimation.ICollapseAnimationListener listener) {
        mCollapseAnimationListener = listener;
    }

    private void hide() {
        CollapseAndHideAnimation.start(this, false, 200, mCollapseAnimationListener);
    }
}
