/*
 * Reports one row fewer than the wrapped cursor, hiding its last row from count-based iteration;
 * equals and hashCode follow the wrapped cursor, matching it by identity.
 */
package com.zalnelia.core;

import android.database.Cursor;
import android.database.CursorWrapper;

@Deprecated
public class FilterLastItemCursorWrapper extends CursorWrapper {

  protected final Cursor mCursor;

  public FilterLastItemCursorWrapper(Cursor cursor) {
    super(cursor);
    mCursor = cursor;
  }

  @Override
  public int getCount() {
    return super.getCount() - 1;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Cursor ? mCursor == o : super.equals(o);
  }

  @Override
  public int hashCode() {
    return mCursor.hashCode();
  }
}
