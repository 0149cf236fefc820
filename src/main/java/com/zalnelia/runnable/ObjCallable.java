/*
 * Functional interface mapping one T to a result V.
 */
package com.zalnelia.runnable;

@FunctionalInterface
public interface ObjCallable<T, V> extends IObjCallable<V> {
    V call(T value);
}
