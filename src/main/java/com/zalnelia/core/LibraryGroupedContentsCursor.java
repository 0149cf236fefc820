/*
 * Grouped contents cursor that keeps the application context rather than the one passed in,
 * returns the inherited name unchanged and reports a null parent key.
 */
package com.zalnelia.core;

import android.content.Context;

@Deprecated
public class LibraryGroupedContentsCursor extends GroupedContentsCursor {
	public LibraryGroupedContentsCursor(Context context, ContentsCursor cursor) {
		super(cursor);
		this.mContext = context.getApplicationContext();
	}	
	
	@Override
	public String getName() {
		return super.getName();
	}
	
	@Override
	protected String getParentKey() {
		return null;
	}
	
	private int getTimeHash(int hash, int time) {
		return 0;
	}
	
	private Context mContext;
}
