/*
 * Writes one value to SharedPreferences only when the key is missing or its stored value differs,
 * logging each write, and removes a key only when it is present. All changes go through apply, so
 * they show in memory at once and reach disk later.
 */
package com.zalnelia.utils;

import android.content.SharedPreferences;

import java.util.Set;

public class PreferencesUtils {

    private  static final String TAG = "PreferencesUtils";

    public static void savePreference(SharedPreferences pref, String strName, int value) {
        // The getter's default is value itself, so for a missing key the comparison alone would
        // see no change; the contains check is what forces the first write. The overloads below
        // follow the same pattern.
        if (!pref.contains(strName) || value != pref.getInt(strName, value)) {
            Log.d(TAG, "Save preference: " + strName + " = " + String.valueOf(value));
            pref.edit().putInt(strName, value).apply();
        }
    }

    public static void savePreference(SharedPreferences pref, String strName, long value) {
        if (!pref.contains(strName) || value != pref.getLong(strName, value)) {
            Log.d(TAG, "Save preference: " + strName + " = " + String.valueOf(value));
            pref.edit().putLong(strName, value).apply();
        }
    }

    public static void savePreference(SharedPreferences pref, String strName, float value) {
        if (!pref.contains(strName) || value != pref.getFloat(strName, value)) {
            Log.d(TAG, "Save preference: " + strName + " = " + String.valueOf(value));
            pref.edit().putFloat(strName, value).apply();
        }
    }

    public static void savePreference(SharedPreferences pref, String strName, boolean value) {
        if (!pref.contains(strName) || value != pref.getBoolean(strName, value)) {
            Log.d(TAG, "Save preference: " + strName + " = " + String.valueOf(value));
            pref.edit().putBoolean(strName, value).apply();
        }
    }

    public static void savePreference(SharedPreferences pref, String strName, String value) {
        if (!pref.contains(strName) || !StringUtils.equals(value, pref.getString(strName, value))) {
            Log.d(TAG, "Save preference: " + strName + " = " + value);
            pref.edit().putString(strName, value).apply();
        }
    }

    /**
     * String sets are written on every call, with no comparison and no log.
     */
    public static void savePreference(SharedPreferences pref, String strName, Set<String> value) {
        pref.edit().putStringSet(strName, value).apply();
    }

    public static void removePreference(SharedPreferences pref, String strName) {
        if (pref.contains(strName)) {
            Log.d(TAG, "Remove preference: " + strName);
            pref.edit().remove(strName).apply();
        }
    }
}
