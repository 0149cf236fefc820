/*
 * Provides one lazily created, process-wide PlayerPrefs_ instance through double-checked locking.
 */
package com.zalnelia.prefs;

import com.zalnelia.utils.PackageUtils;

public class Prefs {

    private static PlayerPrefs_ sPlayerPrefs;

    public static PlayerPrefs_ getPlayerPrefs() {
        // The outer check skips locking once the instance exists, and the inner check keeps two
        // threads that both passed it from each creating an instance.
        if (sPlayerPrefs == null) {
            synchronized (Prefs.class) {
                if (sPlayerPrefs == null) {
                    sPlayerPrefs = new PlayerPrefs_(PackageUtils.getAppContext());
                }
            }
        }
        return sPlayerPrefs;
    }

}
