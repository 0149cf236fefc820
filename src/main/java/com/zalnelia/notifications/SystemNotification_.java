package com.zalnelia.notifications;

import android.content.Context;

import com.zalnelia.prefs.NotificationsPrefs_;

/**
 * Supplies the notificationsPrefs dependency that SystemNotification needs: each constructor
 * stores the context and calls init_, which builds a NotificationsPrefs_ from it. getInstance_
 * creates a new object on every call rather than returning a shared one. rebind swaps the context
 * and rebuilds the prefs.
 */
public final class SystemNotification_
    extends SystemNotification
{

    private Context context;
    /**
     * Stored by the two-argument constructor but not read anywhere in this class.
     */
    private Object rootFragment;

    private SystemNotification_(Context context) {
        super(context);
        this.context = context;
        init_();
    }

    private SystemNotification_(Context context, Object rootFragment) {
        super(context);
        this.context = context;
        this.rootFragment = rootFragment;
        init_();
    }

    public static SystemNotification_ getInstance_(Context context) {
        return new SystemNotification_(context);
    }

    public static SystemNotification_ getInstance_(Context context, Object rootFragment) {
        return new SystemNotification_(context, rootFragment);
    }

    private void init_() {
        notificationsPrefs = new NotificationsPrefs_(context);
    }

    public void rebind(Context context) {
        this.context = context;
        init_();
    }

}
