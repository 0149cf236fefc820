/*
 * Exposes a window of limit rows starting at offset in the wrapped cursor, translating window
 * positions to underlying positions and back.
 */
package com.zalnelia.core;

import android.database.Cursor;

import com.zalnelia.utils.Log;

public class WindowContentsCursor extends ContentsCursor {
	
	private static final String TAG = "WindowContentsCursor";
	
	private int offset;
	private int limit;

	public WindowContentsCursor(Cursor cursor, final int offset, final int limit) {
		super(cursor);
		
		this.offset = offset;
		this.limit = limit;
	}
	

	@Override
	public boolean moveToPosition(int position) {
		Log.i(TAG, "moveToPosition " + position);
		// Window position p maps to underlying row offset + p; positions at or past offset + limit
		// are rejected.
		if (position >= offset + limit)
			throw new IllegalArgumentException("Cannot move to position " + position + " that is out of limit " + limit);
		
		return super.moveToPosition(offset + position);
	}
	
	@Override
	public int getPosition() {
		Log.i(TAG, "getPosition");
		int pos = super.getPosition();
		// Converts back to a window position and throws if the underlying cursor sits outside the
		// window.
		int relPos = pos - offset;
		if (relPos < 0 || relPos >= limit)
			throw new IllegalArgumentException("Cursor is out of window: [" + limit + ", " + (limit + offset) + "]");
		
		return relPos; 
	} 
	
	@Override
	public int getCount() {
		Log.i(TAG, "getCount");
		// Reports the window size, not the wrapped cursor's row count.
		return limit;
	}

}
