/*
 * Passes every call to the wrapped cursor; isHeader reports false for every row.
 */
package com.zalnelia.core;

import android.database.Cursor;
import android.database.CursorWrapper;

@Deprecated
public class FeedContentsCursor extends CursorWrapper {

  public FeedContentsCursor(Cursor cursor) {
    super(cursor);
  }

  public boolean isHeader() {
    return false;
  }

}
