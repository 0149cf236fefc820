/*
 * Wraps a cursor and decodes each row's "view_type" column into a ComplexViewType, giving NONE
 * when the column is absent.
 */
package com.zalnelia.core;

import android.database.Cursor;

public class ComplexContentsCursor extends ContentsCursor {
  public ComplexContentsCursor(Cursor cursor) {
    super(cursor);
  }

  public boolean hasComplexContents() {
    return getColumnIndex("view_type") > -1;
  }

  public ComplexViewType getViewType() {
    return hasComplexContents() ? ComplexViewType.fromInt(getInt("view_type", -1)) : ComplexViewType.NONE;
  }
}
