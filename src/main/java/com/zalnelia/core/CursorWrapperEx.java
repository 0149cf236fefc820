/*
 * Wraps a cursor with extras: a per-name column index cache filled on demand, a log at
 * finalization for cursors never closed, lookups by column name with defaults, a notification URI
 * that also works before API 19, and a map of ICloudData objects keyed by string. When wrappers
 * are stacked, the static helpers walk the chain to the innermost CursorWrapperEx, whose map and
 * base cursor then serve the whole chain, so an object set through any wrapper is seen by all of
 * them. close drops this wrapper's map reference and closes the wrapped cursor.
 */
package com.zalnelia.core;

import android.content.ContentResolver;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.zalnelia.client.ICloudData;
import com.zalnelia.utils.PackageUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

/**
 * класс расширения функционала ContentsCursor
 *
 */
public class CursorWrapperEx extends CursorWrapper {

    /**
     * Set lazily by getAdditionalObjMap to the innermost wrapper's own map, so wrappers in one
     * chain share it; close sets it back to null.
     */
    protected HashMap<String, ICloudData> mAdditionalObjMap = null;

    /**
     * Created along with the cursor so its stack trace records where the cursor was made; null
     * turns the leak log off.
     */
    private RuntimeException mLeakedException;
    private static final String TAG = "ContentsCursorEx";

    private static final String LEAK_CREATED_AND_NOT_CLOSED = "Cursor created and never closed";
    /**
     * Column name to index; null means every lookup goes straight to the wrapped cursor.
     */
    private Hashtable<String, Integer> mColumnIdxByName;

    public CursorWrapperEx(Cursor cursor) {
        super(cursor);
        mColumnIdxByName = null;
        mLeakedException = new IllegalStateException(LEAK_CREATED_AND_NOT_CLOSED);
        // Column index caching is enabled only when wrapping a cursor that is not already a CursorWrapperEx
        if(cursor != null && !(cursor instanceof CursorWrapperEx)) {
            useColumnIdxByName();
        }
    }

    public void skipLeakCheck() {
        mLeakedException = null;
    }

    public void useColumnIdxByName() {
        if(mColumnIdxByName == null) {
            // Capacity equals the column count with load factor 1.0, so up to one entry per column
            // fits without rehashing.
            mColumnIdxByName = new Hashtable<String, Integer>(getColumnCount(), 1.0f);
        }
    }

