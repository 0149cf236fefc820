/*
 * Builds the single PackageUtils_ lazily from the application context. The first build fills
 * PackageUtils's static properties and preferences and registers its locale receiver through
 * onInit. Later calls return the same instance, whatever context they pass.
 */
package com.zalnelia.utils;

import android.content.Context;

import com.zalnelia.prefs.ApplicationPrefs_;
import com.zalnelia.prefs.Properties_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PackageUtils_
  extends PackageUtils
{

    private Context context_;
    private Object rootFragment_;
    private static PackageUtils_ instance_;

    private PackageUtils_(Context context) {
        context_ = context;
    }

    private PackageUtils_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static PackageUtils_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current notifier is cleared for the construction and put back right after it.
            OnViewChangedNotifier previousNotifier = (OnViewChangedNotifier.replaceNotifier(null));
            instance_ = new PackageUtils_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        mAppProperties = new Properties_(context_);
        mAppPreferences = new ApplicationPrefs_(context_);
        onInit();
    }

}
