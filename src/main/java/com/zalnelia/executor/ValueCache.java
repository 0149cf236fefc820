package com.zalnelia.executor;

import android.util.LruCache;

import com.zalnelia.runnable.ObjCallable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Opens within the LRU cache functionality for checking the existence of the key.
 * Also provides a separate hard-coded expression to create the value
 */
public class ValueCache<K, V> extends LruCache<K, V> {
    private final Set<K> cachedKeys = Collections.synchronizedSet(new HashSet<>());
    private final ObjCallable<K, V> valueCreator;

    public ValueCache(int maxSize, ObjCallable<K, V> valueCreator) {
        super(maxSize);
        this.valueCreator = valueCreator;
    }

    public ValueCache(ObjCallable<K, V> valueCreator) {
        // With no size bound, entries leave only through explicit removal, not eviction.
        this(Integer.MAX_VALUE, valueCreator);
    }

    @Override
    protected V create(K key) {
        V value = valueCreator.call(key);
        if (value != null) {
            // A null result is not cached by LruCache, so its key is not tracked either.
            cachedKeys.add(key);
        }
        return value;
    }

    @Override
    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
        // A null newValue means eviction or removal. A non-null one is a replacement, and the key
        // stays.
        if (newValue == null) {
            cachedKeys.remove(key);
        }
    }

    public boolean contains(K key) {
        // A null key returns false instead of querying the set.
        return key != null && cachedKeys.contains(key);
    }
}
