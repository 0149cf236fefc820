/*
 * Takes two values, of types T1 and T2, and returns nothing.
 */
package com.zalnelia.runnable;

public interface ObjRunnable2<T1, T2> {
    void run(T1 t1, T2 t2);
}
