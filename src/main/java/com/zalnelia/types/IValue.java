/*
 * Holds a single value of type V, read with get and replaced with set.
 */
package com.zalnelia.types;

public interface IValue<V> {
    public V get();

    public void set(V source);
}
