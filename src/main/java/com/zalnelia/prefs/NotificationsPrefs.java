/*
 * Declares three boolean notification settings, each read through a method of that name.
 */
package com.zalnelia.prefs;

public interface NotificationsPrefs {

	boolean sharedItemsNotificationsEnabled();

	boolean useSound();
	
	boolean wasGotten();
	
}