    @Override
    public int getColumnIndex(String columnName) {
        if(mColumnIdxByName != null) {
            // Делаем построение кэша не упреждающим, а по мере запроса имен
            Integer idx = mColumnIdxByName.get(columnName);
            // Names the wrapped cursor lacks are cached too, as -1, so repeated misses also skip
            // the wrapped lookup.
            if(idx == null) {
                idx = getWrappedCursor().getColumnIndex(columnName);
                mColumnIdxByName.put(columnName, idx);
            }
            return idx;
        } else {
            return getWrappedCursor().getColumnIndex(columnName);
        }
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        // Goes through getColumnIndex so the cache is used; a missing column (-1) becomes
        // IllegalArgumentException.
        int index = getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        }
        return index;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Logs only when the check was not skipped and the cursor is still open when collected.
        if(mLeakedException != null) {
            if(!isClosed()) {
                Log.e(TAG, "Leak found", mLeakedException);
            }
        }
    }

    @Override
    public void close() {
        // Drops only this wrapper's reference; a later access fetches or creates a map again
        // through getAdditionalObjMap.
        mAdditionalObjMap = null;

        getWrappedCursor().close();
    }

    @Override
    public boolean moveToPosition(int position) {
        // On a closed cursor this returns false instead of delegating.
        return !isClosed() ? super.moveToPosition(position) : false;
    }

    public boolean moveToRandomPosition() {
        // Picks a row uniformly from 0 to getCount()-1; the cursor must not be empty, since
        // Random.nextInt rejects a bound of 0.
        return !isClosed() ? super.moveToPosition((new Random()).nextInt(getCount())) : false;
    }

    public Uri getContentsUri() {
        // Cursor.getNotificationUri exists from API 19; older releases read the URI from the
        // wrapper chain by reflection.
        Uri contentsUri = Build.VERSION.SDK_INT >= 19 ? getNotificationUri() : getNotifyUri(getBaseCursor());
        return contentsUri;
    }

    private static Uri getNotifyUri(Cursor cursor) {
        // Unwraps recursively until a non-wrapper is reached, then tries the private
        // AbstractCursor field, then MemoryCursor; any reflection failure falls through to null.
        if(cursor instanceof CursorWrapper) {
            return getNotifyUri(getWrappedCursor((CursorWrapper)cursor));
        } else if(cursor instanceof AbstractCursor) {
            try {
                // The Field is cached in a static, so after one successful lookup the reflection
                // setup is not repeated.
                if(mNotifyUriField == null) {
                    mNotifyUriField = AbstractCursor.class.getDeclaredField("mNotifyUri");
                    mNotifyUriField.setAccessible(true);
                }
                Object uri = mNotifyUriField.get(cursor);
                if(uri != null) {
                    return (Uri) uri;
                }
            } catch (Exception e) {}
        } else if(cursor instanceof MemoryCursor) {
            return ((MemoryCursor)cursor).getNotificationUri();
        }
        return null;
    }

    public ContentResolver getContentResolver() {
        return PackageUtils.getContentResolver();
    }

    public void setNotificationUri(Uri notifyUri) {
        setNotificationUri(PackageUtils.getContentResolver(), notifyUri);
    }

    public Cursor getBaseCursor() {
        return getWrappedCursor();
    }

    private static Field mNotifyUriField;

    /**
     * The cursor that a wrapper wraps, so any wrapper can be unwrapped.
     */
    protected static Cursor getWrappedCursor(CursorWrapper cursor) {
        return cursor.getWrappedCursor();
    }

    /**
     * Recurses into the innermost wrapper first, so the deepest CursorWrapperEx wins. Example: Ex
     * A wraps plain wrapper B wraps Ex C wraps D, and C is returned; null only when no wrapper in
     * the chain is one.
     */
    protected static CursorWrapperEx getFirstContentWrapper(CursorWrapper cursor) {
        Cursor mBaseCursor = getWrappedCursor(cursor);
        if(mBaseCursor instanceof CursorWrapper) {
            CursorWrapperEx macwe = getFirstContentWrapper((CursorWrapper) mBaseCursor);
            if (macwe != null) {
                return macwe;
            }
        }
        if(cursor instanceof CursorWrapperEx) {
            return (CursorWrapperEx)cursor;
        }
        return null;
    }


    public String getString(String columnName) {
        return getString(getColumnIndexOrThrow(columnName));
    }

    /**
     * Unlike the one-argument form, a missing column yields defValue instead of throwing.
     */
    public String getString(String columnName, String defValue) {
        int index = getColumnIndex(columnName);
        if(index >= 0) {
            return getString(index);
        }
        return defValue;
    }

    public int getInt(String columnName) {
        return getInt(getColumnIndexOrThrow(columnName));
    }
    public int getInt(String columnName, int defValue) {
        int index = getColumnIndex(columnName);
        if(index >= 0) {
            return getInt(index);
        }
        return defValue;
    }
    public int getInt(String columnName, int defValue, int nullValue) {
        // Three outcomes: a missing column gives defValue, a null cell gives nullValue, otherwise
        // the stored int.
        int index = getColumnIndex(columnName);
        if(index >= 0) {
            return !isNull(index) ? getInt(index) : nullValue;
        }
        return defValue;
    }

    public boolean isNull(String columnName) {
        return isNull(getColumnIndexOrThrow(columnName));
    }

    public long getLong(String columnName) {
        return getLong(getColumnIndexOrThrow(columnName));
    }
    public long getLong(String columnName, long defValue) {
        int index = getColumnIndex(columnName);
        if(index >= 0) {
            return getLong(index);
        }
        return defValue;
    }
    public long getLong(String columnName, long defValue, int nullValue) {
        // Same rules as the int form: defValue for a missing column, nullValue widened to long for
        // a null cell.
        int index = getColumnIndex(columnName);
        if(index >= 0) {
            return !isNull(index) ? getLong(index) : nullValue;
        }
        return defValue;
    }

    public int getType(String columnName) {
        // A missing column reports FIELD_TYPE_NULL, the same as a null cell, so the two cannot be
        // told apart here.
        int idx = getColumnIndex(columnName);
        if(idx >= 0) {
            return getType(idx);
        } else {
            return Cursor.FIELD_TYPE_NULL;
        }
    }


    @SuppressWarnings("unchecked")
    public <T> T getValue(String name, Class<?> clazz) {
        // Reads from the innermost wrapper's base cursor; only a MemoryCursor there supports typed
        // values, otherwise IllegalArgumentException.
        Cursor baseCursor = getBaseContentWrapperEx().getBaseCursor();
        if(baseCursor instanceof MemoryCursor) {
            return ((MemoryCursor) baseCursor).getValue(name, clazz);
        }
        throw new IllegalArgumentException("Use MemoryCursor");
    }

    public boolean isValidCursorState() {
        // True only on an open, non-empty cursor positioned on a row.
        return !isClosed() && getCount() > 0 && !isBeforeFirst() && !isAfterLast();
    }

    protected CursorWrapperEx getBaseContentWrapperEx() {
        CursorWrapperEx macwe = CursorWrapperEx.getFirstContentWrapper(this);
        return macwe != null ? macwe : this;
    }

    private HashMap<String, ICloudData> getOwnAdditionalObjMap() {
        // Owned by this wrapper; getAdditionalObjMap calls it on the innermost wrapper so the
        // whole chain shares one map.
        if(mAdditionalObjMap == null) {
            mAdditionalObjMap = new HashMap<String, ICloudData>(8);
        }
        return mAdditionalObjMap;
    }

    protected HashMap<String, ICloudData> getAdditionalObjMap() {
        // Resolved once per wrapper and then reused, so outer wrappers keep pointing at the
        // innermost wrapper's map.
        if (mAdditionalObjMap == null) {
            mAdditionalObjMap = getBaseContentWrapperEx().getOwnAdditionalObjMap();
        }
        return mAdditionalObjMap;
    }

    public void setAdditionalObj(String key, ICloudData value) {
        getAdditionalObjMap().put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T extends ICloudData> T getAdditionalObj(String key) {
        // Unchecked cast: a stored value of another ICloudData type fails with ClassCastException
        // where the caller assigns it; an absent key gives null.
        return (T)getAdditionalObjMap().get(key);
    }
}
