/*
 * Lazily creates the one shared ActionTimeHolder and hands it out; later calls return that same
 * object whatever context they pass.
 */
package com.zalnelia.utils;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActionTimeHolder_
    extends ActionTimeHolder
{

    private static ActionTimeHolder_ instance_;
    private Context context_;

    private ActionTimeHolder_(Context context) {
        context_ = context;
    }

    public static ActionTimeHolder_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the instance is built and initialised,
            // then the caller's notifier is put back.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept instead of the one passed in, so an activity given
            // here is not held on to.
            instance_ = new ActionTimeHolder_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
