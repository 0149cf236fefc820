/*
 * Declares one cache-size setting of type long; CacheSettingsPrefs_ offers an accessor of the same
 * name.
 */
package com.zalnelia.prefs;

public interface CacheSettingsPrefs {
		
	long getUserSelectSizeCache();
	
}
