/*
 * Declares the application-wide stored settings; ApplicationPrefs_ offers an accessor under each
 * of these names.
 */
package com.zalnelia.prefs;

public interface ApplicationPrefs {
	
	String lastAppVersion();
	
	boolean isRunAfterUpdate();
	
	boolean isSetingsUpdate();
	
	long lastTimeUpdateJsCount();
	
	long lastSendEventActiveUser();
	
	boolean isScanningSdCard();
	
	int userAppseePercent();
	
	boolean isEnabledAppsee();
	
}
