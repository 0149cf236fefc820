/*
 * Keeps one PermissionDispatcher per process: getInstance_ builds it on first call with the
 * application context, and init_ copies that into the inherited context field the base class
 * reads. The current OnViewChangedNotifier is set to null during construction and restored
 * afterwards. The null check has no lock here; PermissionDispatcher.getInstance is synchronized.
 */
package com.zalnelia.permissions;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PermissionDispatcher_ extends PermissionDispatcher {

    private Context context_;
    private Object rootFragment_;

    private PermissionDispatcher_(Context context) {
        context_ = context;
    }

    private PermissionDispatcher_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    private void init_() {
        context = context_;
    }

    public static PermissionDispatcher_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new PermissionDispatcher_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private static PermissionDispatcher_ instance_;

}
