/*
 * Functional interface that takes one value of type T and returns nothing.
 */
package com.zalnelia.runnable;

@FunctionalInterface
public interface ObjRunnable<T> {
    void run(T value);

}
