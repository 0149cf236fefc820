/*
 * Lets a caller decide, row by row, which cursor records may be copied.
 */
package com.zalnelia.core;

import android.database.Cursor;

public interface ICopyCursorFilter {
	public boolean allowCopyRecord(Cursor cursor);
}
