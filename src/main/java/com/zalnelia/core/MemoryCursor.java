/*
 * Columns pair an ordered column list with a name-to-index map, and each row is an Object array
 * sized to the column count at the moment newRow ran. Values go in through setValue or
 * copyRecordFrom, both passing convert for the column's type, and come out through the
 * AbstractCursor getters, which all read get at the current position and coerce the stored object.
 * copyCursorFrom builds a new cursor, taking typed columns from a MemoryCursor found beneath any
 * CursorWrapper layers and untyped ones otherwise.
 */
package com.zalnelia.core;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A cursor kept in memory: rows are appended with newRow and filled with setValue, or copied from
 * another cursor. A typed column converts what is stored into it (e.g. 1 into "1" for a STRING
 * column); a value that does not convert is kept as given, as SQLite does.
 */
public class MemoryCursor extends AbstractCursor {

    /**
     * INTEGER stores Integer and LONG stores Long; STRING stores text but leaves byte arrays as
     * they are.
     */
    public enum ColumnType {STRING, INTEGER, LONG}

    public static class Column {
        private final String name;
        private final ColumnType type;

        /**
         * A null type stores values unconverted.
         */
        public Column(String name, ColumnType type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * A repeated name maps to its last place in the list, while the list keeps both columns.
     */
    public static class Columns {
        private final ArrayList<Column> columns;
        private final HashMap<String, Integer> indexes;

        public Columns(int capacity) {
            columns = new ArrayList<>(capacity);
            indexes = new HashMap<>(capacity);
        }

        public void addColumns(Column... newColumns) {
            for (Column column : newColumns) {
                indexes.put(column.name, columns.size());
                columns.add(column);
            }
        }

        /**
         * The Column objects themselves are shared with other; their fields are final, so both
         * cursors see the same names and types.
         */
        public void copyFrom(Columns other) {
            columns.clear();
            indexes.clear();
            addColumns(other.columns.toArray(new Column[0]));
        }

        private int indexOf(String name) {
            Integer index = indexes.get(name);
            return index != null ? index : -1;
        }
    }

    private final Columns columns = new Columns(16);
    /**
     * Rows are not resized when columns are added later, so a row made before addColumns is
     * shorter than the column list; get reads its missing cells as null.
     */
    private final ArrayList<Object[]> rows = new ArrayList<>();

    public MemoryCursor() {
    }

    public Columns getColumns() {
        return columns;
    }

    public void ensureCapacity(int rowCount) {
        rows.ensureCapacity(rowCount);
    }

    /**
     * Appends an empty row; setValue then fills it.
     */
    public void newRow() {
        // Every cell starts as null.
        rows.add(new Object[columns.columns.size()]);
    }

    /**
     * Sets a column of the last row added; an unknown column is ignored.
     */
    public void setValue(String columnName, Object value) {
        int index = columns.indexOf(columnName);
        // Before the first newRow the value is dropped.
        if (index >= 0 && !rows.isEmpty()) {
            rows.get(rows.size() - 1)[index] = convert(columns.columns.get(index).type, value);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String columnName, Class<?> clazz) {
        // An unknown name throws IllegalArgumentException and a value of another class throws
        // ClassCastException; a LONG column holds Long, so asking it with Integer.class fails,
        // while a null cell casts to null.
        return (T) clazz.cast(get(getColumnIndexOrThrow(columnName)));
    }

    /**
     * Appends the current row of the cursor, taking the columns this cursor has by name.
     */
    public void copyRecordFrom(Cursor cursor) {
        newRow();
        Object[] row = rows.get(rows.size() - 1);
        // Columns the source lacks stay null.
        for (int i = 0; i < row.length; i++) {
            Column column = columns.columns.get(i);
            int index = cursor.getColumnIndex(column.name);
            if (index >= 0) {
                row[i] = convert(column.type, readValue(cursor, index));
            }
        }
    }

    public static MemoryCursor copyCursorFrom(Cursor cursor, boolean structureOnly) {
        return copyCursorFrom(cursor, structureOnly, null);
    }

    /**
     * Copies the columns and, unless structureOnly, the rows the filter allows (all without a
     * filter). The source cursor is back at its position afterwards, and the copy stands at the
     * same position.
     */
    public static MemoryCursor copyCursorFrom(Cursor cursor, boolean structureOnly, ICopyCursorFilter filter) {
        MemoryCursor result = new MemoryCursor();
        // Typed columns come across only when a MemoryCursor lies beneath; any other source gives
        // untyped columns, so values keep the type readValue gives them.
        MemoryCursor source = findMemoryCursor(cursor);
        if (source != null) {
            result.columns.copyFrom(source.columns);
        } else {
            for (String name : cursor.getColumnNames()) {
                result.columns.addColumns(new Column(name, null));
            }
        }
        if (!structureOnly) {
            result.ensureCapacity(cursor.getCount());
            // Kept so the scan with moveToFirst and moveToNext can put the source back.
            int position = cursor.getPosition();
            if (cursor.moveToFirst()) {
                do {
                    if (filter == null || filter.allowCopyRecord(cursor)) {
                        result.copyRecordFrom(cursor);
                    }
                } while (cursor.moveToNext());
            }
            cursor.moveToPosition(position);
            // With a filter that skips rows, the same index in the copy can stand on a different
            // record or past its last row.
            result.moveToPosition(position);
        }
        return result;
    }

    private static MemoryCursor findMemoryCursor(Cursor cursor) {
        while (cursor instanceof CursorWrapper) {
            cursor = ((CursorWrapper) cursor).getWrappedCursor();
        }
        return cursor instanceof MemoryCursor ? (MemoryCursor) cursor : null;
    }

    private static Object readValue(Cursor cursor, int index) {
        // Integers are read as long so no value is narrowed; FIELD_TYPE_STRING falls to the
        // default branch.
        switch (cursor.getType(index)) {
            case FIELD_TYPE_NULL:
                return null;
            case FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            default:
                return cursor.getString(index);
        }
    }

    /**
     * Given 42L, a STRING column stores "42"; an INTEGER column given " 7 " stores Integer 7; a
     * LONG column given "abc" keeps "abc". For INTEGER a long beyond int range keeps only its low
     * 32 bits, so 4294967297 becomes 1.
     */
    private static Object convert(ColumnType type, Object value) {
        if (type == null || value == null) {
            return value;
        }
        switch (type) {
            case STRING:
                return value instanceof byte[] ? value : value.toString();
            case INTEGER:
                Long number = toLong(value);
                return number != null ? (Object) number.intValue() : value;
            default:
                Long longValue = toLong(value);
                return longValue != null ? (Object) longValue : value;
        }
    }

    /**
     * A Number is truncated, so 2.9 gives 2; text must be a whole number after trimming, so "2.5"
     * gives null and the caller keeps the value unchanged.
     */
    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * checkPosition throws CursorIndexOutOfBoundsException before the first or after the last row,
     * which is tested ahead of the column range.
     */
    private Object get(int column) {
        checkPosition();
        Object[] row = rows.get(getPosition());
        if (column < 0 || column >= columns.columns.size()) {
            throw new IndexOutOfBoundsException("Column " + column + " of " + columns.columns.size());
        }
        return column < row.length ? row[column] : null;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public String[] getColumnNames() {
        String[] names = new String[columns.columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = columns.columns.get(i).name;
        }
        return names;
    }

    @Override
    public int getColumnIndex(String columnName) {
        return columns.indexOf(columnName);
    }

    @Override
    public String getString(int column) {
        Object value = get(column);
        // Byte arrays are decoded with the default charset.
        return value == null ? null : value instanceof byte[] ? new String((byte[]) value) : value.toString();
    }

    @Override
    public short getShort(int column) {
        // Narrowing the long keeps only its low 16 bits.
        return (short) getLong(column);
    }

    @Override
    public int getInt(int column) {
        // Narrowing the long keeps the low 32 bits: 3000000000 reads as -1294967296.
        return (int) getLong(column);
    }

    /**
     * Like SQLite, null and text that is not a number read as 0.
     */
    @Override
    public long getLong(int column) {
        Object value = get(column);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Text goes through a double and is then truncated, so "12.9" gives 12, "1e3" gives 1000
        // and "abc" gives 0.
        return value != null ? (long) parseDouble(value.toString()) : 0L;
    }

    @Override
    public float getFloat(int column) {
        return (float) getDouble(column);
    }

    @Override
    public double getDouble(int column) {
        Object value = get(column);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value != null ? parseDouble(value.toString()) : 0d;
    }

    @Override
    public byte[] getBlob(int column) {
        Object value = get(column);
        // Any other value gives the bytes of its text in the default charset, so Long 5 gives the
        // bytes of "5".
        return value == null || value instanceof byte[] ? (byte[]) value : value.toString().getBytes();
    }

    @Override
    public int getType(int column) {
        // The type follows the object stored, not the column: a Long put in a STRING column was
        // turned into text by convert and reads as FIELD_TYPE_STRING.
        Object value = get(column);
        if (value == null) return FIELD_TYPE_NULL;
        if (value instanceof Float || value instanceof Double) return FIELD_TYPE_FLOAT;
        if (value instanceof Number) return FIELD_TYPE_INTEGER;
        if (value instanceof byte[]) return FIELD_TYPE_BLOB;
        return FIELD_TYPE_STRING;
    }

    @Override
    public boolean isNull(int column) {
        return get(column) == null;
    }

    /**
     * Surrounding blanks are trimmed first; text that does not parse gives 0.
     */
    private static double parseDouble(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0d;
        }
    }
}
