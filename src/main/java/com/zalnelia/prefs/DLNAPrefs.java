/*
 * Declares the stored DLNA settings; DLNAPrefs_ offers an accessor of each name.
 */
package com.zalnelia.prefs;

public interface DLNAPrefs {
	
	boolean allowedAccsessToContent();
		
	String dlnaUUID();
}
