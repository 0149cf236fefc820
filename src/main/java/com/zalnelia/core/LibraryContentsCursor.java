/*
 * Contents cursor that treats every row that is not a file as a header.
 */
package com.zalnelia.core;

import android.database.Cursor;

@Deprecated
public class LibraryContentsCursor extends ContentsCursor {
	public LibraryContentsCursor(Cursor cursor) {
		super(cursor);
	}
	
	public boolean isHeader() {
		return !isFile();
	}
}
