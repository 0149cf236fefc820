/*
 * Static, process-wide map pairing an account-side source id with its search-side id; re-adding a
 * key overwrites it, and unknown keys yield null.
 */
package com.zalnelia.forshared.accounts;

import java.util.HashMap;

public class SearchInfoHolder {
	private static HashMap<String, String> mSearchAdded = new HashMap<String, String>();

	public static void addSourceIdPair(String sourceIdInAccount,
			String sourceIdInSearch) {
		mSearchAdded.put(sourceIdInAccount, sourceIdInSearch);
	}

	public static String getSourceIdInAccount(String sourceIdInAccount) {
		return mSearchAdded.get(sourceIdInAccount);
	}
}
