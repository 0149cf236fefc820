/*
 * Maps two arguments, T1 and T2, to one result V.
 */
package com.zalnelia.runnable;

public interface ObjCallable2<T1, T2, V> extends IObjCallable<V> {
    V call(T1 t1, T2 t2);
}
