/*
 * Remembers, per MIME type, which activity should open files of that type. The choice is stored as
 * two strings, a package name and a class name, in the default shared preferences. Each key is a
 * fixed prefix with the MIME type appended, so "audio/mpeg" is kept under
 * "open_with_prefs_packageaudio/mpeg" and "open_with_prefs_activityaudio/mpeg".
 */
package com.zalnelia.prefs;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalnelia.utils.PackageUtils;
import com.zalnelia.utils.StringUtils;

public class OpenWithPrefs {
    private static final String KEY = "open_with_prefs_";
    private static final String KEY_ACTIVITY = KEY + "activity";
    private static final String KEY_PACKAGE = KEY + "package";

    public static ComponentName getSavedAppForMimeType(Context context, String mimeType) {
        SharedPreferences preferences = PackageUtils.getDefaultSharedPreferences();
        String packageName = preferences.getString(getPackageNameKey(mimeType), null);
        String activityName = preferences.getString(getActivityNameKey(mimeType), null);

        // If only one half of the pair is stored, or either half is empty, this counts as no saved
        // choice and the method returns null.
        if (StringUtils.isEmpty(packageName) || StringUtils.isEmpty(activityName)) {
            return null;
        } else {
            return new ComponentName(packageName, activityName);
        }
    }

    /**
     * componentName is dereferenced straight away, so a null argument throws NullPointerException
     * before anything is written.
     */
    public static void saveAppForMimeType(Context context, String mimeType, ComponentName componentName) {
        SharedPreferences.Editor editor = PackageUtils.getDefaultSharedPreferences().edit();
        editor.putString(getPackageNameKey(mimeType), componentName.getPackageName());
        editor.putString(getActivityNameKey(mimeType), componentName.getClassName());
        // apply() writes to disk in the background, but the in-memory values change at once, so a
        // read right after this call already sees the new pair.
        editor.apply();
    }

    private static String getPackageNameKey(String mimeType) {
        return KEY_PACKAGE + mimeType;
    }

    private static String getActivityNameKey(String mimeType) {
        return KEY_ACTIVITY + mimeType;
    }
}
