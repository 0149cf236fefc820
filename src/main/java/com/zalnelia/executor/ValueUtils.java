/*
 * Null helpers: getRef yields a weak reference's referent, or null for a null reference, and each
 * isNotNull is true only when all its arguments are non-null.
 */
package com.zalnelia.executor;

import java.lang.ref.WeakReference;

public class ValueUtils {
    public static <T> T getRef(WeakReference<T> weakRef) {
        return (weakRef != null) ? weakRef.get() : null;
    }

    public static boolean isNotNull(Object obj) {
        return obj != null;
    }

    public static boolean isNotNull(Object obj1, Object obj2) {
        return obj1 != null && obj2 != null;
    }

    public static boolean isNotNull(Object obj1, Object obj2, Object obj3) {
        return obj1 != null && obj2 != null && obj3 != null;
    }

}
