/*
 * Declares two stored string values; LockPrefs_ offers an accessor for each.
 */
package com.zalnelia.prefs;

public interface LockPrefs {

	String hashForLogout();
	
	String userEmailForLogout();
}
