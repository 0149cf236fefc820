package com.lanvilor.sdk.download.database;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Cursor with getters by column name; a missing column throws IllegalArgumentException.
 */
public class CursorWrapperEx extends CursorWrapper {

    public CursorWrapperEx(Cursor cursor) {
        super(cursor);
    }

    public String getString(String columnName) {
        return getString(getColumnIndexOrThrow(columnName));
    }

    public long getLong(String columnName) {
        return getLong(getColumnIndexOrThrow(columnName));
    }

    public int getInt(String columnName) {
        return getInt(getColumnIndexOrThrow(columnName));
    }
}
