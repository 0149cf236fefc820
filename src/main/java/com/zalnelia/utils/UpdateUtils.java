/*
 * Limits trash refreshes to one per 14 days. shouldUpdateTrash compares the wall clock with a
 * timestamp kept in a private preference file. onTrashUpdated must be called after each refresh to
 * restart the interval.
 */
package com.zalnelia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

public class UpdateUtils {

    private static final String TRASH_PREFS = "trash";
    private static final String TRASH_LAST_UPDATE_TIMESTAMP = "last_update_timestamp";

    private static final long TRASH_UPDATE_TIME = TimeUnit.DAYS.toMillis(14);

    public static boolean shouldUpdateTrash(Context context) {
	SharedPreferences prefs = context.getSharedPreferences(TRASH_PREFS, Context.MODE_PRIVATE);

	// A missing timestamp reads as 0, so the first check reports that an update is due.
	long lastUpdatedTimestamp = prefs.getLong(TRASH_LAST_UPDATE_TIMESTAMP, 0);

	long currentTimeMillis = System.currentTimeMillis();

	if (currentTimeMillis - lastUpdatedTimestamp > TRASH_UPDATE_TIME) {
	    return true;
	}

	return false;
    }

    public static void onTrashUpdated(Context context) {
	SharedPreferences prefs = context.getSharedPreferences(TRASH_PREFS, Context.MODE_PRIVATE);
	
	// apply writes to disk in the background, but the new value is visible to this process at
	// once.
	prefs.edit()
		.putLong(TRASH_LAST_UPDATE_TIMESTAMP, System.currentTimeMillis())
		.apply();
    }

}
