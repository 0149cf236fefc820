package com.zalnelia.utils;

import com.zalnelia.runnable.ObjCallable2;

import java.util.Arrays;

public class ObjectUtils {

    public static boolean equals(Object a, Object b) {
        // Two nulls are equal. A null and a non-null value are not.
        return a == b || (a != null && a.equals(b));
    }

    /**
     * For equals() implementations: the same instance is equal, null or another class is not,
     * and otherwise the comparator decides.
     */
    public static <T> boolean equals(T obj, Object other, ObjCallable2<T, T, Boolean> comparator) {
        if (obj == other) return true;
        // The classes must match exactly, so a subclass instance never equals a parent-class one,
        // and equals stays symmetric.
        if (obj == null || other == null || obj.getClass() != other.getClass()) return false;
        //noinspection unchecked
        return comparator.call(obj, (T) other);
    }

    public static long getHashCode(Object... values) {
        return Arrays.hashCode(values);
    }

    public static int getHashCodeInt(Object... values) {
        return Arrays.hashCode(values);
    }
}
