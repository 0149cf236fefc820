/*
 * Helpers over arrays, collections and maps, many of which take null input and treat it as empty:
 * checks answer false, list builders return an empty list and loops do nothing. Items are compared
 * with ObjectUtils.equals, and callbacks that answer with a Boolean count only TRUE as a yes. join
 * and split use the same comma separator.
 */
package com.zalnelia.utils;

import com.zalnelia.runnable.ObjCallable;
import com.zalnelia.runnable.ObjRunnable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ArrayUtils {

    /**
     * Separator of join and split; a list joined here splits back into the same items.
     */
    private static final String DELIMITER = ",";

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * A null array holds nothing; a null value matches a null slot.
     */
    public static <T> boolean contains(T[] array, T value) {
        if (array != null) {
            for (T item : array) {
                if (ObjectUtils.equals(item, value)) return true;
            }
        }
        return false;
    }

    /**
     * The same search with its arguments swapped.
     */
    public static <T> boolean contains(T value, T[] array) {
        return contains(array, value);
    }

    public static boolean contains(int[] array, int value) {
        if (array != null) {
            for (int item : array) {
                if (item == value) return true;
            }
        }
        return false;
    }

    /**
     * True when any item matches.
     */
    public static <T> boolean check(Collection<T> items, ObjCallable<T, Boolean> condition) {
        if (items != null) {
            for (T item : items) {
                // Comparing with TRUE lets a null answer count as no match instead of failing on
                // unboxing; the loop stops at the first match.
                if (Boolean.TRUE.equals(condition.call(item))) return true;
            }
        }
        return false;
    }

    public static <T, R> List<R> convert(Collection<T> items, ObjCallable<T, R> converter) {
        // Sized to the input up front; the result has one entry per item in iteration order,
        // including null results of the converter.
        ArrayList<R> result = new ArrayList<>(items != null ? items.size() : 0);
        if (items != null) {
            for (T item : items) {
                result.add(converter.call(item));
            }
        }
        return result;
    }

    public static <T> List<T> filteredArray(Collection<T> items, ObjCallable<T, Boolean> filter) {
        ArrayList<T> result = new ArrayList<>();
        if (items != null) {
            for (T item : items) {
                // As in check, a null answer from the filter drops the item.
                if (Boolean.TRUE.equals(filter.call(item))) result.add(item);
            }
        }
        return result;
    }

    public static <T> void forEach(Collection<T> items, ObjRunnable<T> action) {
        if (items != null) {
            for (T item : items) {
                action.run(item);
            }
        }
    }

    /**
     * Fills the array with the values repeated in order: 6 slots and values a, b, c give
     * a, b, c, a, b, c.
     */
    @SafeVarargs
    public static <T> void fill(T[] array, T... values) {
        // The values.length test stops an empty value list before i % 0 would throw; with no
        // values the array is left as it was.
        for (int i = 0; i < array.length && values.length > 0; i++) {
            array[i] = values[i % values.length];
        }
    }

    public static <T> T getFirstItem(List<T> items) {
        return isEmpty(items) ? null : items.get(0);
    }

    public static <E> E getItemByIdx(E[] array, int idx) {
        return getItemByIdx(array, idx, null);
    }

    public static <E> E getItemByIdx(E[] array, int idx, E defValue) {
        // A null array or an index that is negative or not below the length gives defValue instead
        // of throwing.
        return hasItemByIdx(array, idx) ? array[idx] : defValue;
    }

    public static <E> boolean hasItemByIdx(E[] array, int idx) {
        return array != null && idx >= 0 && idx < array.length;
    }

    public static String join(Collection<String> items) {
        // A null or empty collection gives the empty string, which split turns back into an empty
        // list.
        return isEmpty(items) ? "" : android.text.TextUtils.join(DELIMITER, items);
    }

    public static <T> ArrayList<T> split(String value, Class<T> clazz) {
        ArrayList<T> result = new ArrayList<>();
        if (!StringUtils.isEmpty(value)) {
            // String.split drops trailing empty parts: "a,,b" gives a, "" and b, while "a,b,"
            // gives a and b.
            for (String item : value.split(DELIMITER)) {
                // clazz.cast only checks the type, so clazz must be String or one of its
                // supertypes, or the cast throws.
                result.add(clazz.cast(item));
            }
        }
        return result;
    }

    public static <T> T[] subArray(T[] array, int from, int to) {
        // to is exclusive and may pass the length, which pads with nulls: 3 items with from 1 and
        // to 5 give 4 slots, the last two null.
        return Arrays.copyOfRange(array, from, to);
    }

    public static String[] toArray(Collection<String> items) {
        // Unlike the list builders, a null collection gives null here.
        return items != null ? toArray(items, String.class) : null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<T> items, Class<T> clazz) {
        // The array is made with the runtime class, so the result is a real T[]; a null collection
        // throws here.
        return items.toArray((T[]) Array.newInstance(clazz, items.size()));
    }

    @SafeVarargs
    public static <T> ArrayList<T> toArrayList(T... items) {
        // Copied into a new ArrayList, so the result can grow, unlike the fixed-size Arrays.asList
        // view.
        return new ArrayList<>(Arrays.asList(items));
    }

    public static <T> HashSet<T> toHashSet(Collection<T> items) {
        // A null collection gives an empty set; duplicate items collapse to one.
        return items != null ? new HashSet<>(items) : new HashSet<>();
    }

    public static boolean equals(List<?> a, List<?> b) {
        // Both null or the same instance count as equal; otherwise List.equals compares the items
        // in order.
        return ObjectUtils.equals(a, b);
    }
}
