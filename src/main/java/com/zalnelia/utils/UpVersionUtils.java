/*
 * Detects the first run after the app's version name changes by comparing it with the last version
 * stored in the app preferences. checkAndSetAppVersion records the new name, so a second call
 * under the same version clears isRunAfterUpdate.
 */
package com.zalnelia.utils;

import com.zalnelia.prefs.ApplicationPrefs_;

public class UpVersionUtils {

    public static void checkAndSetAppVersion() {
	ApplicationPrefs_ prefs = PackageUtils.getAppPreferences();
	String newVerName = PackageUtils.getVersionNumber();
	if (checkAppVersion(newVerName)) {
	    prefs.lastAppVersion().put(newVerName);
	    prefs.isRunAfterUpdate().put(true);
	    prefs.isSetingsUpdate().put(false);
	} else {
	    prefs.isRunAfterUpdate().put(false);
	}
    }

    public static boolean checkAppVersion(String newVerName) {
	ApplicationPrefs_ prefs = PackageUtils.getAppPreferences();
	String oldVrsName = prefs.lastAppVersion().get();
	// An empty stored name, as on a first install, also counts as a new version.
	return StringUtils.isEmpty(oldVrsName) || !oldVrsName.equals(newVerName);
    }
}
