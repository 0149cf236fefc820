/*
 * Declares saved folder ids and positions for two lists; LastPositionsPrefs_ offers an accessor of
 * each name.
 */
package com.zalnelia.prefs;

public interface LastPositionsPrefs {

	String lastSharedWithMeFolderId();
	
	int lastSharedWithMePosition();
	
	String lastMyFilesFolderId();
	
	int lastMyFilesPosition();
}
