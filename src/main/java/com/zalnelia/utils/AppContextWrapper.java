package com.zalnelia.utils;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Holds the application context for code that has no context of its own. The Application class
 * seeds it once at start through setAppContext.
 */
public final class AppContextWrapper {

    /**
     * Volatile so that the application set at start is seen by other threads.
     */
    private static volatile Application sAppContext;

    private AppContextWrapper() {
    }

    public static void setAppContext(Application application) {
        sAppContext = application;
    }

    /**
     * Null until setAppContext has run. getApplicationInfo and getSystemService then throw a
     * NullPointerException.
     */
    public static Application getAppContext() {
        return sAppContext;
    }

    public static ApplicationInfo getApplicationInfo() {
        return getAppContext().getApplicationInfo();
    }

    public static LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(getAppContext());
    }

    public static <T> T getSystemService(Class<T> serviceClass) {
        return getAppContext().getSystemService(serviceClass);
    }
}
