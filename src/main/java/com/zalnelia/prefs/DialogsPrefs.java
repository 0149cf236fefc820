/*
 * Declares two stored dialog settings; DialogsPrefs_ offers an accessor for each.
 */
package com.zalnelia.prefs;

public interface DialogsPrefs {
		
	int currentAction();
	
	boolean isUseAlways();
	
}
