package com.zalnelia.utils;

import android.os.SystemClock;

import org.androidannotations.annotations.EBean;

/**
 * Remembers when the app's last locking activity was paused, shared by all of them.
 */
@EBean(scope = EBean.Scope.Singleton)
public class ActionTimeHolder {

    /**
     * Volatile so that a time written on one thread is seen by readers on another.
     */
    private volatile long actTimeOnPause;

    public void setActTimeOnPause() {
        // Uptime-based, so a change of the wall clock does not shift it.
        actTimeOnPause = SystemClock.elapsedRealtime();
    }
}
